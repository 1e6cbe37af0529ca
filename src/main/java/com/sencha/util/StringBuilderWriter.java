/*
 * A Writer that appends all output to a StringBuilder, supplied or newly made, so text written
 * through Writer APIs can be read back with toString. close and flush do nothing, so the writer
 * stays usable after close.
 */
package com.sencha.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Useful class for building up strings.
 */
public class StringBuilderWriter extends Writer {
	public StringBuilderWriter (StringBuilder sb) {
		_builder = sb;
	}
	
	public StringBuilderWriter () {
		this(new StringBuilder());
	}

	@Override
	public void close () throws IOException {
	}

	@Override
	public void flush () throws IOException {
	}

	public void write (char[] cbuf, int off, int len) throws IOException {
		_builder.append(cbuf, off, len);
	}
	
	public String toString () {
		return _builder.toString();
	}
	
	/**
	 * Clears the text but keeps the same builder, so references from getBuilder stay valid.
	 */
	public StringBuilderWriter resetBuilder () {
		_builder.setLength(0);
		return this;
	}
	
	public StringBuilder getBuilder () {
		return _builder;
	}
	
	public StringBuilderWriter append(String str) {
        _builder.append(str);
        return this;
    }

	public StringBuilderWriter append(byte [] data) {
		// Decodes the bytes with the platform default charset and appends the resulting text.
		_builder.append(new String(data));
		return this;
	}
	
	private StringBuilder _builder;
}
