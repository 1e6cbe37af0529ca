/*
 * Walks a parsed JavaScript file and records what it declares and needs into the SourceFileSymbols
 * returned by getContext(). Calls to Ext.require, Ext.syncRequire, Ext.application and Ext.setup
 * become Reference entries. Ext.define and Ext.Extend are passed to BaseDefineVisitor, and
 * processDefineObject overrides that base class's hook for registering a ClassDefinition. Line
 * comments are scanned for require, uses, define, override, tag and tail directives through the
 * static match helpers. visit stamps each node with the current SourceFile before dispatch, so
 * handlers can reach the file and its scope.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.ArrayLiteral;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.tools.compiler.ast.js.Comment;
import com.sencha.tools.compiler.ast.js.FunctionCall;
import com.sencha.tools.compiler.ast.js.KeywordLiteral;
import com.sencha.tools.compiler.ast.js.LineComment;
import com.sencha.tools.compiler.ast.js.Name;
import com.sencha.tools.compiler.ast.js.ObjectLiteral;
import com.sencha.tools.compiler.ast.js.ObjectProperty;
import com.sencha.tools.compiler.ast.js.StringLiteral;
import com.sencha.tools.compiler.sources.types.ClassDefinition;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class DeclarationVisitor extends BaseDefineVisitor<SourceFileSymbols> {
	private static final Logger _logger = SenchaLogManager.getLogger();


	@Override
	public void onKeywordLiteral(KeywordLiteral keyword) {
		// A substring test, so any keyword whose value contains "debugger" logs DebuggerDetected;
		// the node still goes to the base handler afterwards.
		if (keyword.getValue().contains("debugger")) {
			CompilerMessage.DebuggerDetected.log(keyword);
		}

		super.onKeywordLiteral(keyword);
	}


	@Override
	public void onObjectLiteral(ObjectLiteral literal) {
		SourceFileSymbols symbols = getContext();     
		String fileName = symbols.getSourceFile().getName();

		// Only a file whose name contains "Ext-more.js", and only when framework.name is "touch",
		// is searched for a defaultSetupConfig property; only an object-literal value is stored on
		// the compiler context.
		if (fileName.contains("Ext-more.js")) {
			CompilerContext ctx = getCurrentFile().getScope().getCompilerContext();
			Configuration config = ctx.getConfiguration();
			String frameworkName = config.has("framework.name") ? config.get("framework.name").toString() : null;

			if("touch".equals(frameworkName)){
				Map<String, BaseNode> props = AstUtil.getObjectProperties(literal);
				if (props.containsKey("defaultSetupConfig")) {
					BaseNode defConfig = props.get("defaultSetupConfig");
					if (defConfig instanceof ObjectLiteral){
						_logger.debug("default Touch application config detected");    
						ctx.setDefaultSetupConfig((ObjectLiteral) defConfig);
					}
				}
			}
		}

		super.onObjectLiteral(literal);
	}


	@Override
	public void onFunctionCall(FunctionCall node) {
		SourceFileSymbols symbols = getContext();     // get the currently active SourceFileSymbols instance
		String fileName = symbols.getSourceFile().getName();

		String name = AstUtil.resolveName(node.getTarget());
		// The call target is resolved to a dotted name before comparison; Ext.require and
		// Ext.syncRequire produce identical ExtRequire references.
		if ("Ext.require".equals(name)) {
			// process Ext.require directive
			processExtRequire(node, symbols);

		} else if ("Ext.syncRequire".equals(name)) {
			// process Ext.syncRequire directive
			processExtRequire(node, symbols);

		} else if ("Ext.Loader.setPath".equals(name)) {
			// process setPath directive
			processSetLoaderPath(node, symbols);

		} else if ("Ext.application".equals(name) || ("Ext.setup".equals(name) && !"Ext-more.js".equals(fileName))) {
			// add Ext.app.Application as an implicit dependency
			_logger.debug("adding implicit dependency for Ext.application call");
			// Ext.application always counts, but Ext.setup only when the file is not named exactly
			// "Ext-more.js". The @overrides reference is added before the argument checks, so
			// every such call records it.
			List<BaseNode> args = node.getArguments();
			
			// add an override tag reference so the new Application class
			// can be added to the override stack of the file
			symbols.addReference(new Reference("@overrides", ReferenceType.OverrideTagRequire, symbols.getSourceFile(), node));
			// A single object literal is an inline application definition: it depends on
			// Ext.app.Application and also yields a virtual class through
			// processApplicationDependencies.
			if (args.size()==1 && (args.get(0) instanceof ObjectLiteral)) {
				symbols.addReference(new Reference("Ext.app.Application", ReferenceType.ApplicationAutoDependency, symbols.getSourceFile(), args.get(0)));

				// when there is only one argument, we need to process it as a simplified version of an
				// Ext.application definition
				ObjectLiteral appConfig = (ObjectLiteral) args.get(0);
				processApplicationDependencies(appConfig, symbols);

			} else if (args.size()==1 && (args.get(0) instanceof StringLiteral)) {

				// A single string argument names the application class, so the reference targets
				// that name; any other argument shape falls back to Ext.app.Application, anchored
				// on the first argument.
				symbols.addReference(new Reference(AstUtil.resolveName(args.get(0)), ReferenceType.ApplicationAutoDependency, symbols.getSourceFile(), args.get(0)));

			} else {
				// any other case is not supported at this time
				symbols.addReference(new Reference("Ext.app.Application", ReferenceType.ApplicationAutoDependency, symbols.getSourceFile(), args.get(0)));
			}
		} else if ("Ext.define".equals(name) || "Ext.Extend".equals(name)) {
			// Define calls return here without reaching walk(node) below; traversal of their
			// arguments is left to BaseDefineVisitor.onFunctionCall.
			super.onFunctionCall(node); // delegate calls to BaseDefineVisitor class
			return;
		}

		walk(node);
	}

	/**
	 * Registers the single-object application form as a virtual class, then adds the framework and
	 * viewport auto-dependencies it implies.
	 */
	private void processApplicationDependencies(ObjectLiteral appConfig, SourceFileSymbols symbols) {
		Map<String, BaseNode> configs = AstUtil.getObjectProperties(appConfig);

		// get the compiler context from the file scope
		Configuration config = getCurrentFile().getScope().getCompilerContext().getConfiguration();
		String suffix = config.get("cmd.virtual.app.name.suffix", String.class);
		// Example: name "MyApp" and no cmd.virtual.app.name.suffix setting give the class name
		// "MyApp.app.$Application".
		if (StringUtil.isNullOrEmpty(suffix)) suffix = ".app.$Application";

		// create a virtual class definition
		String appName = AstUtil.resolveName(configs.get("name"));
		String tmpClassName = appName + suffix;

		StringLiteral appClassName = new StringLiteral();
		appClassName.setValue(tmpClassName);


		// add a class definition for the app application
		_logger.debug("Creating virtual class definition {}", tmpClassName);
		// Virtual and ignore are both true here, so the class is marked virtual and ignores the
		// namespace ClassDefinition.getNamespace computes for it; Ext.app.Application is passed as
		// the base class.
		processDefineObject(appConfig, appClassName, symbols, appName, true, true,"Ext.app.Application");


		// The Ext.event.Dispatcher dependency is added only when framework.isV5 is absent and
		// framework.name is "touch"; that Reference carries no AST node.
		if (!config.has("framework.isV5") && config.has("framework.name")) {
			String name = config.get("framework.name").toString();
			if ("touch".equals(name)) {
				symbols.addReference(new Reference("Ext.event.Dispatcher", ReferenceType.ApplicationAutoDependency, symbols.getSourceFile()));
			}	
		}

		// did they specify an autoCreateViewport==true?
		if (configs.containsKey("autoCreateViewport")) {
			BaseNode node = configs.get("autoCreateViewport");

			// Only a string value or a boolean keyword is read, so both "true" and true count; any
			// other value keeps "false" and no viewport is required. Example: name "MyApp" with
			// autoCreateViewport true requires "MyApp.view.Viewport".
			String value = "false";
			if (node instanceof StringLiteral) {
				value = ((StringLiteral) node).getValue();

			} else if (node instanceof KeywordLiteral) {
				KeywordLiteral lit = (KeywordLiteral) node;
				if (lit.isBooleanLiteral()) {
					value = lit.getValue();
				}
			}

			if ("true".equals(value)) {
				// auto viewport creation requires a Viewport instance which is normally located in the "view"
				// sub-package of the application namespace - so we must add that here manually
				String requirement = StringUtil.formatString("%s.view.Viewport", appName);
				_logger.debug("adding implicit requires for {}", requirement);
				symbols.addReference(new Reference(requirement, ReferenceType.ApplicationAutoDependency, symbols.getSourceFile()));
			}
		}
	}
	
	protected void processSetLoaderPath(FunctionCall node, SourceFileSymbols symbols) {
		List<BaseNode> args = node.getArguments();
		if (args.size()==1) {
			// A single argument that is not an object literal is skipped.
			if (!(args.get(0) instanceof ObjectLiteral)) return;
			for(ObjectProperty prop : ((ObjectLiteral) args.get(0)).getElements()) {
				if (prop.getLeft() instanceof StringLiteral) {
					StringLiteral name = (StringLiteral) prop.getLeft();
					
					BaseNode config = prop.getRight();
					if (config instanceof StringLiteral || config instanceof ArrayLiteral) {
					}
				} else if (prop.getLeft() instanceof Name) {
					String name = AstUtil.resolveName(prop.getLeft());
					BaseNode config = prop.getRight();
					if (config instanceof StringLiteral || config instanceof ArrayLiteral) {
					}
				}
			}
		} else if (args.get(0) instanceof StringLiteral && args.get(1) instanceof StringLiteral) {
		}
	}


	/**
	 * The call must have at least one argument. A string yields one ExtRequire reference; an array
	 * yields one per string element and skips any other element.
	 */
	protected void processExtRequire(FunctionCall node, SourceFileSymbols symbols) {
		List<BaseNode> args = node.getArguments();
		BaseNode arg = args.get(0);

		// A second argument, such as a callback, flags every reference to skip the simple rewrite;
		// setReferenceNode ties each reference to the whole call node.
		boolean skipSimpleRewrite = args.size()>1;
		
		if (arg instanceof StringLiteral) {
			symbols.addReference(new Reference(AstUtil.resolveName(arg), ReferenceType.ExtRequire, symbols.getSourceFile(), arg)).setSkipSimpleRewrite(skipSimpleRewrite).setReferenceNode(node);

		} else if (arg instanceof ArrayLiteral) {
			for(BaseNode req : ((ArrayLiteral) arg).getElements()) {
				if (req instanceof StringLiteral) {
					symbols.addReference(new Reference(AstUtil.resolveName(req), ReferenceType.ExtRequire, symbols.getSourceFile(), req)).setSkipSimpleRewrite(skipSimpleRewrite).setReferenceNode(node);
				}
			}
		}
		
		if (args.size()>1) {
		}
	}

	@Override
	protected boolean processDefineObject(ObjectLiteral obj, StringLiteral className, SourceFileSymbols symbols) {
		return processDefineObject(obj, className, symbols, null, false, false,null);
	}

	/**
	 * Always returns true. The application name and virtual flag are set after the definition is
	 * passed to addClassDefinition.
	 */
	protected boolean processDefineObject(ObjectLiteral obj, StringLiteral className, SourceFileSymbols symbols, String appName, boolean virtual, boolean ignore,String baseCls) {
		getCurrentFile();

		String cname = AstUtil.resolveName(className);
	
		ClassDefinition def = new ClassDefinition(cname,obj, symbols,baseCls);
		
		if (ignore) {
			def.ignoreNamespace(ClassDefinition.getNamespace(cname));
		}

		symbols.addClassDefinition(def);

		if (!StringUtil.isNullOrEmpty(appName)) {
			_logger.debug("detected application name : {}", appName);
			def.setDetectedApplicationName(appName);
		}

		def.setVirtual(virtual);

		return true;
	}

	@Override
	public void onLineComment(LineComment node) {
		// Each line comment goes through all six checks; the regex checks need the trimmed comment
		// to match a directive in full, while the @tail check is a plain substring test.
		SourceFileSymbols symbols = getContext();				// get the currently active SourceFileSymbols instance
		checkFileTags(node, symbols);
		checkFileRequire(node, symbols);
		checkFileDefine(node, symbols);
		checkFileUses(node, symbols);
		checkFileOverride(node, symbols);
		checkTailTag(node, symbols);
	}

	private void checkFileRequire(Comment node, SourceFileSymbols symbols) {
		SourceFile file = getCurrentFile();

		for(String path : match(node.getValue(), "require")) {
			boolean fileRef = path.endsWith(".js");
			boolean tagRef = path.startsWith("@");

			ReferenceType refType = ReferenceType.DirectiveRequire;
			if (fileRef) refType = ReferenceType.DirectiveFileRequire;
			else if (tagRef) refType = ReferenceType.DirectiveTagRequire;

			Reference ref = new Reference(path, refType, file, node);
			if (fileRef) ref.setIsFileReference(true);
			symbols.addReference(ref);

			// pre-emptively load the symbols of the referenced file
			if (fileRef){
				// A relative file path is resolved against the current file's directory, and the
				// target's symbols are loaded right away; an unknown path or the file itself is
				// skipped.
				SourceFile sf = symbols.getSourceFile();
				String dir = sf.getDirectory();
				String filePath = path;
				if (!PathUtil.isAbsolute(filePath)) filePath = PathUtil.getAbsolutePath(dir, path);

				SourceFile target = sf.getScope().getSourceFile(filePath);
				if (target != null && target != sf) {
					target.getSymbols();
				}
			}
		}
	}

	private void checkFileDefine(Comment node, SourceFileSymbols symbols) {
		for(String define : match(node.getValue(), "define")) {
			symbols.addExplicitDefine(define);
		}
	}

	private void checkFileUses(Comment node, SourceFileSymbols symbols) {
		SourceFile file = getCurrentFile();

		// Same classification as checkFileRequire, with the Uses reference types, but no
		// referenced file is loaded.
		for(String path : match(node.getValue(), "uses")) {
			boolean fileRef = path.endsWith(".js");
			boolean tagRef = path.startsWith("@");

			ReferenceType refType = ReferenceType.DirectiveUses;
			if (fileRef) refType = ReferenceType.DirectiveFileUses;
			else if (tagRef) refType = ReferenceType.DirectiveTagUses;

			Reference ref = new Reference(path, refType, file, node);
			if (path.endsWith(".js")) ref.setIsFileReference(true);

			symbols.addReference(ref);
		}		
	}


	private void checkFileOverride(Comment node, SourceFileSymbols symbols) {
		for(String tag : match(node.getValue(), "override")) {
			symbols.setOverrideTarget(tag);
		}		
	}


	private void checkFileTags(Comment node, SourceFileSymbols symbols) {
		for(String tag : match(node.getValue(), "tag")) {
			symbols.addTag(tag);
		}
	}

	private void checkTailTag(Comment node, SourceFileSymbols symbols) {
		// A null delimiter selects the pattern without a capture group, so a bare "//@tail" adds
		// the whole trimmed comment text "//@tail" as a tag.
		for(String tag : match(node.getValue(), "tail", null)) {
			symbols.addTag(tag);
		}

		String tag = "@tail";
		String value = node.getValue();
		// A substring search on the untrimmed value: any line comment containing "@tail" anywhere
		// marks a tail file, even when the regex above did not match.
		int position = value.indexOf(tag);
		if (position >= 0) {
			symbols.setTailFile(true);
		}
	}


	public static List<String> match(String comment, String tag) {
		return match(comment, tag, ",");
	}

	/**
	 * With a delimiter the pattern captures everything after the tag and at least one whitespace
	 * character; without one it matches only the tag with optional whitespace. The marker may be
	 * any character in the class [@|#].
	 */
	public static List<String> match(String comment, String tag, String delim) {
		Pattern regex = RegexUtil.getInstance().get(StringUtil.isNullOrEmpty(delim)
				? "^//\\s*?[@|#]" + tag + "\\s*?"
						: "^//\\s*?[@|#]" + tag + "\\s+(.*?)");

		return match(comment, regex, delim);
	}

	public static List<String> match(String comment, Pattern pat) {
		return match(comment, pat, ",");
	}

	public static List<String> match(String comment, Pattern pat, String delim) {
		// Example: "//@require a, b " trims to "//@require a, b", group 1 is "a, b", and the
		// result is ["a", "b"]. "//@require" alone fails the \s+ part and returns an empty list.
		String input = comment.trim();
		List<String> extracted = new ArrayList<String>();

		Matcher m = pat.matcher(input);
		boolean matched = m.matches();
		if (matched){
			if (!StringUtil.isNullOrEmpty(delim) && m.groupCount()==1) {
				String group1 = m.group(1);
				String[] elements = group1.split(delim);
				for(String el : elements) {
					extracted.add(el.trim());
				}
			} else {
				extracted.add(m.group(0).trim());
			}
		}

		return extracted;
	}


	@Override
	public void visit(BaseNode node) {
		// Null children are skipped; any other node gets the current SourceFile before super.visit
		// runs.
		if(node != null){
			SourceFile sf = getCurrentFile();
			node.setSourceFile(sf);
			super.visit(node);	
		}
	}
}
