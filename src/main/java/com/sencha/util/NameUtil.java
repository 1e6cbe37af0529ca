package com.sencha.util;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.functional.Action;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class NameUtil {


	/**
	 * Converts the given string to a namespace which consists of valid JS identifiers separated by dots.
	 * 
	 * Dashes are treated as level separators, and a string containing a dash is capitalized first.
	 * If every level is a valid identifier the dotted namespace is returned, otherwise the levels
	 * are capitalized and joined into a single identifier.
	 * 
	 * @param aString is the string to convert
	 * @return a valid string namespace that can be used in the app
	 */
	public static String stringToNamespace(String aString) {
		// A dashed name is capitalized before splitting, so only its first level changes case.
		if( aString.contains("-") ) {
			aString = StringUtils.capitalize(aString);
		}
		String namespace = aString.replaceAll("\\-", ".");

		String[] namespaceLevels = namespace.split("\\.");
		CollectionUtil.MonadicList<String> tokens = new CollectionUtil.MonadicList<String>(Arrays.asList(namespaceLevels));
		final StringBuilder out = new StringBuilder();
		final boolean[] packageStructure = new boolean[] { true };
		tokens.apply(new Action<String>() {
			@Override
			public void process(String input) {

				// One invalid level switches the result from a dotted namespace to the joined
				// fallback.
				if( !NameUtil.isAValidIdentifier(input) ) {
					packageStructure[0] = false;
				}
				// Each level is capitalized and concatenated, so "my-app" with an invalid level
				// would become "MyApp".
				out.append(StringUtil.capitalize(input));
			}
		});

		if( packageStructure[0] ) {
			return namespace;
		}

		String fallback = out.toString();

		// The fallback is accepted only if the joined name is itself a valid identifier; otherwise
		// an error is thrown.
		if( isAValidIdentifier(fallback) )
			return fallback;

		_logger.error("The specified string cannot be converted into a valid namespace identifier");
		throw new ExState("Invalid namespace : {0}", namespace);
	}

	/**
	 * 
	 * Determines whether the given string is a valid javascript identifer.
	 * 
	 * @param str is the string to test
	 * @return true if it is a valid variable identifer
	 */
	public static boolean isAValidIdentifier(String str) {
		// only identifier characters are ever passed to the evaluator
		if( str == null || str.isEmpty() ) {
			return false;
		}
		// Rejecting non-identifier characters first means only plain identifier text reaches the
		// script evaluator.
		for( int i = 0; i < str.length(); i++ ) {
			if( !Character.isJavaIdentifierPart(str.charAt(i)) ) {
				return false;
			}
		}
		try {
			// Reserved words pass the character check but fail here because the declaration does
			// not evaluate.
			String expr = StringUtil.formatString("var %s = 1;", str);
			ExpressionUtil.getInstance().eval(expr, new HashMap());
			return true;
		} catch( Exception ex ) {
			return false;
		}
	}

	private static final Logger _logger = SenchaLogManager.getLogger();

}
