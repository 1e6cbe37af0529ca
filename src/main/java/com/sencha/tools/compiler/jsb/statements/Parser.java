/*
 * Recognises line-comment directives such as //<if name=value> ... //</if> and holds the parameter
 * map their conditions are tested against. parse wraps the text in a markable line reader and
 * gives it to a root Statement. That Statement calls back into parseStatement to recognise tags,
 * into isCloseOf to find their ends, and into evaluate to test each property. evaluate builds an
 * expression of the form name operator value and runs it through ExpressionUtil, with the
 * parameters as bindings.
 */
package com.sencha.tools.compiler.jsb.statements;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CharsetDetector;
import com.sencha.util.Converter;
import com.sencha.util.ExpressionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import org.slf4j.Logger;

public class Parser {
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	/**
	 * SimpleBindings in evaluate writes through to this map. Names first seen there are stored as
	 * false, and string values converted there replace the originals.
	 */
	private Map<String, Object> _params = new HashMap<String, Object>();
	
	private boolean _includeDirectiveTags = Statement.IncludeDirectiveTags;
	public Parser setIncludeDirectiveTags(boolean enable) {
		_includeDirectiveTags = enable;
		return this;
	}
	public boolean getIncludeDirectiveTags() {
		return _includeDirectiveTags;
	}
	
	
	public String parse(File f) {
		if (_logger.isTraceEnabled())
			_logger.trace("parsing file");
		
		return parse(FileUtil.readFileData(f));
	}
	
	public String parse(byte[] data) {
		return parse(CharsetDetector.decodeBytes(data));
	}
	
	public String parse(byte[] data, Charset charset) {
		return parse(new String(data, charset));
	}

	public String parse(String data) {
		try {
			if (_logger.isTraceEnabled())
				_logger.trace("beginning jsb statement parse");
			
			// A bare classSystem test passes unless the caller set the parameter otherwise.
			if (!_params.containsKey("classSystem")) {
				_params.put("classSystem", true);
			}
			
			// Statement and the Else and ElseIf branches rely on this reader's mark and reset.
			BufferedReader reader = new LineNumberReader(new StringReader(data));

			Statement stmt = new Statement(this);
			
			try {
				return stmt.parse(reader);
			} finally {
				if (_logger.isTraceEnabled())
					_logger.trace("jsb statement parse complete");
				
				reader.close();
			}
		} catch (Exception e) {
			throw new BasicException(e).raise();
		}
	}
	
	/**
	 * Turns !, != and !== into !==, and = into ===. Other operators, such as <= or ==, are used as
	 * written.
	 */
	private static final Map<String, String> _modifierMap = new HashMap<String, String>();
	static {
		_modifierMap.put("!==", "!==");
		_modifierMap.put("!=", "!==");
		_modifierMap.put("!", "!==");
		_modifierMap.put("=", "===");
	}
	
	public boolean evaluate(String name) {
		return evaluate(name, null);
	}
	
	/**
	 * A null value means true, so a bare property tests name === true. For example, "<=2" splits
	 * into the operator <= and the text 2, becomes the number 2.0, and builds debuglevel <= 2.0.
	 * Text that is not numeric or boolean is wrapped in single quotes.
	 */
	public boolean evaluate(String name, Object value) {
		String modifier = "===";
		Pattern modPat = RegexUtil.getInstance().get("^(!=*|<=|>=|<|>|=+)");
		
		if (value == null) {
			value = true;
		}
		
		if (value instanceof String) {
			String str = (String)value;
			Matcher match = modPat.matcher(str);
			if (match.find()) {
				modifier = match.group(0);
				str = str.substring(modifier.length());
				value = str;
			}
	        
			if ("true".equals(str))
				value = true;
			else if ("false".equals(str))
				value = false;
			else {
				try {
					if (!new Double(str).isNaN()) {
						value = new Double(str);
					}
				} catch (Exception e) {
					value = StringUtil.formatString("'%s'", value);
				}
			}
		}
		
		if (_modifierMap.containsKey(modifier)) {
			modifier = _modifierMap.get(modifier);
		}
		
		Bindings bindings = new SimpleBindings(_params);
		
		// An unset name compares as false, so //<if name> drops its block until name is set.
		if (!bindings.containsKey(name)) {
			bindings.put(name, false);
		}
		
		Object val = bindings.get(name);
		// A string parameter is converted to the compared value's type, so "true" or "3" matches
		// true or 3.0. If the conversion fails, the string is left as it is.
		if (val instanceof String) {
			String valStr = (String)val;
			Object[] output = new Object[1];
			if (value instanceof Boolean) {
				if (Converter.tryConvert(valStr, Boolean.class, output)) {
					if (_logger.isTraceEnabled())
						_logger.trace("Converted string to boolean");
					bindings.put(name, output[0]);
				}
			} else if (value instanceof Number) {
				if (Converter.tryConvert(valStr, Double.class, output)) {
					if (_logger.isTraceEnabled())
						_logger.trace("Converted string to double");
					bindings.put(name, output[0]);
				}
			}
		}
		
		if (_logger.isTraceEnabled()) {
			Object obj = bindings.get(name);
			_logger.trace("value : '{}' : '{}'", value, (value != null) ? value.getClass().getCanonicalName() : null);
			_logger.trace("context : '{}' : '{}'", obj, (obj != null) ? obj.getClass().getCanonicalName() : null);
		}
		String expr = StringUtil.formatString("%s %s %s", name, modifier, value);
		return (boolean)ExpressionUtil.getInstance().eval(expr, bindings);
	}

