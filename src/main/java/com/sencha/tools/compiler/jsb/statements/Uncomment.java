/*
 * Emits each line up to the closing tag with the first // after leading whitespace removed, so "
 * // x();" becomes "  x();". Overriding parse means nested tags are not interpreted and no
 * property test runs.
 */
package com.sencha.tools.compiler.jsb.statements;

import com.sencha.exceptions.BasicException;

import java.io.BufferedReader;

public class Uncomment extends If {
	public Uncomment(Data data) {
		super(data);
	}
	
	@Override
	public String parse(BufferedReader reader) {
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!isEnd(line, reader))
					pushBuffer(line.replaceAll("^([\\s\\t]*)//", "$1"), true);
				else {
					break;
				}
			}
			
			return _buffer.toString();
		} catch (Exception e) {
			throw new BasicException(e).raise();
		}
	}
}
