/*
 * Build target that concatenates package outputs between an optional sandbox wrapper. With
 * namespace rewrites, onCreate opens an immediately invoked function whose parameters are the
 * "from" names, sets sandbox flags and optional build settings, then appends each listed package.
 * Target then writes this build's own includes. onAfterWriteIncludes closes the function, passing
 * one namespace object per rewrite in the same order so the arguments line up with the parameters.
 * afterCreate runs the preprocessing Parser, then compression and the license header, and always
 * saves.
 */
package com.sencha.tools.compiler.jsb.projects;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.jsb.statements.Parser;
import com.sencha.util.JsonUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class Build extends Target {

	private static final Logger _logger = SenchaLogManager.getLogger();

	public List<String> packages = new ArrayList<String>();
	public Map<String,Object> options = new HashMap<String,Object>();
	public Map<String,Object> settings = new HashMap<String,Object>();

	public static class NamespaceRewrites {
		public String from;
		public String to;
	}
	public List<NamespaceRewrites> namespaceRewrites = new ArrayList<NamespaceRewrites>();

	@Override
	public void onCreate(Writer writer) {
		/* if the build has namespace rewrite requests */
		if (namespaceRewrites != null && namespaceRewrites.size() > 0) {
			List<String> names = new ArrayList<String>();
			final String prefix = "(function(";
			final String settings = JsonUtil.toJson(this.settings);
			// Only the first rewrite's "to" name becomes the sandbox name.
			final String to = namespaceRewrites.get(0).to;
			final String code = StringUtil.join(
					new String[]{
							"){\n",
						"if (typeof Ext === 'undefined') {\n",
						"	this.Ext = {};\n",
						"}\n",
						"Ext.sandboxName = '", to, "';\n",
						"Ext.isSandboxed = true;\n"
				}, "");
			for (NamespaceRewrites rewrite : namespaceRewrites) {
				names.add(rewrite.from);
			}
			// Example: one rewrite from "Ext" to "Ext4" opens with "(function(Ext){" and sets
			// Ext.sandboxName = 'Ext4'. The closing call then passes "this.Ext4 || (this.Ext4 =
			// {})".
			String data = prefix + StringUtil.join(names, ", ") + code;

			// The settings line is added only when the JSON serializer returns non-empty text.
			if (!StringUtil.isNullOrEmpty(settings)) {
				data += "Ext.buildSettings = "+settings+";\n";
			}
			append(writer, data);
		}

		// Unknown package ids are skipped silently. Each found package contributes its in-memory
		// content or, if that is empty, its saved file, so packages must already be created.
		List<String> packages = ObjectUtil.notNull(this.packages, new ArrayList<String>());
		_logger.debug("{} Packages included in this build", packages.size());
		for (String p : packages) {
			Package pkg = project.getPackageById(p);
			if (pkg == null) {
				continue;
			}
			if (_logger.isTraceEnabled()) {
				_logger.trace("    + {}", pkg.target);
			}
			append(writer, pkg.getTargetContent());
		}
	}

	@Override
	public void afterCreate(StringBuilder builder) {
		// Parser parameters are the options combined with defaults for debug and debugLevel;
		// classSystem is then forced to true.
		Map<String,Object> defaults = new HashMap<String,Object>();
		defaults.put("debug", this.debug);
		defaults.put("debugLevel", 1);
		Map<String,Object> params = ObjectUtil.apply(defaults, this.options);
		_logger.info("  * Parse {} with options:", target);
		for (Map.Entry<String,Object> opt : params.entrySet()) {
			_logger.info("    - {}: {}", opt.getKey(), opt.getValue());
		}

		Parser p = new Parser();
		p.setParams(params);
		p.setParam("classSystem", true);
		String content = p.parse(builder.toString());

		// The shared buffer is overwritten with the parsed text so the base afterCreate compresses
		// and licenses the processed output.
		builder.setLength(0);
		builder.append(content);
		super.afterCreate(builder);
		// Saved here regardless of Target.autoSave.
		save();
	}

	@Override
	public void onAfterWriteIncludes(Writer writer) {
		/* if the build has namespace rewrite requests */
		if (namespaceRewrites != null && namespaceRewrites.size() > 0) {
			String suffix = "})(";
			List<String> names = new ArrayList<String>();
			for (NamespaceRewrites rewrite : namespaceRewrites) {
				// One argument per rewrite, in the same order as the parameters written in
				// onCreate.
				names.add(StringUtil.formatString("this.%s || (this.%s = {})", rewrite.to, rewrite.to));
			}

			suffix += StringUtil.join(names, ", ") + ");";
			append(writer, suffix);
		}
	}
}
