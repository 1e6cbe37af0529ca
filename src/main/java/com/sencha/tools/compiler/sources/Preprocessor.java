package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compiler.jsb.statements.Parser;
import com.sencha.tools.compiler.jsb.statements.Statement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.CompilerEnvirons;
import org.slf4j.Logger;

public class Preprocessor {
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	private boolean _enableJsbParser = false;
	private Map<String, Object> _jsbParseContext = new ConcurrentHashMap<String, Object>();
	private Parser _jsbParser = null;
	
	// One AST environment, reused across parses
	private CompilerEnvirons _env = AstUtil.getDefaultEnvirons();
	/**
	 * Starts from the global default in Statement but can be changed per instance afterwards.
	 */
	private boolean _includeDirectiveTags = Statement.IncludeDirectiveTags;

	/**
	 * A new parser is built on each call, but all of them share the same option map, so options
	 * set later affect later parses.
	 */
	private Parser getParser() {
		if (!_enableJsbParser) {
			_logger.trace("_enableJsbParser was false, returning null...");
			return null;
		}

		Parser p = new Parser();
		p.setParams(_jsbParseContext);
		p.setIncludeDirectiveTags(_includeDirectiveTags);
		return p;
	}

	/**
	 * Set an option to be used by the parser. This enables the parser.
	 */
	public void setParseOption(String name, Object value) {
		_logger.debug("setting name {} to value {}", name, value);
		// Setting even one option turns the jsb parser on; there is no way to turn it off again.
		_jsbParseContext.put(name, value);
		_enableJsbParser = true;
	}

	/**
	 * Set a bunch of options to be passed onto the parser. This enables the parser.
	 */
	public void setParseOptions(Map<String, Object> options) {
		_logger.debug("setting parse options");
		// Merges into the existing options; keys not in the map keep their earlier values.
		_jsbParseContext.putAll(options);
		_enableJsbParser = true;
	}
	
	public Map<String, Object> getParseOptions() {
		return _jsbParseContext;
	}
	
	/**
	 * Preprocess JS source, running any "jsb" directives it may contain.
	 * If no parse options were set, the source is returned unchanged.
	 * @param source Script source
	 * @return New script source excluding any "jsb" specific directives.
	 */
	public String preprocessJsSource(String source) {
		Parser p = getParser();
		
		if (p != null) {
			return p.parse(source);
		}
		
		_logger.trace("cache parser was null, skipping jsb statement parse");
		return source;
	}
	
	/**
	 * Parse the AST for a content string
	 * @param source Script source
	 * @return Root node of the AST
	 */
	public RootNode parseJsSource(String source) {
		// Every parse uses the same compiler environment held by this instance.
		return AstUtil.parse(source, _env);
	}

	/**
	 * Parse the AST for a file by supplying the name
	 * @param source Script source
	 * @param filename Name of the file
	 * @return Root node of the AST
	 */
	public RootNode parseJsSource(String source, String filename) {
		return AstUtil.parse(source, filename, _env);
	}
	
	/**
	 * Set whether directive tags should be included as part of the output.
	 */
	public void setIncludeDirectiveTags(boolean include) {
		_includeDirectiveTags = include;
	}

	/**
	 * Check whether directive tags should be included as part of the output.
	 */
	public boolean getIncludeDirectiveTags() {
		return _includeDirectiveTags;
	}
}
