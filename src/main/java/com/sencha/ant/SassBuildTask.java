/*
 * Compiles Sass into CSS through the SassContext that belongs to the web-server token named by
 * refId. The input can be a single file or every .scss file under a directory. doExecute attaches
 * a completion listener to the context, and buildSass turns the input into one or more compile
 * jobs. runBuild then sets up the context, triggers each build and blocks on the listener until
 * that build finishes. When a build saves more than one CSS file and updateSplitFiles is set,
 * updateResources replaces the first file's entry in the compiler's page model with resources for
 * the other files.
 */
package com.sencha.ant;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.tools.page.Resource;
import com.sencha.tools.sass.SassBuildCompletionListener;
import com.sencha.tools.sass.SassBuildListener;
import com.sencha.tools.sass.SassContext;
import com.sencha.tools.sass.SassResponder;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class SassBuildTask extends BaseAntTask {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _input;
    private String _output;
    private String _refId;
    private boolean _compress;
    /**
     * Selector split threshold handed to the context for every build; the default is 100000.
     */
    private int _split = 100000;
    private boolean _updateSplitFiles = false;
    private String _compilerRefId;

    /**
     * One listener instance serves every build this task runs, so builds run one after another:
     * each triggerBuild is followed by waitForComplete before the next build is set up.
     */
    private SassBuildListener _listener = new SassBuildCompletionListener();
   

    @Override
    protected void doExecute() {
        // The reference must already be registered in the project as a WebServerToken; its
        // responder supplies the context that runs the compiles.
        WebServerTask.WebServerToken token = (WebServerTask.WebServerToken)getProject().getReference(getRefId());
        SassContext ctx = token.getSassResponder().getContext();

        try
        {
            ctx.addBuildListener(_listener);
            buildSass(ctx, getInput(), getOutput());
        }
        finally
        {
            // Removing the listener in finally keeps a failed build from leaving it attached to
            // the shared context, where later tasks would still see it.
            ctx.removeBuildListener(_listener);
        }
    }

    private void buildSass(SassContext ctx, String input, String output)
    {
        // Both paths are normalized first so that the directory check and the output paths joined
        // below work on the same form.
        input = PathUtil.removeDuplicatePathSeparators(input);
        output = PathUtil.removeDuplicatePathSeparators(output);
        File inputFile = new File(input);
        _logger.info("building sass from {} to {}", input, output);
        // A directory input makes output a directory as well: each .scss file found becomes a .css
        // file of the same name there, e.g. theme.scss compiles to output/theme.css.
        if(inputFile.isDirectory())
        {
            for(File scssFile : FileUtil.getAllFilesByExtension(inputFile.getAbsolutePath(), ".scss"))
            {
                String name = scssFile.getName();
                name = name.replace(".scss", ".css");
                File outputFile = new File(output, name);

                runBuild(ctx, PathUtil.getCanonicalPath(scssFile), PathUtil.getCanonicalPath(outputFile));
            }
        }
        else
        {
            runBuild(ctx, input, output);
        }
    }

    private void runBuild(SassContext ctx, String input, String output)
    {
        _logger.info("Compiling {} to {}", input, output);

        // Input, output, split and compress are set on the shared context before triggerBuild, so
        // each build takes this file's settings rather than the previous file's.
        ctx.setInputSassFile(input);
        ctx.setOutputCssFile(output);
        ctx.setSplit(getSplit());
        ctx.setCompress(getCompress());
        ctx.triggerBuild();

        try{
            // Blocks until the listener reports completion; the returned object is only acted on
            // when it is a SaveResult.
            Object data = _listener.waitForComplete();

            //check for multiple files and take appropriate action
            if(data != null && data instanceof SassResponder.SaveResult)
            {
                SassResponder.SaveResult result = (SassResponder.SaveResult) data;
                // Only a result of two or more files, with updateSplitFiles on, reaches
                // updateResources; a single saved file leaves the page model alone.
                if(result.getFiles().size() > 1 && isUpdateSplitFiles())
                {
                    updateResources(result);
                }
            }

        } catch(Exception ex)
        {
            // Any failure marks the web-server token as errored; the shutdown hook in SassPageTask
            // checks that flag to dump the page process output.
            WebServerTask.WebServerToken token = (WebServerTask.WebServerToken) getProject().getReference(getRefId());
            token.setError(true);
            //interruptions are swallowed, anything else is rethrown
            if(!(ex instanceof InterruptedException) &&
                    !(ex instanceof ExInterrupted) &&
                    !(ex instanceof ClosedByInterruptException))
            {
                // Interrupts arriving as InterruptedException, ExInterrupted or
                // ClosedByInterruptException end the build quietly; every other exception is
                // rethrown through BasicException.raise.
                throw BasicException.raise(ex);
            }
        }
    }

    private void updateResources(SassResponder.SaveResult result)
    {
        List<String> files = result.getFiles();

        // Nothing happens unless compilerRefId names a compile token; that token's app JSON
        // builder supplies the page model being edited.
        if(!StringUtil.isNullOrEmpty(_compilerRefId) && files.size() > 1) {
            CompileTask.CompileToken token = (CompileTask.CompileToken) getProject().getReference(_compilerRefId);
            AppJsonBuilder builder = token.getCompiler().getContext().getAppJsonBuilder();
            PageModelBuilder pageBuilder = builder.getBuilder();
            // The first saved file is the entry already in the page model, and each later file
            // becomes a local, bundled CSS resource. For [a.css, a_1.css, a_2.css], a.css is
            // replaced by resources for a_1.css and a_2.css.
            String target = files.get(0);
            List<Resource> resources = new ArrayList<Resource>();

            for(int x = 1; x < files.size(); x++) {
                Resource r = new Resource();
                r.setPath(files.get(x));
                r.setCanonicalPath(files.get(x));
                r.setRemote(false);
                r.isCss(true);
                r.isBundle(true);
                r.setUseCanonicalPathForConversion(true);
                resources.add(r);
            }

            // The CSS bundle name is cleared only when the replacement reports success.
            if(pageBuilder.replaceCss(target, resources)) {
                pageBuilder.setCssBundleName(null);
            }
        }
    }

    public String getRefId() {
        return _refId;
    }

    public void setRefId(String refId) {
        this._refId = refId;
    }

    public String getInput() {
        return _input;
    }

    public void setInput(String inputPath) {
        this._input = inputPath;
    }

    public String getOutput() {
        return _output;
    }

    public void setOutput(String outputPath) {
        this._output = outputPath;
    }

    public boolean getCompress() {
        return _compress;
    }

    public void setCompress(boolean compress) {
        this._compress = compress;
    }

    public int getSplit() {
        return _split;
    }

    public void setSplit(int split) {
        this._split = split;
    }

    public boolean isUpdateSplitFiles() {
        return _updateSplitFiles;
    }

    public void setUpdateSplitFiles(boolean updateSplitFiles) {
        this._updateSplitFiles = updateSplitFiles;
    }

    public String getCompilerRefId() {
        return _compilerRefId;
    }

    public void setCompilerRefId(String compilerRefId) {
        this._compilerRefId = compilerRefId;
    }
}
