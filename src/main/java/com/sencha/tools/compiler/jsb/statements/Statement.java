/*
 * Base directive node and root of the parse. parse reads lines from a shared reader and buffers
 * the ordinary ones. It hands each recognised opening tag to a node made by factory, and it stops
 * at the line isEnd accepts. Each child has parent set and is parsed through onSubStatement, so
 * subclasses can decide what reaches the parent's buffer. The reader is re-marked after every
 * consumed line so Else and ElseIf can rewind a line for their parent. IncludeDirectiveTags,
 * copied into each new node, keeps the tag lines in the output.
 */
package com.sencha.tools.compiler.jsb.statements;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class Statement {
	private static final Logger _logger = SenchaLogManager.getLogger();
	
	/**
	 * Read as the default only when a Statement or Parser is constructed.
	 */
	public static boolean IncludeDirectiveTags = false;
	public boolean isInverted = false;
	
	public Statement parent = null;
	public String type = null;
	/**
	 * setData replaces this map with the Data's own map, so subclass constructors edit the map
	 * that Parser.parseStatement built.
	 */
	protected Map<String, Object> _properties = new HashMap<String, Object>();
	public static class Data {
		public Map<String, Object> properties;
		public boolean isInverted = false;
		public String type;
		public Parser parser;
	}
	protected Parser _parser;
	protected StringBuilder _buffer = new StringBuilder();
	/**
	 * Writes into _buffer, so pushBuffer appends to the same text that resetBuffer clears and
	 * parse returns.
	 */
	protected Writer _writer = new StringBuilderWriter(_buffer);
	private Data _data;
	
	private boolean _includeDirectiveTags = IncludeDirectiveTags;
	public Statement setIncludeDirectivetags(boolean enable) {
		_includeDirectiveTags = enable;
		return this;
	}
	
	public Statement(Data data) {
		if (data != null) setData(data);
	}
	
	/**
	 * Root form: with no type, isCloseOf never matches, so the root reads to the end of input.
	 */
	public Statement(Parser parser) {
		this.setParser(parser);
		this.setIncludeDirectivetags(parser.getIncludeDirectiveTags());
	}
	
	public Statement setParser(Parser parser) {
		_parser = parser;
		return this;
	}
	
	public Statement setProperties(Map<String, Object> props) {
		_properties = props;
		return this;
	}
	
	public Statement setInverted(boolean inverted) {
		isInverted = inverted;
		return this;
	}
	
	public Statement setData(Data data) {
		type = data.type;
		setInverted(data.isInverted);
		setProperties(data.properties);
		setParser(data.parser);
		_data = data;
		return this;
	}
	
	public Statement setProperty(String name, Object val) {
		_properties.put(name, val);
		return this;
	}
	
	public Data getData() {
		// Built lazily for nodes created without Data, such as the root.
		if (_data == null) {
			Data d = _data = new Data();
			d.parser = _parser;
			d.isInverted = isInverted;
			d.type = type;
			d.properties = _properties;
		}
		return _data;
	}
	
	/**
	 * Returns null both when the property is absent and when it is stored as null.
	 */
	public Object getProperty(String name) {
		if (_properties.containsKey(name)) {
			return _properties.get(name);
		} else {
			return null;
		}
	}
	
	public Statement removeProperty(String name) {
		_properties.remove(name);
		return this;
	}
	
	/**
	 * Default end test is the matching closing tag. Branch subclasses override it.
	 */
	public boolean isEnd(String line, BufferedReader reader) {
		return _parser.isCloseOf(line, this);
	}
	
	public Statement pushBuffer(String data, boolean newLine) {
		try {
			_writer.append(data);
			if (newLine) _writer.append("\n");
		} catch (IOException e) {
			throw new ExBuild(e).raise();
		}
		return this;	
	}
	
	public Statement pushBuffer(String data) {
		return pushBuffer(data, false);
	}
	
	public Statement resetBuffer() {
		_buffer.setLength(0);
		return this;
	}

	public String parse(BufferedReader reader) {
		Data subStatementData;
		Statement subStatement;
		String line = null;
		try {
			// A later reset returns to the start of the most recent unconsumed line, provided
			// fewer than 4096 characters were read since the mark.
			int readAheadLimit = 4096;
			reader.mark(readAheadLimit);
			if (_logger.isTraceEnabled()) {
				_logger.trace("{} : beginning parse loop", type == null ? "root" : type);
			}
			while ((line = reader.readLine()) != null) {
				if (_logger.isTraceEnabled()) {
					_logger.trace(StringUtil.formatString("parsing line : %s", line));
				}
				if (!isEnd(line, reader)) {
					subStatementData = _parser.parseStatement(line);
					if (subStatementData != null) {
						// Tags whose type has no factory return null and fall through to be
						// buffered as ordinary text.
						subStatement = factory(subStatementData);
						if (subStatement != null) {
							subStatement.parent = this;
							if(_includeDirectiveTags) {
								// The tag line goes into the child's buffer, so a dropped branch
								// takes its tag with it.
								subStatement.pushBuffer(line, true);
							}
							onSubStatement(subStatement, reader);
							// If the child rewound the reader, this mark falls before the rewound
							// line, so the next readLine returns it.
							reader.mark(readAheadLimit);
							continue;
						}
					}
					pushBuffer(line, true);
					reader.mark(readAheadLimit);
				} else {
					// The closing line is kept only when directive tags are included. Nothing
					// after it is read.
					if(_includeDirectiveTags) {
						pushBuffer(line, true);
					}
					break;
				}
			}
			if (_logger.isTraceEnabled()) {
				_logger.trace("{} : completed parse loop", type == null ? "root" : type);
			}
		} catch (Exception e) {
			throw new BasicException(e).raise();
		}
		String buffData = _buffer.toString();
		if (_logger.isTraceEnabled()) {
			_logger.debug("buffer for {} was {}", (type == null ? "root" : type), buffData);
		}
		return buffData;
	}
	
	public interface StatementFactory {
		public Statement create(Data data);
	}
	
	public Statement onSubStatement(Statement sub, BufferedReader reader) {
		// Default: the child's output is appended unchanged. If overrides this to choose between
		// branches.
		pushBuffer(sub.parse(reader));
		return this;
	}
	
	/**
	 * Maps directive types to node classes. Lookup uses the exact type text.
	 */
	private static final Map<String, StatementFactory> _factories = new HashMap<String, StatementFactory>();
	static {
		_factories.put("if", new StatementFactory() {
			public Statement create(Data data) {
				return new If(data);
			}
		});
		
		_factories.put("elseif", new StatementFactory() {
			public Statement create(Data data) {
				return new ElseIf(data);
			}
		});
		
		_factories.put("else", new StatementFactory() {
			public Statement create(Data data) {
				return new Else(data);
			}
		});
		
		_factories.put("debug", new StatementFactory() {
			public Statement create(Data data) {
				return new Debug(data);
			}
		});
		
		_factories.put("deprecated", new StatementFactory() {
			public Statement create(Data data) {
				return new Deprecated(data);
			}
		});
		
		_factories.put("uncomment", new StatementFactory() {
			public Statement create(Data data) {
				return new Uncomment(data);
			}
		});
		
		_factories.put("feature", new StatementFactory() {
			public Statement create(Data data) {
				return new Feature(data);
			}
		});
	}
	
	public Statement factory(Data data) {
		if (_factories.containsKey(data.type)) {
			return _factories.get(data.type).create(data).setIncludeDirectivetags(_includeDirectiveTags);
		}
		return null;
	}
}
