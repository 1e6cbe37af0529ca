package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.util.functional.Func;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

/**
 * Static utility class for working with strings of text.
 */
public final class StringUtil
{
	/**
	 * Inserts a dash before the first capital of a run and before the last capital of a run when a
	 * lowercase letter follows it, then lowercases everything. For example, "parseXMLFile" becomes
	 * "parse-xml-file". The first character never gets a dash.
	 */
	public static String dashify(final String camelCase)
	{
		StringBuilder buffer = new StringBuilder();
		int previousUppers = 0;
		int n = camelCase.length();
		for (int i = 0; i < n; i++)
		{
			char c = camelCase.charAt(i);
			boolean nextIsLower = (i + 1 < n && Character.isLowerCase(camelCase
					.charAt(i + 1)));
			if (i > 0)
			{
				if (Character.isUpperCase(c))
				{
					if (previousUppers == 0 || nextIsLower)
					{
						buffer.append('-');
					}
					previousUppers += 1;
				}
				else
				{
					previousUppers = 0;
				}
			}
			buffer.append(c);
		}
		return buffer.toString().toLowerCase();
	}

	/**
	 * Returns the first non-empty string in the specified array, or the empty
	 * string ("") if no such string can be found.
	 * @see StringUtil#notNullOrEmpty(String...)
	 */
	public static String defaultString(final String... strings)
	{
		String ret = StringUtil.notNullOrEmpty(strings);
		return ret == null ? "" : ret;
	}

	/**
	 * Formats the given string (<code>format</code>) according to the given
	 * <code>arguments</code> using {@link java.lang.String#format(String, Object[])}.
	 */
	public static final String formatString(final String format,
			final Object... arguments)
	{
		return String.format(format, arguments);
	}

	public static String formatTemplate(String format, Object... args)
	{
		return java.text.MessageFormat.format(format, args);
	}

	/**
	 * Returns the number of characters common to both strings.
	 * @param str1 The first string.
	 * @param str2 The second string.
	 * @return The number of matching characters.
	 */
	public static int getMatchLength(final String str1, final String str2)
	{
		// Counts only the leading characters that match at the same positions. For example, "abcx"
		// and "abdx" give 2.
		int n = Math.min(str1.length(), str2.length());
		for (int i = 0; i < n; i++)
		{
			if (str1.charAt(i) != str2.charAt(i))
			{
				return i;
			}
		}
		return n;
	}

	public static InputStream getStream(String data)
	{
		// Uses the platform default charset, whereas getInputStream always encodes as UTF-8.
		return new ByteArrayInputStream(data.getBytes());
	}

	public static String join(Object[] parts, String sep)
	{
		// A null or empty array gives "". Null elements are appended as "null".
		if (parts == null || parts.length == 0) return "";
		StringBuilder sb = new StringBuilder();
		sb.append(parts[0]);
		for (int i = 1; i < parts.length; i++)
		{
			sb.append(sep);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static String join(Object[] parts)
	{
		return join(parts, ",");
	}

	public static String join(Collection parts, String sep)
	{
		return join(parts.toArray(new Object[parts.size()]), sep);
	}

	public static String join(Collection parts)
	{
		return join(parts, ",");
	}

	public static String escapeForLogging(String str)
	{
		// Doubles each apostrophe and wraps each run of braces, with the apostrophes next to it,
		// in single quotes, which is how MessageFormat, used by formatTemplate, reads literal
		// apostrophes and braces.
		Pattern pat = RegexUtil.getInstance().get("[\\{\\}']+");
		Matcher m = pat.matcher(str);
		return m.replaceAll(r -> r.group().matches("'+") ? r.group().replace("'", "''")
				: "'" + r.group().replace("'", "''") + "'");
	}

	/**
	 * Returns the first non-empty string from the specified array, or
	 * <code>null</code> if no such String exists.
	 *
	 * @param strings The strings to test in order of preference.
	 *
	 * @return The first string in the list that is neither <code>null</code> or
	 * empty.
	 *
	 * @see StringUtil#isNullOrEmpty(String)
	 */
	public static String notNullOrEmpty(final String... strings)
	{
		for (String s : strings)
		{
			if (!isNullOrEmpty(s))
			{
				return s;
			}
		}
		return null;
	}

	/**
	 * Determines whether a String is empty or <code>null</code>.
	 *
	 * @param s The String to test.
	 *
	 * @return <code>true</code> if s is empty or <code>null</code>,
	 * <code>false</code> otherwise.
	 */
	public static boolean isNullOrEmpty(final String s)
	{
		return (s == null || s.isEmpty());
	}

	/**
	 * Counts the number of strings in the specified array that are empty or
	 * <code>null</code>.
	 *
	 * @param strings The strings to test.
	 *
	 * @return The number of strings that are empty or <code>null</code>.
	 */
	public static int countNullOrEmpty(final String... strings)
	{
		int count = 0;
		for (String s : strings)
		{
			if (isNullOrEmpty(s))
			{
				count++;
			}
		}
		return count;
	}

	public static byte[] fromBase64(String text)
	{
		return javax.xml.bind.DatatypeConverter.parseBase64Binary(text);
	}

	public static String toBase64(byte[] bytes)
	{
		return javax.xml.bind.DatatypeConverter.printBase64Binary(bytes);
	}

	public static String repeat(int count, char ch)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			buf.append(ch);
		}
		return buf.toString();
	}

