/*
 * Replaces XTemplate definitions in each source file's AST with precompiled "new
 * Ext.XTemplate(text, config)" expressions. The config carries compiled: true and a fn produced by
 * running the template text through a shared JavaScript host. There are two kinds of candidate:
 * new Ext.XTemplate(...) calls, and object properties whose value is an array or string literal.
 * Properties qualify only when named "tpl" or ending in "Tpl", unless a precompile tag enables or
 * skips them. The replacement is attached with setOptimized instead of editing the tree.
 * References in the generated code are registered against the file, and any failure leaves the
 * original code as it was.
 */
package com.sencha.tools.compiler.builder.optimizer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.ArrayLiteral;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.BaseNodeVisitor;
import com.sencha.tools.compiler.ast.js.ExpressionStatement;
import com.sencha.tools.compiler.ast.js.NewExpression;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.OptimizedNodeVisitor;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.meta.Tag;
import com.sencha.tools.compiler.sources.ReferenceVisitor;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SymbolCache;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.Locator;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This plugin will convert instances of new Ext.XTemplate() (and template
 * properties named "tpl" or ending in "Tpl") into compiled XTemplate objects.
 */
public class XTemplatePrecompiler extends BaseFileOptimization {
	private static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * Built once when the class initialises, so every file reuses the same loaded optimizer
	 * script.
	 */
	private static final JavaScriptHost _host = getJsHost();

	/**
	 * Tag used to control template precompilation ("skip" disables it,
	 * "safe" keeps the original template text).
	 */
	public static final String PrecompileTag = "cmd-xtpl-precompile";

	/**
	 * Loads the XTemplate optimizer script into a JavaScript host.
	 */
	public static synchronized  JavaScriptHost getJsHost() {
		JavaScriptHost host = new JavaScriptHost();
		host.load(new File(Locator.getBaseDir(), "js"), "xtemplate-all-optimizer.js");
		return host;
	}

	@Override
	public void optimize(CompilerContext context) {
		_logger.info("precompiling xtemplates...");
		super.optimize(context);
	}

