package com.sencha.util;

import com.sencha.logging.SenchaConsoleFormatter;
import com.sencha.util.functional.Func;

import java.util.regex.Pattern;

import org.fusesource.jansi.AnsiConsole;

/** Class for providing console ANSI manipulation */
public final class Ansi {
	
	/** Bolds the string. */
	public static String B(Object... obj){
		return SenchaConsoleFormatter.applyStyle(StringUtil.join(obj, ""), "bold");
	}
	/** Bolds and underlines the string. */
	public static String BU(Object... obj){
		return SenchaConsoleFormatter.applyStyle(StringUtil.join(obj, ""), new String[] { "bold", "underline" });
	}
	/** Underlines the string. */
	public static String U(Object... obj){
		return SenchaConsoleFormatter.applyStyle(StringUtil.join(obj, ""), "underline");
	}
	/** Strikes through the string. */
	public static String S(Object... obj){
		return SenchaConsoleFormatter.applyStyle(StringUtil.join(obj, ""), "strikethrough");
	}
	/** Performs a 'faint' effect by making foreground gray. */
	public static String Dim(Object... obj){
		return SenchaConsoleFormatter.applyStyle(StringUtil.join(obj, ""), "gray");
	}
	
	/** Resets the console colors back to default. */
	public static void ResetConsole() { AnsiConsole.out.print(SenchaConsoleFormatter.ansiEscape(0) + SenchaConsoleFormatter.ansiEscape(39) + SenchaConsoleFormatter.ansiEscape(49)); }
	
	
	
	
	
	
	/** Prints a string to the console with a trailing newline. */
	public static void echo(String msg) { AnsiConsole.out.println(msg); }
	
	/** Prints markdown characters as a simple formatting for common markdown. */
	public static void echoMarkdown(String msg) { AnsiConsole.out.println(fromMarkdown(msg)); }
	
	/** Prints a string to the console with NO trailing newline. */
	public static void print(String msg) { AnsiConsole.out.print(msg); }
	
	/** Flushes console output. */
	public static void flush() { AnsiConsole.out.flush(); }
	
	
	
	
	/** Parses out markdown into simple ANSI styles. */
	public static String fromMarkdown(String markdown) {
		StringBuffer ansi = new StringBuffer();
		int len = markdown.length();
		// Each pass handles one line: eol is the next newline at or after i, and when none is left
		// i jumps to len, so the last line is handled once and the loop ends.
		for (int i = 0, eol = -1; i < len; i = (eol < 0) ? len : eol + 1) {
			int heading = 0;
			eol = markdown.indexOf('\n', i);
			// Leading '#' characters are counted as the heading level, and the spaces after them
			// are skipped. For example "## Title" gives heading 2 and line "Title".
			if (markdown.charAt(i) == '#') {
				// i is advanced past the marker here, so the substring below starts at the heading
				// text rather than at the '#'.
				for (heading = 0; i < len && markdown.charAt(i) == '#'; i++, heading++);
				for (; i < len && markdown.charAt(i) == ' '; i++);
			}
			String line = markdown.substring(i, (eol < 0) ? len : eol);
			
			switch(heading) {
				// Only plain lines get inline styling. Bold runs first, so its asterisks are
				// consumed before the later patterns see the line.
				case(0):
					line = StringUtil.replaceAll(line, _boldRe, new Func<String, String>() {
						@Override public String map(String part) { return B(part); }
					});
					line = StringUtil.replaceAll(line, _monoRe, new Func<String, String>() {
						@Override public String map(String part) { return B(part); }
					});
					line = StringUtil.replaceAll(line, _italicRe, new Func<String, String>() {
						@Override public String map(String part) { return U(part); }
					});
					ansi.append(line);
					break;
				case(1):
					line = BU(line);
					ansi.append(line);
					break;
				case(2):
					line = U(line);
					ansi.append(line);
					break;
				// Levels three and deeper all render as bold only.
				default:
					line = B(line);
					ansi.append(line);
					break;
			}
			// A newline is always appended, even after a last line that had none, so the output
			// ends with '\n' whenever the input is non-empty.
			ansi.append('\n');
		}
		return ansi.toString();
	}

	/**
	 * Any run of asterisks opens and closes a span, so "*x*" and "**x**" both match. The text
	 * inside cannot contain an asterisk.
	 */
	private static final Pattern _boldRe = Pattern.compile("[\\*]+([^\\*]+)[\\*]+");
	private static final Pattern _italicRe = Pattern.compile("_+([^_]+)_+");
	private static final Pattern _monoRe = Pattern.compile("`([^`]+)`");
	
}
