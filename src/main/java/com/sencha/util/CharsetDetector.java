package com.sencha.util;

import com.sencha.logging.SenchaLogManager;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/** Detects file encoding based on tag contents, using UTF-8 as a default. */
public class CharsetDetector {

	/** Default charset is UTF-8 since it covers most cases and is a close superset anyway. */
	public static final Charset DefaultCharset = Charset.forName("UTF-8");
	
	/** Converts byte-array to string by defaulting to UTF-8 or detecting
	 a //@charset directive in the result. */
	public static String decodeBytes(byte[] data) { return decodeBytes(data, 0, data.length); }
	
	/** Converts byte-array to string by defaulting to UTF-8 or detecting
 	 a //@charset directive in the result. */
	public static String decodeBytes(byte[] data, int offset, int length) {
		// open as UTF-8 first--it covers most scenarios
		String defaultEncoded;
		// The bytes are first decoded as UTF-8 only so a charset directive can be searched for in
		// the text.
		try { defaultEncoded = new String(data, offset, length, DefaultCharset); }
		catch(Exception e) { 
			_logger.warn("Error loading byte array as {} : {}", DefaultCharset.name(), e.getMessage());
			// If UTF-8 decoding fails, ASCII is used as a fallback for the directive search.
			defaultEncoded = new String(data, offset, length, Charset.forName("ASCII"));
		}
		
		// if the source specifies another charset, use that instead
		Charset charset = detectCharsetFromTag(defaultEncoded);
		// When a directive names an available charset, the original bytes are decoded again with
		// that charset.
		if (charset != null)
			return new String(data, offset, length, charset);
		else
			return defaultEncoded;
	}

	/** Detects the charset in the tag of the incoming source.
	 If not found, returns null. */
	public static Charset detectCharsetFromTag(String defaultEncoded) {
		// text has been loaded as default charset encoded format.
		// check to see if it contains a //@charset "blah"; directive
		String charsetName;
		// Only the first directive in the text counts.
		Matcher m = _directivePattern.matcher(defaultEncoded);
		if (m.find()) {
			charsetName = m.group(1);
			// the match may include a trailing comment terminator
			if (charsetName.endsWith("-->")) charsetName = charsetName.replace("-->", "");
			if (_logger.isDebugEnabled()) _logger.debug("Detected charset directive for charset : {}", charsetName);
			// The name must match an available-charset key exactly. Unknown names are logged and
			// null is returned.
			if (Charset.availableCharsets().containsKey(charsetName)) {
				if (_logger.isDebugEnabled()) _logger.debug("Detected charset {}", charsetName);
				return Charset.forName(charsetName);
			} else _logger.warn("Specified charset was not in available charsets : {}", charsetName);
		}
		
		// no match
		return null;
	}
	
	// pattern to match a charset directive
	private static final Pattern _directivePattern = RegexUtil.getInstance().get("//@charset\\s+?([^\\s]+)");
	
	private static final Logger _logger = SenchaLogManager.getLogger();
}
