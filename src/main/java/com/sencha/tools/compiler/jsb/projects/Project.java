/*
 * Model of a project file. parseTargets flattens the groups under targets and pkgs into package
 * and build lists, indexes packages by id and points each target back at this project; it must run
 * before anything else. build then creates the deploy directory, all packages, all builds and
 * finally copies resources. Builds come after packages because a build pulls in each package's
 * content. The remaining methods log script tags for pages or compress a target's buffer.
 */
package com.sencha.tools.compiler.jsb.projects;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compressors.es6.CmdJavascriptCompressor;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class Project {
	private static final Logger _logger = SenchaLogManager.getLogger();

	public String projectName;
	public String licenseText;
	public String deployDir;
	public String jsbDir;

	public String name;


	public List<Package> packages = new ArrayList<Package>();
	public List<Build> builds = new ArrayList<Build>();

	public static class Resource {
		public String src;
		public String dest;
	}

	public List<Resource> resources = new ArrayList<Resource>();

	public static class Pkg {
		public List<Package> packages = new ArrayList<Package>();
		public List<Build> builds = new ArrayList<Build>();
	}

	public List<Pkg> targets = new ArrayList<Pkg>();
	public List<Pkg> pkgs = new ArrayList<Pkg>();

	private Map<String, Package> _packageMap = new HashMap<String, Package>();

	public void parseTargets(){
		// pkgs groups are merged into targets so both JSON keys are handled the same way.
		targets.addAll(pkgs);
		for (Pkg p : targets){
			packages.addAll(p.packages);
			builds.addAll(p.builds);
		}
		for (Package p : packages) {
			// When two packages share an id, the later one wins in the lookup.
			_packageMap.put(p.id, p);
		}
		for (Build b : builds) {
			b.project = this;
		}
		for (Package p : packages) {
			p.project = this;
		}
	}

	public Package getPackageById(String id) {
		// Returns null for an id that no package declared.
		if (_packageMap.containsKey(id)) {
			return _packageMap.get(id);
		}
		return null;
	}

	public void makeDeployDir(){
		 _logger.debug("Creating deployment directory");
		 (new File(deployDir)).mkdirs();
	}

	public void build(){

		makeDeployDir();
		createPackages();
		createBuilds();
		copyResources();

		  _logger.info("Done Building");
	}

	public void createPackages(){
		for(Package p : packages){
			p.create();
		}
	}

	public void createBuilds(){
		for(Build b : builds){
			b.create();
		}
	}

	public void copyResources() {
		_logger.info("Copy resources...");

		for (Resource r : resources) {
			String src = jsbDir + File.separator + r.src;
			// The destination falls back to the source path and then to an empty string. Example:
			// src "resources/img" with no dest copies to deployDir/resources/img.
			String dest = deployDir + File.separator + ObjectUtil.notNull(r.dest, r.src, "");
			_logger.debug("  + {} -> {}", r.src, dest);
			FileUtil.copy(new File(src), new File(dest));
		}
	}

	public void compressTarget(Target target) {
		// The command-line nocompress flag overrides a target's own compress setting; only
		// compress true with nocompress false compresses.
		if(!target.nocompress){
			if(target.compress) {
				String content = target.getContent();
				_logger.info("  * Compress and obfuscate {}...", target.target);

				CmdJavascriptCompressor compressor = new CmdJavascriptCompressor();
				String compressed = compressor.compress(content);
				target.setContent(compressed);
			}
		}
	}

	/**
	 * Writes through the logger instead of returning anything. Each file becomes a script tag
	 * pointing at "../../" plus its path and name.
	 */
	public void getSourceFiles(){
		_logger.info("<!--");
		_logger.info("    Source files");
		_logger.info("-->");
		_logger.info("");

		for (Build b : builds){
			_logger.info(StringUtil.formatString("<!-- build: %s -->", b.name));
			for (String pstr : b.packages) {
				Package p = this.getPackageById(pstr);
				if (p != null){
					_logger.info(StringUtil.formatString("<!-- package: %s -->", p.name));
					for (Target.JsFile f : p.files) {
						_logger.info(StringUtil.formatString("<script type=\"text/javascript\"src=\"../../%s%s\"></script>",f.path, f.name));
					}
					_logger.info("");
				}
				_logger.info("");
			}
		}



	}

	public void getSpecFiles(){
		_logger.info("<!--");
		_logger.info("    Spec files");
		_logger.info("-->");
		_logger.info("");

		for (Build b : builds){
			_logger.info(StringUtil.formatString("<!-- build: %s -->", b.name));
			for (String pstr : b.packages) {
				Package p = this.getPackageById(pstr);
				if (p != null){
					_logger.info(StringUtil.formatString("<!-- package: %s -->", p.name));
					for (Target.JsFile f : p.files) {
						// Every "src/" is removed from the path. Example: path "src/core/" with
						// name "Ext.js" gives "spec/core/Ext.js".
						_logger.info(StringUtil.formatString("<script type=\"text/javascript\"src=\"spec/%s%s\"></script>",f.path.replace("src/", ""), f.name));
					}
					_logger.info("");
				}
				_logger.info("");
			}
		}

	}

	/**
	 * Applied to every build and package, replacing any value read from the project file.
	 */
	public void setNoCompress(boolean nocompress) {
		for (Build b : builds){
			b.nocompress = nocompress;
		}
		for (Package p : packages){
			p.nocompress = nocompress;
		}

	}
}
