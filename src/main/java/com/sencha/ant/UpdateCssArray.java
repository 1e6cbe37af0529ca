/*
 * Rewrites the page model's CSS entry for one stylesheet when that stylesheet contains nothing but
 * @import lines, and registers a css-vars.js found beside it as a bootstrap script. It fetches the
 * page builder from a compile token stored as a project reference, reads and parses the input
 * file, and then changes the page model in place. Both compilerRefId and input must be set before
 * the task runs.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.tools.page.Resource;
import com.sencha.util.PathUtil;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class UpdateCssArray extends BaseAntTask
{
	private static final Logger _logger = SenchaLogManager.getLogger();

    @Override
    protected void doExecute()
        {
        CompileTask.CompileToken token = (CompileTask.CompileToken) getProject().getReference(getCompilerRefId());
        AppJsonBuilder builder = token.getCompiler().getContext().getAppJsonBuilder();

        PageModelBuilder pageBuilder = builder.getBuilder();
        String target = getInput();
        File inputFile = new File(getInput());
        String inputName =  inputFile.getName();
        inputName.replace(".css", "");

        String[] lines = StreamUtil.readLinesAndClose(StreamUtil.openFileInput(inputFile));

        // Group 1 holds the path between the optional quotes; for the line @import
        // "theme/all.css"; it is theme/all.css.
        Pattern pat = Pattern.compile("^@import ['|\"]?(.*?)['|\"?]\\s*;\\s*$");
        boolean includeImports = true;
        List<File> list = new ArrayList<File>();
        for(String line : lines)
        	{
        	line = line.trim();
        	if(StringUtil.isNullOrEmpty(line))
        		continue;

			Matcher m = pat.matcher(line);
			// A single non-empty line that is not an import disqualifies the whole file, so a
			// stylesheet with real rules stays a single entry.
			if(!m.find())
				{
				includeImports = false;
				break;
				}
			// Import paths resolve against the input file's directory, not the working directory.
			list.add(new File(inputFile.getParent(), m.group(1)));
			}

        if(includeImports)
        	{
        	List<String> files = new ArrayList<String>();
        	for(File f : list)
        		{
        		String path = f.getAbsolutePath();
        		files.add(path);
        		}

        	// A lone import is not expanded; only two or more imports become separate resources,
        	// so an empty file or a file with one import changes nothing here.
        	if(files.size() > 1)
        		{
        		List<Resource> resources = new ArrayList<Resource>();
        		for(int x = 0; x < files.size(); x++)
        			{
        			Resource r = new Resource();
        			r.setPath(files.get(x));
        			r.setCanonicalPath(files.get(x));
        			r.setRemote(false);
        			r.isCss(true);
        			r.isBundle(true);
        			r.setUseCanonicalPathForConversion(true);
        			resources.add(r);
        			}
        		// The bundle name is cleared only when replaceCss reports that it made the
        		// replacement.
        		if(pageBuilder.replaceCss(target, resources))
        			pageBuilder.setCssBundleName(null);
        		}
        	}

        File inputDir = inputFile.getParentFile();
        File varsFile = new File(inputDir, "css-vars.js");
        // This runs whether or not the imports were expanded above.
        if(varsFile.exists())
        	{
    		Resource r = new Resource();
    		r.setPath(PathUtil.getCanonicalPath(varsFile));
    		r.setCanonicalPath(PathUtil.getCanonicalPath(varsFile));
    		r.setBootstrap(true);
    		r.getExclude().add("fashion");
    		r.isSdk(false);
    		pageBuilder.getPageModel().getJs().add(r);
        	}
        }

    private String _input;
    public String getInput()
    	{
    	return _input;
    	}
    public void setInput(String input)
    	{
    	_input = input;
    	}
    private String _compilerRefId;
    public String getCompilerRefId()
        {
        return _compilerRefId;
        }
    public void setCompilerRefId(String refId)
        {
        _compilerRefId = refId;
        }

}
