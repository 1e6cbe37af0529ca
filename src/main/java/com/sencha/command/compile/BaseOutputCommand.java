/*
 * Writes a command's text output to a file, or to standard output when the name is $.
 * setOutputFile creates the file's parent directories as soon as it is set. createWriter chooses
 * the destination and whether to append, and writeData writes a whole string and then closes the
 * writer.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PathUtil;
import com.sencha.util.StreamUtil;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.slf4j.Logger;

public class BaseOutputCommand extends BaseCompileCommand {
    BaseOutputCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    public boolean getAppend() {
        return _append;
    }

    @Doc("Appends output to output file instead of overwriting output file")
    public void setAppend(boolean enable) {
        _append = enable;
    }

    public String getOutputFile() {
        return _outputFile;
    }

    @Required
    @Doc("The output file name (or $ for stdout)")
    public void setOutputFile(String file) {
        _outputFile = file;
        // The $ name skips directory creation because no file is written.
        if (!USE_STDOUT.equals(file)) {
            PathUtil.ensurePathExists(new File(file).getAbsoluteFile().getParentFile());
        }
    }

    protected Writer createWriter() {
        return createWriter(getOutputFile());
    }

    protected Writer createWriter(String file) {
        Writer writer;
        // Appending happens only when the option is set and the file already exists. Otherwise the
        // file is overwritten, so a first run with append on still creates it.
        boolean append = isAppend();

        if (append) {
            _logger.info("Appending concatenated output to file {}", file);
        } else {
            _logger.info("Writing output to file {}", file);
        }

        if (USE_STDOUT.equals(file)) {
            // The writer uses the platform default charset when writing to standard output.
            writer = new OutputStreamWriter(System.out);
        } else {
            writer = StreamUtil.createWriter(file, append);
        }
        return writer;
    }

    protected void writeData(String data) {
        PathUtil.ensurePathExists(PathUtil.getCanonicalPath(getOutputFile()));
        Writer writer = createWriter();
        StreamUtil.writeDataAndClose(writer, data);
    }

    protected boolean isAppend() {
        return getAppend() && new File(getOutputFile()).exists();
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final String USE_STDOUT = "$";

    private String _outputFile;
    private boolean _append = false;
}