	public static String repeat(int count)
	{
		return repeat(count, ' ');
	}

	public static String[] split(String input, String separator)
	{
		// Empty parts between separators and a leading separator produce "" entries, but a
		// trailing separator adds none. For example, ",a,,b," gives ["", "a", "", "b"].
		if (StringUtil.isNullOrEmpty(input)) return new String[0];
		List<Pair<Integer, Integer>> parts = new ArrayList<>();
		int start = 0;
		int end = start;
		while (end < input.length())
		{
			end = input.indexOf(separator, start);
			if (end != -1)
			{
				parts.add(new Pair(start, end));
				start = end + separator.length();
				end = start;
				continue;
			}
			else
			{
				if (start < input.length())
				{
					parts.add(new Pair(start, -1));
				}
				break;
			}
		}
		String[] substrings = new String[parts.size()];
		for (int x = 0; x < substrings.length; x++)
		{
			Pair<Integer, Integer> pair = parts.get(x);
			start = pair.getLeft();
			end = pair.getRight();
			if (end == -1)
				substrings[x] = input.substring(start);
			else
				substrings[x] = input.substring(start, end);
		}
		return substrings;
	}

	public static String[] split(String input)
	{
		return split(input, ",");
	}

	/**
	 * Performs a string replacement from left to right.
	 */
	public static String replace(String input, String match,
			String replacement)
	{
		if (isNullOrEmpty(input)) return input;
		return input.replace(match, replacement);
	}

	/**
	 * Replaces all occurrences of the given pattern <code>pat</code> found in a
	 * given string <code>input</code> with a given replacement.
	 */
	public static String replaceAll(String input, String pat,
			String replacement)
	{
		Pattern p = RegexUtil.getInstance().get(pat);
		Matcher m = p.matcher(input);
		return m.replaceAll(replacement);
	}

	public static String replaceAll(String input, Pattern regex,
			Func<String, String> fn)
	{
		StringBuffer ret = new StringBuffer();
		Matcher match = regex.matcher(input);
		while (match.find())
		{
			// The pattern must have at least one capturing group; only group 1 is passed to fn.
			String s = fn.map(match.group(1));
			// Quoting keeps any '$' or '\' in the mapped text literal instead of being read as
			// group references.
			s = Matcher.quoteReplacement(s);
			match.appendReplacement(ret, s);
		}
		match.appendTail(ret);
		return ret.toString();
	}

	/**
	 * Replaces the first occurrence of the given pattern <code>pat</code> found
	 * in a given string <code>input</code> with a given replacement.
	 */
	public static String replaceFirst(String input, String pat,
			String replacement)
	{
		Pattern p = RegexUtil.getInstance().get(pat);
		Matcher m = p.matcher(input);
		return m.replaceFirst(replacement);
	}

	/**
	 * Tells whether or not this string matches the given regular expression.
	 */
	public static boolean matches(String input, String pat)
	{
		Pattern p = RegexUtil.getInstance().get(pat);
		Matcher m = p.matcher(input);
		return m.matches();
	}

