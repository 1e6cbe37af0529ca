/*
 * Loads a project description from JSON and links its targets. It then either logs script tags for
 * source or spec files, or builds everything under a resolved deploy directory. The deployDir
 * argument acts as a base: example, "out" with project deployDir "build" gives the absolute path
 * of out/build, and with no project deployDir just the absolute out.
 */
package com.sencha.tools.compiler.jsb.projects;

import com.google.gson.reflect.TypeToken;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

public class JsbBuilder {
	private static final Logger _logger = SenchaLogManager.getLogger();
	public void processBuild(String projectFile, String deployDir, boolean nocompress, boolean sourceFiles, boolean specFiles){
		String json = FileUtil.readFile(projectFile);
		Project proj = (Project) JsonUtil.fromJson(json, new TypeToken<Project>(){}.getType());
		proj.parseTargets();

		if(sourceFiles){
			proj.getSourceFiles();
		}else if(specFiles){
			proj.getSpecFiles();
		}else{

			// A null or empty deployDir gets no separator, so the project's own deploy path is kept.
			if(!StringUtil.isNullOrEmpty(deployDir) && !deployDir.endsWith(File.separator)){
				deployDir = deployDir + File.separator;
			}
			if(!StringUtil.isNullOrEmpty(deployDir)){
				if(!StringUtil.isNullOrEmpty(proj.deployDir)){
					proj.deployDir = new File(deployDir, proj.deployDir).getAbsolutePath();
				} else {
					proj.deployDir = new File(deployDir).getAbsolutePath();
				}
			}

			// The project file's directory, with a trailing separator, becomes the base for
			// includes and resources.
			proj.jsbDir = new File(projectFile).getAbsoluteFile().getParentFile().getPath();
			if(!proj.jsbDir.endsWith(File.separator)){
				proj.jsbDir = proj.jsbDir + File.separator;
			}
			proj.setNoCompress(nocompress);
			_logger.info(StringUtil.formatString("Loading the %s Project",proj.name));
			_logger.info(StringUtil.formatString("Loaded %d Packages", proj.packages.size()));
			_logger.info(StringUtil.formatString("Loaded %d Builds",proj.builds.size()));
			proj.build();
		}
	}
}
