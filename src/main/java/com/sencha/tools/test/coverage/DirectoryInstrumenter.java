/*
 * Writes coverage-instrumented copies of the JavaScript files under one directory into another,
 * keeping each file's path relative to the source root.
 */
package com.sencha.tools.test.coverage;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.RegexFilter;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;

public class DirectoryInstrumenter
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    public void instrumentFiles(File directory, File newDirectory)
    {
        instrumentFiles(directory, newDirectory, new RegexFilter("\\.js$")
        {{
                setInclusive(true);
            }});
    }

    public void instrumentFiles(File directory, File newDirectory, Filter<String> filter)
    {
        // One instrumenter is built and reused for every file, because building it loads the
        // script libraries.
        JsCoverageInstrumenter inst = new JsCoverageInstrumenter();
        List<File> files = FileUtil.getAllFilesByExtension(directory.toString(), ".js");

        for (File file : files)
        {
            // The filter sees the canonical path, while the output location uses the path relative
            // to the source directory as given.
            if (!filter.isIncluded(PathUtil.getCanonicalPath(file)))
            {
                continue;
            }

            String relPath = PathUtil.getRelativePath(directory.toString(), file.toString());
            _logger.info("Instrumenting file {}", file);

            String data = FileUtil.readUnicodeFile(file);
            data = inst.instrument(data, relPath);

            // For example, src/app/a.js under the source src is written to newDirectory/app/a.js.
            File outFile = new File(newDirectory, relPath);
            FileUtil.writeFile(outFile, data);
        }
    }
}