	/**
	 * Returns the number of characters at the beginning of two strings that
	 * match.
	 */
	public static int getCommonPrefixLength(String str1, String str2)
	{
		int len = Math.min(str1.length(), str2.length());
		for (int i = 0; i < len; i++)
		{
			if (str1.charAt(i) != str2.charAt(i))
			{
				return i;
			}
		}
		return len;
	}

	public static String normalizeLineEndings(String input)
	{
		// "\r\r\n" must be replaced first, or it would leave a stray "\r". A lone "\r" is left as
		// is.
		return input.replace("\r\r\n", "\n").replace("\r\n", "\n");
	}

	public static String stripSingleLineComments(String input)
	{
		if (StringUtil.isNullOrEmpty(input)) return input;
		Pattern p = RegexUtil.getInstance().get("(^|\\s+?)//.*?$",
				Pattern.MULTILINE);
		Matcher m = p.matcher(input);
		boolean match = m.find();
		if (match) return m.replaceAll("");
		return input;
	}

	public static String stripCommentBlocks(String input)
	{
		if (StringUtil.isNullOrEmpty(input)) return input;
		Pattern p = RegexUtil.getInstance().get("/\\*.*?\\*/", Pattern.DOTALL);
		Matcher m = p.matcher(input);
		boolean match = m.find();
		if (match) return m.replaceAll("");
		return input;
	}

	public static String stripCommentsFromJson(String json)
	{
		String output = json;
		output = StringUtil.stripSingleLineComments(output);
		output = StringUtil.stripCommentBlocks(output);
		return output;
	}

