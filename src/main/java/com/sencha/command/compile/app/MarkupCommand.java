/*
 * Builds page markup from the app's page model and writes it out. execute first chooses the markup
 * body: explicit content from setMarkup, else the text of the content file, else tags generated by
 * the page model builder. That body is formatted into the template, the template is cleared, and
 * the builder combines it with the loader's page mode before writeContent outputs the result.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

@Private
@Doc( "Generates output markup from an app.json data model" )
//-----------------------------------------------------------------------------
public class MarkupCommand extends BaseAppOutputCommand
{
    //-----------------------------------------------------------------------------
    public MarkupCommand(CompileCommands commands)
    {
        super(commands);
    }
    
    //-----------------------------------------------------------------------------
    public @Doc( "Sets the output markup content to inject into the surrounding content from index.html." ) void setMarkup( String content )
    {
        _markup = content;
    }

    //-----------------------------------------------------------------------------
    public String getMarkup()
    {
        return _markup;
    }
    
    //-----------------------------------------------------------------------------
    public @Doc( "Specifies a file path containing the markup content to inject" ) void setContentFile( String file )
    {
        // The path is canonicalised when set, so the existence check and file read in execute see
        // an absolute path.
        _contentFile = PathUtil.getCanonicalPath(file);
    }

    //-----------------------------------------------------------------------------
    public String getContentFile()
    {
        return _contentFile;
    }
    
    //-----------------------------------------------------------------------------
    public void execute()
    {
        AppJsonBuilder app = this.getAppJsonBuilder();
        PageModelBuilder builder = app.getBuilder();

        // Explicit markup takes precedence, and a content file or generated tags are used only
        // when it is null or empty.
        if(StringUtil.isNullOrEmpty(_markup))
        {
            if(!StringUtil.isNullOrEmpty(_contentFile))
            {
                // A missing content file is logged and then stops the build with an ExBuild naming
                // the path.
                if(!new File(_contentFile).exists())
                {
                    _logger.error("Specified content file {} does not exist.", _contentFile);
                    throw new ExBuild("File Not Found : " + _contentFile).raise();
                }

                _markup = FileUtil.readFile(_contentFile);
            }
            else
            {
                String prefix = null;

                // The prefix stays null without a resource path; otherwise it is relative to the
                // base path, e.g. base "/app" and resource "/app/res" give "res".
                if(!StringUtil.isNullOrEmpty(this.getResourcePath()))
                {
                    prefix = PathUtil.getRelativePath(this.getBasePath(), this.getResourcePath());
                }

                _markup = app.getBuilder().generateMarkupTags(prefix);
            }
        }

        // The chosen markup is substituted into the template from getTpl, and the template is then
        // set to null.
        _markup = StringUtil.formatTemplate(this.getTpl(), _markup);
        this.setTpl(null);

        _logger.info("Building output markup to {}", this.getOutputPath());

        // The page mode from the app's loader is passed along with the markup to shape the final
        // output.
        String output = builder.buildOutputMarkup(_markup, app.getLoader().getPageMode());
        // writeContent comes from the base class and receives the fully built page.
        writeContent(output);
    }

    //-----------------------------------------------------------------------------
    private String _markup;
    private String _contentFile;
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Only read in execute, to compute the prefix for generated tags when no markup or content
     * file is given.
     */
    private String _resourcePath;

    //-----------------------------------------------------------------------------
    public String getResourcePath()
    {
        return _resourcePath;
    }
    
    //-----------------------------------------------------------------------------
    public void setResourcePath(String resourcePath)
    {
        _resourcePath = resourcePath;
    }
}
