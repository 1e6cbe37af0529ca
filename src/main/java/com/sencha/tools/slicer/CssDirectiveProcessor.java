/*
 * Copies CSS through to the writer while dropping slicer-only sections. Content lines are buffered
 * unless the parser is inside an x-slicer block or an if block that has a slicer attribute;
 * onComplete writes the buffer in one piece at the end. Directives are read from CSS comment lines
 * through CssDirective.
 */
package com.sencha.tools.slicer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.BaseDirective;
import com.sencha.tools.compiler.sources.BaseDirectiveParser;
import com.sencha.util.StringUtil;

import java.io.Reader;
import java.io.Writer;

import org.slf4j.Logger;

public class CssDirectiveProcessor extends BaseDirectiveParser
{
	private static final Logger _logger = SenchaLogManager.getLogger();
	private StringBuilder _buffer = new StringBuilder();
	/**
	 * Set between the opening and closing directive of a slicer-only block; content lines are
	 * skipped while it is true.
	 */
	private boolean _isSliceBlock = false;

	@Override
	protected void onContentLine(String line)
	{			
		if (!_isSliceBlock)
		{
			_buffer.append(line)
				.append(StringUtil.NewLine);
		}
	}

	@Override
	protected void onBeginDirective(BaseDirective directive, Reader reader, Writer writer)
	{
		String name = directive.getName();

		if("x-slicer".equals(name))
		{
			_isSliceBlock = true;
		}
		else if("if".equals(name) && directive.hasAttribute("slicer"))
		{
			_isSliceBlock = true;
		}
	}

	@Override
	protected void onEndDirective(BaseDirective directive, Reader reader, Writer writer)
	{
		String name = directive.getName();		

		if("x-slicer".equals(name))
		{
			_isSliceBlock = false;
		}
		else if("if".equals(name) && directive.hasAttribute("slicer"))
		{
			_isSliceBlock = false;
		}
	}

	@Override
	protected void onComplete(Reader reader, Writer writer)
	{
		// Nothing reaches the writer until parsing ends; all kept lines go out here.
		flushStringBuilder(_buffer, writer);		
	}

	@Override
	protected BaseDirective parseDirective(String line)
	{
		// The check avoids escaping every line when trace logging is off.
		if(_logger.isTraceEnabled())
		{
			_logger.trace("checking ''{}'' for directives", StringUtil.escapeForLogging(line));
		}

		return CssDirective.parse(line);			
	}
}