	public static String convertToHex(byte[] data)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++)
		{
			// Masking is needed because >>> on a negative byte first widens it with sign bits.
			// Each byte gives two lowercase digits, high nibble first, so 0xAB becomes "ab".
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do
			{
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			}
			while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String fromBytes(byte[] bytes, String charset)
	{
		// A null charset means UTF-8. An unknown charset name raises ExArg.
		String cs = (charset == null ? "UTF-8" : charset);
		try
		{
			return new String(bytes, cs);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new ExArg(ex, "Charset {0} is not supported", cs);
		}
	}

	public static String fromBytes(byte[] bytes)
	{
		return fromBytes(bytes, null);
	}

	public static byte[] getBytes(String str, String charset)
	{
		String cs = (charset == null ? "UTF-8" : charset);
		try
		{
			return str.getBytes(cs);
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new ExArg(ex, "Charset {0} is not supported", cs);
		}
	}

	public static byte[] getBytes(String content)
	{
		return getBytes(content, null);
	}

	public static Map<String, Object> getOptionsFromString(String opts)
	{
		Map<String, Object> options = new HashMap<>();
		if (StringUtil.isNullOrEmpty(opts)) return options;
		for (String kvp : opts.split(","))
		{
			if (StringUtil.isNullOrEmpty(kvp)) continue;
			// Splits at the first colon only, so "a:1,b:x:y" gives a=1 and b=x:y. Entries without
			// a colon are ignored, and a later duplicate key overwrites an earlier one.
			int sep = kvp.indexOf(":");
			if (sep > -1)
			{
				String name = kvp.substring(0, sep);
				String value = kvp.substring(sep + 1, kvp.length());
				options.put(name, value);
			}
		}
		return options;
	}

	private static final Pattern _falseRe = Pattern.compile(
			"^(0|off|false|no)$", Pattern.CASE_INSENSITIVE);
	private static final Pattern _trueRe = Pattern.compile(
			"^(1|on|true|yes)$", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns <code>true</code> if the specified string is one of the
	 * canonical strings that mean <code>false</code>.
	 *
	 * The following strings qualify as <code>false</code>:
	 *
	 * <pre>
	 * 0, off, false, no
	 * </pre>
	 *
	 * These are case-insensitive.
	 */
	public static boolean isFalse(String s)
	{
		// Null, and any string matching neither pattern, makes both isFalse and isTrue return
		// false.
		return (s != null && _falseRe.matcher(s).matches());
	}

	/**
	 * Returns <code>true</code> if the specified string is one of the
	 * canonical strings that mean <code>true</code>.
	 *
	 * The following strings qualify as <code>true</code>:
	 *
	 * <pre>
	 * 1, on, true, yes
	 * </pre>
	 *
	 * These are case-insensitive.
	 */
	public static boolean isTrue(String s)
	{
		return (s != null && _trueRe.matcher(s).matches());
	}

	/**
	 * Generates a SHA-1 hash code for the given string.
	 */
	public static String createChecksum(String content)
	{
		return createChecksum(content, CharsetDetector.DefaultCharset);
	}

	public static String createChecksum(String content, Charset charset)
	{
		try
		{
			// Produces 40 hex characters, since SHA-1 gives 20 bytes.
			return createChecksum(content.getBytes(charset));
		}
		catch (Exception ex)
		{
			throw new BasicException(ex, "failed calculating SHA-1 hash").raise();
		}
	}

	public static String createChecksum(byte[] data)
	{
		return createChecksum(data, "SHA-1");
	}

	/**
	 * Creates a string containing a hex representation of the binary hash
	 * value for the specified constant. Supported hashing types are specified
	 * by MessageDigest, such as SHA-1, MD5, etc.
	 *
	 * @param data     The binary data.
	 * @param hashType Any algorithm supported by {@link MessageDigest}.
	 *
	 * @return The hexdecimal value of the resulting hash.
	 */
	public static String createChecksum(byte[] data, String hashType)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(hashType);
			md.update(data, 0, data.length);
			byte[] hash = md.digest();
			return convertToHex(hash);
		}
		catch (Exception ex)
		{
			// An algorithm name unknown to MessageDigest ends up here.
			throw new BasicException(ex, "failed calculating {0} hash", hashType).raise();
		}
	}

	public static String removeDuplicateLineEndings(String input)
	{
		// do this first so we don't need to deal with multiple cases of line
		// endings
		input = StringUtil.normalizeLineEndings(input);
		StringReader reader = new StringReader(input);
		BufferedReader buff = new BufferedReader(reader);
		// Each run of whitespace-only lines becomes one empty line, and the result is joined with
		// NewLine. For example, "a\n\n\nb\n" gives "a", "", "b", "" and so "a\n\nb\n".
		List<String> lines = new ArrayList<>();
		try
		{
			boolean blank = false;
			String line;
			Pattern p = Pattern.compile("^\\s*$");
			while ((line = buff.readLine()) != null)
			{
				Matcher m = p.matcher(line);
				if (m.find())
				{
					blank = true;
					continue;
				}
				if (blank)
				{
					blank = false;
					lines.add("");
				}
				lines.add(line);
			}
			if (blank)
			{
				lines.add("");
			}
			// readLine drops the final line break, so it is restored here.
			if (input.endsWith("\n"))
			{
				lines.add("");
			}
			return StringUtil.join(lines, NewLine);
		}
		catch (Exception ex)
		{
			throw BasicException.raise(ex);
		}
	}

	public static class Slice implements CharSequence
	{
		public Slice(CharSequence str, int offset, int len)
		{
			this._string = str;
			int strlen = str.length();
			// The offset is clamped into the range 0 to length-1 (0 if empty), and the length to
			// what remains. For example, ("hello", 10, 3) gives offset 4 and length 1, which is
			// "o".
			this._offset = boundIndex(offset, strlen);
			this._length = boundLength(len, this._offset, strlen);
		}

		public Slice(CharSequence str)
		{
			this(str, 0, str.length());
		}

		public CharSequence get()
		{
			return this._string;
		}

		public int getOffset()
		{
			return this._offset;
		}

		/**
		 * Unlike the constructor, these setters take values as given, so callers must keep offset
		 * plus length within the string.
		 */
		public void setOffset(int offset)
		{
			this._offset = offset;
		}

		public void setLength(int len)
		{
			this._length = len;
		}

		@Override
		public int length()
		{
			return this._length;
		}

		@Override
		public char charAt(int index)
		{
			return this._string.charAt(this._offset + index);
		}

		@Override
		public CharSequence subSequence(int start, int end)
		{
			// Bounds are relative to this slice, and the result shares the same underlying text.
			// For example, "ell" taken from "hello" with subSequence(1, 5) gives "ll".
			int begin = boundIndex(start, this._length);
			int len = boundLength(end - start, begin, this._length);
			return new StringUtil.Slice(this._string, this._offset + begin, len);
		}

		@Override
		public String toString()
		{
			return new StringBuilder(this).toString();
		}

		private static int boundIndex(int index, int length)
		{
			if (index < 0) return 0;
			if (index < length) return index;
			return (length == 0 ? 0 : length - 1);
		}

		private static int boundLength(int n, int start, int length)
		{
			if (n < 0) return 0;
			int rem = length - start;
			if (n < rem) return n;
			return rem;
		}

		private final CharSequence _string;
		private int _offset;
		private int _length;
	}// Slice

	public static Slice slice(CharSequence chars, int offset, int length)
	{
		return new Slice(chars, offset, length);
	}

	public static Slice slice(CharSequence chars)
	{
		return new Slice(chars);
	}

	public static <T> T parseEnum(String val, Class<T> targetType)
	{
		if (val == null) return (T) null;
		// targetType must be an enum type. An exact toString match wins; otherwise exactly one
		// case-insensitive match is required, and none or several give null.
		Object[] enums = targetType.getEnumConstants();
		Object match = null;
		int matches = 0;
		for (Object en : enums)
		{
			String s = en.toString();
			if (s.equals(val))
			{
				return (T) en;
			}
			else if (s.equalsIgnoreCase(val))
			{
				match = en;
				matches++;
			}
		}
		if (matches == 1)
		{
			return (T) match;
		}
		return null;
	}

	public static String capitalize(String name)
	{
		// name must be non-empty.
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	public static class Escaper
	{
		/**
		 * The first character of each argument is the one to escape and the rest is its
		 * replacement, so "<&lt;" maps '<' to "&lt;".
		 */
		public Escaper(String... esc)
		{
			for (int i = 0; i < esc.length; ++i)
			{
				String s = esc[i];
				this._escapes[Character.codePointAt(s, 0)] = s.substring(1);
			}
		}

		public String escape(String str)
		{
			StringBuilder out = new StringBuilder();
			int count = _escapes.length;
			int n = (str == null ? 0 : str.length());
			for (int i = 0; i < n; ++i)
			{
				int cp = Character.codePointAt(str, i);
				i += Character.charCount(cp) - 1;
				// Only code points below 127 can have an escape; all others are copied unchanged.
				// Null input gives "".
				String esc = (cp < count ? _escapes[cp] : null);
				if (esc == null)
				{
					out.appendCodePoint(cp);
				}
				else
				{
					out.append(esc);
				}
			}
			return out.toString();
		}

		private String[] _escapes = new String[127];
	}

	private final static Escaper _baseXmlEscaper =
			new Escaper("<&lt;", "&&amp;", ">&gt;");

	/**
	 * Same as the base escaper plus double quotes. Apostrophes are not escaped by either.
	 */
	private final static Escaper _attrXmlEscaper =
			new Escaper("<&lt;", "&&amp;", ">&gt;", "\"&quot;");

	public static String escapeXml(String s)
	{
		return _baseXmlEscaper.escape(s);
	}

	public static String escapeXmlAttr(String s)
	{
		return _attrXmlEscaper.escape(s);
	}

	public static InputStream getInputStream(String str)
	{
		return new ByteArrayInputStream(getBytes(str));
	}

	public static List<String> split(String str, int width)
	{
		List<String> parts = new ArrayList<>();
		// width must be positive. The last chunk may be shorter: "abcde" with width 2 gives "ab",
		// "cd", "e".
		for (int x = 0; x < str.length(); x += width)
		{
			parts.add(str.substring(x, Math.min(x + width, str.length())));
		}
		return parts;
	}

	public static String removeLineEndings(String input)
	{
		StringBuilder buff = new StringBuilder();
		for (char c : input.toCharArray())
		{
			// Lines are joined with no separator between them.
			if (c != '\n' && c != '\r')
			{
				buff.append(c);
			}
		}
		return buff.toString();
	}

	public static String pluralize(int value, String noun)
	{
		return pluralize(value, noun, noun.concat("s"));
	}

	public static String pluralize(int value, String noun,
			String nounIfPlural)
	{
		// Only exactly 1 takes the singular. Zero and negative values take the plural.
		if (value == 1) return noun;
		return nounIfPlural;
	}

	public static String NewLine = System.getProperty("line.separator");
}
