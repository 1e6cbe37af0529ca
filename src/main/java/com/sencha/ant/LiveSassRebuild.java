/*
 * Ant task that recompiles Sass through the SassContext held by a running web server. It looks up
 * the WebServerToken stored under refId, then compiles either one file or every .scss file found
 * in a directory. For each file, input, output, split and compress are loaded into the shared
 * context and its remote builds are triggered. If no reference exists under refId, the task does
 * nothing.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.sass.SassContext;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;

import java.io.File;

import org.slf4j.Logger;

public class LiveSassRebuild extends BaseAntTask
{
    @Override
    protected void doExecute()
    {
    	WebServerTask.WebServerToken token = (WebServerTask.WebServerToken)getProject().getReference(getRefId());
    	if(token != null)
    	{
    		SassContext ctx = token.getSassResponder().getContext();
    		buildSass(ctx, this.getInput(), this.getOutput());
    	}
    	
    }
    
    private void buildSass(SassContext ctx, String input, String output)
    {
        input = PathUtil.removeDuplicatePathSeparators(input);
        output = PathUtil.removeDuplicatePathSeparators(output);
        File inputFile = new File(input);
        _logger.info("building sass from {} to {}", input, output);
        if(inputFile.isDirectory())
        {
            // For a directory input the output attribute names a directory: each found file keeps
            // its name with .scss replaced by .css, so theme.scss becomes output/theme.css, and
            // canonical paths are passed on.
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

    /**
     * The context is shared and reused, so every setting is written again before each trigger;
     * each build must see its own input and output pair.
     */
    private void runBuild(SassContext ctx, String input, String output)
    {
        _logger.info("Compiling {} to {}", input, output);
        ctx.setInputSassFile(input);
        ctx.setOutputCssFile(output);
        ctx.setSplit(this.getSplit());
        ctx.setCompress(this.getCompress());
        ctx.triggerRemoteBuilds();
    }
    
    public String getRefId()
    {
    	return _refId;
    }
    public void setRefId(String refId)
    {
    	_refId = refId;
    }
    
	public String getInput()
	{
		return _input;
	}

	public void setInput(String inputPath)
	{
		_input = inputPath;
	}

	public String getOutput()
	{
		return _output;
	}

	public void setOutput(String outputPath)
	{
		_output = outputPath;
	}

	public boolean getCompress()
	{
		return _compress;
	}

	public void setCompress(boolean compress)
	{
		_compress = compress;
	}

	public int getSplit()
	{
		return _split;
	}

	public void setSplit(int split)
	{
		_split = split;
	}
	
	public String getCompilerRefId()
	{
		return _compilerRefId;
	}
	
	public void setCompilerRefId(String compilerRefId)
	{
		_compilerRefId  = compilerRefId;
	}

	private String _input;
	private String _output;
	private String _refId;
	private boolean _compress;
	/**
	 * Split value handed to the context when the split attribute is not set.
	 */
	private int _split = 100000;
	private String _compilerRefId;
	
	private static final Logger _logger = SenchaLogManager.getLogger();
}
