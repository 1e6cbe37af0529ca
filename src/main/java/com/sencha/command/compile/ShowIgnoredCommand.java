/*
 * Logs, at info level, the absolute path of every file that the compiler context's current scope
 * reports as ignored, one IGNORED line per file, and changes no state.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.util.Set;

import org.slf4j.Logger;

@Doc ("Shows any files being ignored in the classpath")
public class ShowIgnoredCommand extends BaseCompileCommand {
    private final static Logger _logger = SenchaLogManager.getLogger();

    public ShowIgnoredCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    public void execute() {
        Set<File> excludes = getCompileCommands().getContext().getCurrentScope().listIgnoredFiles();
        
        for (File f : excludes) {
            _logger.info("IGNORED : {}", f.getAbsolutePath());
        }
    }
}
