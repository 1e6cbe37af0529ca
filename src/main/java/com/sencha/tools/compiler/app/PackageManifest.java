/*
 * Builds a name-keyed map describing the packages an app or package environment depends on, plus a
 * cmd entry. Each package's raw JSON config is stripped of build-related keys, then given a css
 * flag, name, version and required package names, plus a license for the ext framework. The
 * environment itself is included when it is a package.
 */
package com.sencha.tools.compiler.app;

import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.util.CollectionUtil;
import com.sencha.util.JsonObjectHelper;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

public class PackageManifest extends TreeMap<String, PackageManifestElement> {
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	public static PackageManifest load(CompilerContext context) {
		AppOrPackageEnvironment env = context.getBuildEnvironment().mustGetAppOrPackageEnvironment();
		return load(env);
	}
	
	public static PackageManifest load(AppOrPackageEnvironment env) {
		PackageManifest packages = new PackageManifest();
		
		Collection<PackageEnvironment> pkgs = env.getRequiredPackages();
		
		CollectionUtil.wrap(pkgs).addAll(env.getUsedPackages());
		
		if(env instanceof PackageEnvironment) {
			pkgs.add((PackageEnvironment) env);
		}

		for(PackageEnvironment pe : pkgs) {
			Map<String,Object> orig = pe.getRawJsonConfig();
			
			// A sass key present with a null value turns css off; a missing sass key leaves it on.
			boolean includeCss = true;
			if(orig.containsKey("sass") && orig.get("sass") == null) {
				//we have an empty sass block which means
				//it is probably not a package we actually need css for
				includeCss = false;
			}
			
			Map<String,Object> base = new JsonObjectHelper()
				.exclude(orig,
					"signatures",
					"locker",
					"seal",
					"compatVersion",
					"js",
					"css",
					"resources",
					"buildOptions",
					"format",
					"platform",
					"classpath",
					"sass",
					"overrides",
					"framework",
					"local",
					"summary",
					"detailedDescription",
					"subpkgs",
					"example",
					"builds",					
					"output",
					"creator",
					"build",
					"alternateName",
					"resource",
					"toolkit",
					"fashion",
					"type",
					"sass"
			);
			
			base.put("css", includeCss);
			
			
			if(pe.isFrameworkEnvironment() && "ext".equals(base.get("name"))) {
				String license = pe.getConfigProperty("ext.license.name");
				base.put("license", StringUtil.defaultString(license, "unknown"));
			}
			
			PackageManifestElement manifest = new PackageManifestElement(base);
			manifest.setName(pe.getEnvironmentName());
			manifest.setPkgEnv(pe);
			manifest.setVersion(pe.getVersion().toString());
			
			// Only direct requirements are listed, by environment name.
			List<String> reqNames = new ArrayList<String>();
			for(PackageEnvironment req : pe.getRequiredPackages()) {
				reqNames.add(req.getEnvironmentName());
			}
			
			manifest.setRequires(reqNames);
			
			// Keyed by name, so a later package with the same name replaces an earlier one.
			packages.put(manifest.getName(), manifest);
		}
		PackageManifestElement cmdPackage = new PackageManifestElement();
		
		String currentCmd = null;
		
		if(env.isAppEnvironment()) {
			currentCmd = env.getConfigProperty("app.cmd.version");
		}
		
		if(currentCmd != null)
			cmdPackage.put("current", env.getConfigProperty("app.cmd.version"));
		
		cmdPackage.put("version", env.getConfigProperty("cmd.version"));
		
		// Put after the loop, so it replaces any package named cmd; current is set only for app
		// environments whose app.cmd.version is non-null.
		packages.put("cmd", cmdPackage);
		
		return packages;		
	}
}
