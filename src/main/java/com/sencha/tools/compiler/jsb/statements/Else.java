/*
 * An else branch ends where its parent ends. On that closing line it rewinds the reader to the
 * mark taken before the line, so the parent's own loop rereads the line and closes.
 */
package com.sencha.tools.compiler.jsb.statements;

import com.sencha.exceptions.BasicException;

import java.io.BufferedReader;

public class Else extends If {
	public Else(Data data) {
		super(data);
	}
	
	@Override
	public boolean isEnd(String line, BufferedReader reader) {
		boolean end = parent.isEnd(line, reader);
		if (end) {
			try {
				reader.reset();
			} catch (Exception e) {
				throw new BasicException(e).raise();
			}
			return true;
		}
		return false;
	}
}
