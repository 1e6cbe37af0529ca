/*
 * Ant propertyfile task that runs the standard update and then rewrites the same file without its
 * first comment line. setFile keeps its own copy of the path for that second pass. Setting
 * removeTimestamp to false skips the rewrite.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.optional.PropertyFile;
import org.slf4j.Logger;

public class PropertyFileTask extends PropertyFile
{
    @Override
    public void execute() throws BuildException
    {
        super.execute();

        if(!_removeTimestamp)
        {
            return;
        }


        List<String> lines = new ArrayList<String>();
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(_file));

            String line = in.readLine();
            int i = 0;
            // i counts skipped comment lines, so only the first line starting with # is dropped,
            // wherever it sits: for the lines "a=1", "#x", "#y" the result is "a=1", "#y".
            while (line != null)
            {
                // Skip the first comment line (the timestamp header)
                if(line.matches("^#.*") && i == 0)
                {
                    i++;
                    line = in.readLine();
                    continue;
                }
                lines.add(line);
                line = in.readLine();
            }
            in.close();

            PrintWriter out = new PrintWriter(_file);


            for(String l : lines)
            {
                out.println(l);
            }

            out.close();
        }
        catch(Exception ex)
        {
            // Read or write failures are logged rather than thrown, so the build does not fail at
            // this step.
            _logger.error("Property write failed: {}", ex.getMessage());
        }

    }

    @Override
    public void setFile(File file)
    {
        super.setFile(file);
        _file = file;
    }

    public void setRemoveTimestamp(boolean remove)
    {
        _removeTimestamp = remove;
    }

    protected File _file;
    private boolean _removeTimestamp = true;
    private static final Logger _logger = SenchaLogManager.getLogger();
}
