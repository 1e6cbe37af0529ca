/*
 * An elseif branch ends at the next elseif or else tag, or at its parent's closing tag. In each
 * case it rewinds the reader so the parent If rereads that line and either starts the next branch
 * or closes.
 */
package com.sencha.tools.compiler.jsb.statements;

import com.sencha.exceptions.BasicException;

import java.io.BufferedReader;

public class ElseIf extends If {
	public ElseIf(Data data) {
		super(data);
	}
	
	@Override
	public boolean isEnd(String line, BufferedReader reader) {
		Data stmt = _parser.parseStatement(line);
		boolean isEnd = false;
		if (stmt != null) {
			if ("elseif".equals(stmt.type) || "else".equals(stmt.type)) {
				isEnd = true;
			}
		} else if (parent.isEnd(line, reader)) {
			isEnd = true;
		}
		
		if (isEnd) {
			try {
				reader.reset();
			} catch (Exception e) {
				throw new BasicException(e).raise();
			}
		}
		return isEnd;
	}
}