	/**
	 * A single visitor instance serves every file; optimizeFile sets its context before each walk.
	 */
	private BaseNodeVisitor<CompilerContext> _vis = new OptimizedNodeVisitor<CompilerContext>() {

		@Override
		public void onObjectProperty(ObjectProperty prop) {
			BaseNode right = prop.getRight();
			// Only properties with a member name qualify. An array value supplies its elements as
			// template pieces, and a string value becomes a one-element list. Returning after
			// optimizeNode skips walking into the value whether or not it was replaced.
			if (prop.getMember() != null) {
				if (right instanceof ArrayLiteral) {
					ArrayLiteral target = (ArrayLiteral) right;
					optimizeNode(prop, right, target.getElements());
					return;
				}
				if (right instanceof StringLiteral) {
					List<BaseNode> elements = new ArrayList<BaseNode>();
					elements.add(right);
					optimizeNode(prop, right, elements);
					return;
				}
			}
			// Anything not handled above is walked normally, so templates nested deeper are still
			// found.
			super.onObjectProperty(prop);
		}

		@Override
		public void onNewExpression(NewExpression expr) {
			BaseNode target = expr.getTarget();
			// Only the exact resolved name "Ext.XTemplate" matches, and its call arguments become
			// the template pieces.
			String name = AstUtil.resolveName(target);
			if ("Ext.XTemplate".equals(name)) {
				optimizeNode(expr, expr, expr.getArguments());
				return;
			}
			super.onNewExpression(expr);
		}

		// Returns false only when a replacement was attached and true otherwise; the callers here
		// ignore the result. A tag overrides the name rules: type "skip" disables precompilation,
		// any other type enables it, and only "safe" also keeps the template text.
		private boolean optimizeNode(BaseNode src, BaseNode replace, List<BaseNode> elements) {
			// Is this a new Ext.XTemplate?
			boolean doOptimize = false;
			Tag tag = getTag(src);
			boolean safe = false;
			if (replace instanceof NewExpression) {
				doOptimize = true;
			}
			if (src.getMember() != null) {
				String propName = src.getMember().getName();
				if ("tpl".equals(propName) || propName.endsWith("Tpl")) {
					doOptimize = true;
				}
			}
			// if there is a precompile tag:
			if (tag != null) {
				safe = "safe".equals(tag.getType());
				if ("skip".equals(tag.getType())) {
					doOptimize = false;
				}
				else {
					doOptimize = true;
				}
			}
			if (doOptimize) {
				try {
					// A null result means the pieces were unsupported or empty, so the node stays
					// as written.
					BaseNode opt = optimize(safe, elements);
					if (opt == null) {
						return true;
					}
					replace.setOptimized(opt);
					addReference(replace.getSourceFile(), opt);
					return false;
				}
				catch (Exception ex) {
					return true;
				}
			}
			return true;
		}

		// Each piece's optimized form is used. Strings are concatenated in order, and at most one
		// object literal is taken as the config. A second object, any other node kind, or an empty
		// concatenation returns null. Example: ['<p>', '{name}', '</p>', {x: 1}] gives html
		// "<p>{name}</p>" with config {x: 1}.
		private BaseNode optimize(boolean safe, List<BaseNode> elements) {
			StringBuilder buff = new StringBuilder();
			ObjectLiteral config = null;
			for (BaseNode element : elements) {
				element = element.getOptimized();
				if (element instanceof StringLiteral) {
					buff.append(((StringLiteral) element).getValue());
					continue;
				}
				if (element instanceof ObjectLiteral) {
					if (config == null) {
						config = (ObjectLiteral) element;
						continue;
					}
					return null;
				}
				return null;
			}
			if (buff.length() == 0) {
				return null;
			}
			String html = buff.toString();
			ObjectLiteral newConfig = createConfig(html, config);
			// Without "safe", the first argument is an empty string literal, so only the compiled
			// fn carries the template. With "safe", the original text is printed as a
			// single-quoted literal.
			String escaped = "''";
			if (safe) {
				StringLiteral lit = new StringLiteral();
				lit.setQuoteCharacter('\'');
				lit.setValue(html);
				escaped = AstUtil.toSource(lit);
			}
			String newSource =
					StringUtil.formatString("new Ext.XTemplate(%s, %s)", escaped,
							AstUtil.toSource(newConfig));
			// The generated source is parsed back into a node so it can be attached as the
			// optimized form.
			return AstUtil.getFirstNode(newSource, BaseNode.class);
		}

		// Copies the original config properties first, then adds compiled: true and fn. getTplFn
		// receives the config source only when a config exists.
		private ObjectLiteral createConfig(String tpl, ObjectLiteral config) {
			ObjectLiteral newConfig = new ObjectLiteral();
			if (config != null) {
				for (ObjectProperty prop : config.getElements()) {
					newConfig.addElement(prop);
				}
			}
			String fn = null;
			if (config != null) {
				fn = _host.call(String.class, "getTplFn", tpl, AstUtil.toSource(config));
			}
			else {
				fn = _host.call(String.class, "getTplFn", tpl);
			}
			// The returned body B becomes "(function(){B})()", so fn is whatever that body returns
			// when the code runs.
			fn = StringUtil.formatString("(function(){%s})()", fn);
			newConfig.addElement(AstUtil.createProperty("compiled", true));
			RootNode root = AstUtil.parse(fn);
			BaseNode node = root.getElements().get(0);
			// The parsed root holds a statement; its expression is unwrapped so fn is set to an
			// expression, not a statement.
			if (node instanceof ExpressionStatement) {
				node = ((ExpressionStatement) node).getExpression();
			}
			newConfig.addElement(AstUtil.createProperty("fn", node));
			return newConfig;
		}

		// Skipped when the node has no source file. Otherwise the new code is walked with the
		// file's scope symbols so names it uses are recorded for that file.
		private void addReference(SourceFile sf, BaseNode node) {
			if (sf != null) {
				ReferenceVisitor vis = new ReferenceVisitor();
				vis.setContext(((SymbolCache) sf.getScope().getScopeSymbols()));
				vis.setCurrentFile(sf);

				vis.visit(node);
			}
		}

		private Tag getTag(BaseNode node) {
			return node.getOptionalTag("optimize.xtemplate", PrecompileTag);
		}
	};

	@Override
	public void optimizeFile(SourceFile sourceFile, CompilerContext context) {
		// The context is set before each walk because the visitor is shared.
		_vis.setContext(context);
		_vis.visit(sourceFile.getAstRoot());
	}
}
