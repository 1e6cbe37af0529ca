/*
 * Compiles regular expressions once and reuses them through one shared instance, and turns glob
 * and wildcard text into regex text. get caches Patterns by text and flags, fromGlob caches one
 * Pattern per glob on top of get, and the static helpers share these caches through getInstance.
 * Both caching methods are synchronized because the caches are plain HashMaps.
 */
package com.sencha.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    public Pattern get ( final String pattern ) {
        return get( pattern, 0 );
    }

    /**
     * Looks up by pattern text first, then by flags, so the same text compiled with different
     * flags gets separate entries. An invalid pattern makes Pattern.compile throw before anything
     * is cached.
     */
    public synchronized Pattern get ( final String pattern, final int flags ) {
        Map<Integer,Pattern> map = _localCache.get( pattern );
        if ( map == null ) {
            map = new HashMap<Integer,Pattern>();
            _localCache.put( pattern, map );
        }
        Pattern pat = map.get( flags );
        if ( pat == null ) {
            pat = Pattern.compile( pattern, flags );
            map.put( flags, pat );
        }
        return pat;
    }

    public static RegexUtil getInstance () {
        return _instance;
    }

    public static String extractMatchingChars ( final String string, final Pattern regex ) {
        final StringBuilder ret = new StringBuilder();
        final int length = string.length();
        final StringUtil.Slice slice = StringUtil.slice( string, 0, 1 );
        for ( int i=0; i<length; i++ ) {
            slice.setOffset( i );
            // Each one-character slice must match the whole regex, and the characters that pass
            // are kept in order; for example, a1b2 with [0-9] gives 12.
            if ( regex.matcher( slice ).matches() ) {
                ret.append( slice );
            }
        }
        return ret.toString();
    }

    public static String extractMatchingChars ( final String string, final String regex ) {
        return extractMatchingChars( string, getInstance().get( regex ) );
    }

    public synchronized Pattern fromGlob ( final String glob ) {
        Pattern regex = _globCache.get( glob );
        if ( regex == null ) {
            final String text = globToRegexText( glob );
            regex = get( text );
            _globCache.put( glob, regex );
        }
        return regex;
    }

    public static String globToRegexText ( String glob ) {
        StringBuilder pattern = new StringBuilder();
        int n = glob.length();
        for (int i = 0; i<n; i++) {
            char c = glob.charAt(i);
            if (c == '?') {
                pattern.append('.');
            } else if (c == '*') {
                if (((i<n-1) ? glob.charAt(i+1) : 0) == '*') {
                    i++;
                    pattern.append(".*");
                } else {
                    pattern.append("[^/]*");
                }
            } else {
                if (!Character.isLetterOrDigit(c))
                    pattern.append('\\');
                pattern.append(c);
            }
        }
        return pattern.toString();
    }

    /**
     * Alternatives split on | are wrapped in parentheses only when there are several, and here *
     * becomes .* and crosses slashes. For example, *.js|*.css gives (.*\.js)|(.*\.css).
     */
    public static String wildcardToRegex ( String wildcard ) {
        String[] parts = wildcard.split( "\\|" );
        StringBuilder pattern = new StringBuilder();
        boolean wrap = parts.length > 1;
        for ( String s : parts ) {
            if ( wrap ) {
                if ( pattern.length() > 0) {
                    pattern.append('|');
                }
                pattern.append('(');
            }
            int n = s.length();
            for ( int i=0; i<n; i++ ) {
                char c = s.charAt(i);
                if ( c == '?' ) {
                    pattern.append('.');
                } else if (c == '*') {
                    pattern.append(".*");
                } else {
                    if ( !Character.isLetterOrDigit(c) ) {
                        pattern.append('\\');
                    }
                    pattern.append(c);
                }
            }
            if ( wrap ) {
                pattern.append(')');
            }
        }
        return pattern.toString();
    }

    public static Matcher match ( final String pattern, final String data ) {
        final Pattern pat = getInstance().get( pattern );
        return pat.matcher( data );
    }

    private static final RegexUtil _instance = new RegexUtil();

    /**
     * No entries are ever removed, so both caches keep every distinct pattern and glob for the
     * life of the shared instance.
     */
    private Map<String,Map<Integer,Pattern>> _localCache = new HashMap<String, Map<Integer, Pattern>>();
    private Map<String,Pattern> _globCache = new HashMap<String,Pattern>();

}
