/*
 * Base class for Sencha Ant tasks. execute() runs the subclass's doExecute() and, on any
 * throwable, tells build listeners the build failed before rethrowing. Static helpers open, read,
 * write and close files and streams. formatSenchaCmdArgs() turns a text block into command
 * arguments, one per line. getSencha() builds a configured Sencha instance from nested Property
 * elements and, by default, all Ant properties, collected into an options map the task keeps.
 */
package com.sencha.ant;

import com.sencha.cli.Arguments;
import com.sencha.command.Sencha;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;
import org.slf4j.Logger;

public abstract  class BaseAntTask
    extends Task
{
    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    
    
    public void execute()
    {
        try
        {
            doExecute();
        }
        catch (Throwable t)
        {
            Project proj = getProject();
            // Listeners get the failure through fireBuildFinished before the exception is raised
            // again.
            proj.fireBuildFinished(t);
            throw BasicException.raise(t);
        }
    }
    
    protected abstract void doExecute();

    ///////////////////////////////////////////////////////////////////////////
    // Public Helper Methods
    
    public static void close(InputStream stream)
    {
        // A null stream is ignored, and errors on close are dropped; the same holds for the three
        // overloads below.
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    public static void close(OutputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    public static void close(Reader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    public static void close(Writer writer)
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    /**
     * Any failure, such as an unknown charset name, becomes a RuntimeException naming the file.
     */
    public static InputStreamReader createInputStreamReader(File file, String charset)
    {
        FileInputStream stream = null;
        InputStreamReader reader = null;

        try
        {
            stream = new FileInputStream(file);
            reader = new InputStreamReader(stream, charset);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot open file: \"" + file + "\": " + e.getMessage(), e);
        }
        finally
        {
            // If the reader was never created, the opened stream is closed here, so no file handle
            // is left open.
            if (reader == null)
            {
                close(stream);
            }
        }

        return reader;
    }

    public static OutputStreamWriter createOutputStreamWriter(File file, String charset)
    {
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;

        try
        {
            // FileOutputStream truncates an existing file.
            stream = new FileOutputStream(file);
            writer = new OutputStreamWriter(stream, charset);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot create file: \"" + file + "\": " + e.getMessage(), e);
        }
        finally
        {
            if (writer == null)
            {
                close(stream);
            }
        }

        return writer;
    }
    
    public static void echo(String format, Object ... params)
    {
        String s = format;
        
        // The text is formatted only when parameters are given, so a "%" in a message without
        // parameters prints as is.
        if ((params != null) && (params.length > 0))
        {
            s = String.format(format, params);
        }
        
        System.out.println(s);
    }
    
    public static String readFile(String fileName)
    {
        StringBuilder content = new StringBuilder();
        FileReader reader = null;
        char[] buffer = new char[8192];
        int got;

        try
        {
            // FileReader decodes with the platform default charset.
            reader = new FileReader(new File(fileName));

            // Reads in 8192-char blocks until read returns -1.
            while ((got = reader.read(buffer, 0, buffer.length)) != -1)
            {
               content.append(buffer, 0, got);
            }
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ex)
                {
                    // IGNORE
                }
            }
        }
    
        return content.toString();
    }
    
    public static void writeFile(String fileName, String content)
    {
        Writer writer = null;
    
        try
        {
            writer = StreamUtil.createWriter(new File(fileName), false);
            writer.write(content, 0, content.length());
        }
        catch (IOException ex)
        {
            // Write failures are thrown.
            throw new RuntimeException(ex.getMessage(), ex);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                } 
                catch (IOException ex)
                {
                    // A failure on close is only logged, so the caller is not told about it.
                    _logger.error("Could not close writer: " + fileName  + "\nCause: " + ex.getMessage());
                }
            }
        }
    }
    
    protected PropertyHelper getPropertyHelper()
    {
        return PropertyHelper.getPropertyHelper(getProject());
    }
    
    public String[] formatSenchaCmdArgs(String text)
    {
        // Property references are expanded before comment lines are removed. For example,
        // "-sdk\n${dir}\n# note\n\nbuild" becomes ["-sdk", "/p", "build"] when dir is "/p".
        text = StringUtil.normalizeLineEndings(text.trim());
        text = getProject().replaceProperties(text);
        List<String> cleaned = new ArrayList<String>();
        String[] parts = text.split("\n");
        
        for (String p : parts)
        {
            if (!StringUtil.isNullOrEmpty(p))
            {
                p = p.trim();
                
                // Lines starting with "#" after trimming are comments and are dropped.
                if (!p.startsWith("#"))
                {
                    cleaned.add(p);
                }
            }
        }
        
        if (_logger.isTraceEnabled())
        {
            for (String arg : cleaned)
            {
                _logger.trace("arg : {}", arg);
            }
        }
        
        return cleaned.toArray(new String[cleaned.size()]);
    }
    
    /**
     * Each instance adds itself to the enclosing task's _helpers when constructed, and getSencha()
     * applies them all.
     */
    public class Property
    {
        public Property()
        {
            _helpers.add(this);
        }
        
        public void setName(String name)
        {
            _name = name;
        }
        
        public void setValue(String value)
        {
            _value = value;
        }
        
        public void apply()
        {
            Project p = getProject();
            // Name and value are expanded when getSencha() runs, not when the attributes are set.
            _options.put(p.replaceProperties(_name), p.replaceProperties(_value));
        }
        
        private String _name;
        private String _value;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Protected Helper Methods

    protected Sencha getSencha(String curDir, boolean inheritAll)
    {

        Project proj = getProject();
        Sencha sencha = new Sencha(false);
 
        // Nested Property values go in first. With inheritAll, an Ant property of the same name
        // overwrites them in the map.
        for (Property p : _helpers)
        {
            p.apply();
        }
        
        if (inheritAll)
        {
            for (Object key : proj.getProperties().keySet())
            {
                String name = key.toString();
                String value = proj.getProperty(name);
                _logger.debug("loading ant prop {} : {}", name, value);
                _options.put(name, value);
            }
        }
        
        //prop names: buildenvironment.load.dir
        sencha.getCustomConfiguration().setNewProperties(_options, true);

        String cwd = curDir;
        
        // The working directory is curDir, else buildenvironment.load.dir from the options, else
        // ".".
        if (StringUtil.isNullOrEmpty(cwd))
        {
            if (_options.containsKey("buildenvironment.load.dir"))
            {
                cwd = _options.get("buildenvironment.load.dir").toString();
            }
            else
            {
                cwd = ".";
            }
        }
        
        // The directory is property-expanded and applied first, then the build environment is
        // loaded and configured with empty arguments.
        sencha.applyCurrentWorkingDirectory(proj.replaceProperties(cwd), false);
        sencha.loadBuildEnvironment();
        sencha.configure(new Arguments());
        return sencha;
    }
    
    protected Sencha getSencha(String curDir)
    {
        // Inherits all Ant properties by default.
        return getSencha(curDir, true);
    }
    
    protected Sencha getSencha()
    {
        return getSencha(null);
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    private final List<Property> _helpers = new ArrayList<Property>();
    /**
     * Lasts as long as the task, so entries from one getSencha() call are still present in later
     * calls.
     */
    private final Map<String, Object> _options = new HashMap<String, Object>();
}
