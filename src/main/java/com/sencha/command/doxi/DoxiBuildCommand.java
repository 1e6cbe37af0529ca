/*
 * Implements the documentation build command. It loads a doxi project file, which defaults to
 * project.doxi.json and is resolved through resolveFile. It hooks the shared DoxiRecognizer into
 * every builder the project creates, builds the requested outputs and logs the error and warning
 * counts.
 */
package com.sencha.command.doxi;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Syntax;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.doxi.Builder;
import com.sencha.doxi.processor.Recognizer;
import com.sencha.doxi.project.Project;
import com.sencha.doxi.project.ProjectHook;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.DoxiRecognizer;

import java.io.File;

import org.slf4j.Logger;

@Doc("Build a documentation project")
public class DoxiBuildCommand extends BaseSenchaCommand {
    
    @Doc("Set doxi project file name")
    public void setProject(String value) {
        _project = value;
    }
    
    @Syntax("[output...]")
    public void execute(String... outputs) {
        File file = resolveFile(_project);
        _logger.info("Loading project file {}", file);
        
        Project project = Project.load(file);
        // The hook runs for each builder the project creates, so all builders share the one
        // _recognizer instance.
        project.register(new ProjectHook.Default() {
            
            @Override
            public void builderCreated(Builder builder) {
                builder.register(new Recognizer[] { _recognizer });
            }
            
        });
                
        // The outputs are passed through unchanged.
        project.build(outputs);
        
        _logger.info("{} Errors -- {} Warnings",
                project.getCountErrors(),
                project.getCountWarnings());
    }
    
    private final DoxiRecognizer _recognizer = new DoxiRecognizer();
    
    /* ==================================================
     * Data
     * ================================================ */
    private static Logger _logger = SenchaLogManager.getLogger();
    
    private String _project = "project.doxi.json";
    
}
