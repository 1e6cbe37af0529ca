/*
 * Formats a message with StringUtil.formatString, prints it to standard output, and returns it.
 */
package com.sencha.util;

public final class ConsoleUtil {
	
	public static String echo(String fmt, Object... args) {
		String out = StringUtil.formatString(fmt, args);
		System.out.println(out);
		return out;
	}
}