	public Parser setParams(Map<String, Object> params) {
		_params = (params != null) ? params : new HashMap<String, Object>();
		return this;
	}
	
	public Parser setParam(String name, Object val) {
		_params.put(name, val);
		return this;
	}
	
	public boolean isCloseOf(String line, Statement statement) {
		return isCloseOf(line, statement.getData());
	}
	
	/**
	 * Matches a closing tag for the statement's own type, with ! kept when inverted, such as
	 * //</if> or // </!if anything>. A statement without a type, such as the root, never closes.
	 */
	public boolean isCloseOf(String line, Statement.Data statement) {
		if (statement.type == null) return false;
		line = line.trim();
		
		String type = ((statement.isInverted) ? "!" : "") + statement.type;
		String rx = "^//(?:\\t|\\s)*</" + type + "(\\s+.*)?>$";
		Pattern pat = RegexUtil.getInstance().get(rx);
		return pat.matcher(line).find();
	}

	public boolean isStatement(String line) {
		return parseStatementParts(line) != null;
	}
	
	public Matcher parseStatementParts(String line) {
		// Accepts only a whole trimmed opening tag and captures its contents. A slash inside the
		// tag excludes closing tags.
		Matcher m = RegexUtil.getInstance().get("^//(?:\\t|\\s)*<([^/]+)>$").matcher(line.trim());
		if (m.find()) return m;
		return null;
	}
	
	/**
	 * Callers pass patterns anchored with ^, so removing group(0)'s length from the front drops
	 * exactly the returned text. When nothing matches, it returns null and target is unchanged.
	 */
	private String expect(Pattern p, StringBuilder target) {
		Matcher m = p.matcher(target.toString());
		if (m.find()) {
			String result = target.substring(m.start(), m.end());
			if (m.group(0).length() < target.length()) {
				String tmp = target.substring(m.group(0).length());
				target.setLength(0);
				target.append(tmp);
			} else {
				target.setLength(0);
			}
			return result;
		}
		return null;
	}
	
	private Pattern _front = RegexUtil.getInstance().get("^[^\\w]+", Pattern.CASE_INSENSITIVE);
	private Pattern _nameRx = RegexUtil.getInstance().get("^[\\w\\.\\-_]+", Pattern.CASE_INSENSITIVE);
	private Pattern _equalsSignRx = RegexUtil.getInstance().get("^=");
	private Pattern _valueWrapperRx = RegexUtil.getInstance().get("^('|\")", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Example: a b=2 c='x y' gives a=true, b="2" and c="x y". Between entries, _front skips the
	 * separators. The loop stops when no name follows.
	 */
	public Map<String, Object> parseStatementProperties(String line) {
		Map<String, Object> props = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder().append(line);
		
		while (sb.length() > 0) {
			expect(_front, sb);
			
			String name = expect(_nameRx, sb);
			if (name == null) {
				break;
			}
			
			String equalSign = expect(_equalsSignRx, sb);
			if (equalSign == null) {
				props.put(name, true);
				continue;
			}
			
			String valueWrapper = expect(_valueWrapperRx, sb);
			
			// Unquoted values run to the next whitespace, while quoted values run to the matching
			// quote and may contain spaces.
			String valueCheck = (valueWrapper != null) ? valueWrapper : "\\s";
			
			String value = expect(RegexUtil.getInstance().get("^[^" + valueCheck + "]+"), sb);
			
			if (valueWrapper != null) {
				expect(RegexUtil.getInstance().get(valueWrapper), sb);
			}
			
			props.put(name, value);
		}
		return props;
	}
	
	private Pattern _typeMatchRx = RegexUtil.getInstance().get("^(!)?([\\w]+)", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Returns null for a line that is not an opening tag, or whose tag does not start with a word.
	 * For example, //<!if debug> gives type if, inverted, with debug=true.
	 */
	public Statement.Data parseStatement(String line) {
		line = line.trim();
		Matcher parts = parseStatementParts(line);
		Statement.Data statement = null;
		
		if (parts != null) {
			line = parts.group(1);
			Matcher typeMatch = _typeMatchRx.matcher(line);
			if (!typeMatch.find()) return null;
			statement = new Statement.Data();
			statement.type = typeMatch.group(2);
			statement.isInverted = ("!".equals(typeMatch.group(1)));
			line = line.substring(typeMatch.group(0).length()).trim();
			statement.properties = parseStatementProperties(line);
			statement.parser = this;
		}
		
		return statement;
	}
}
