/*
 * toString is final and returns whatever stringify appends to a fresh builder, which is nothing
 * unless overridden.
 */
package com.sencha.util;

public class Stringifiable
{
	@Override
	public final String toString()
	{
		StringBuilder buf = new StringBuilder();
		this.stringify(buf);
		return buf.toString();
	}

	public StringBuilder stringify(StringBuilder out)
	{
		return out;
	}
}
