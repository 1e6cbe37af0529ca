package com.sencha.tools.compressors.es6;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out short identifiers in a fixed order (a, b, ... Z, _, $, aa, ab, ...), skipping
 * reserved words and names that must not be shadowed (eval, arguments, undefined, ...). A
 * name's index is its position in that sequence, so indexOf(name) &lt; getIndex() tells whether
 * this generator has already handed the name out.
 */
public class NameGenerator {

    /**
     * The first character comes from 54 letters, "_" and "$", and later ones from those plus 10
     * digits, 64 in all. So there are 54 one-character names and 54 * 64 = 3456 two-character
     * ones.
     */
    private static final String FIRST_CHARS =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_$";
    private static final String CHARS = FIRST_CHARS + "0123456789";

    /** The reserved words of ES3: keywords, literals and future reserved words. */
    public static final Set<String> ES3_RESERVED = new HashSet<String>(Arrays.asList(
        "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
        "do", "else", "enum", "export", "extends", "false", "finally", "for", "function", "if",
        "import", "in", "instanceof", "new", "null", "return", "super", "switch", "this",
        "throw", "true", "try", "typeof", "var", "void", "while", "with",
        "abstract", "boolean", "byte", "char", "double", "final", "float", "goto", "implements",
        "int", "interface", "long", "native", "package", "private", "protected", "public",
        "short", "static", "synchronized", "throws", "transient", "volatile"));

    private static final Set<String> RESERVED = new HashSet<String>(ES3_RESERVED);

    static {
        // newer reserved words, and names with special meaning that a local must not shadow
        RESERVED.addAll(Arrays.asList("await", "let", "yield", "arguments", "eval", "undefined", "NaN", "Infinity"));
    }

    /** Sequence positions (counting reserved words) of the reserved words, ascending. */
    private static final long[] RESERVED_POSITIONS;

    static {
        // Words longer than 8 characters get -1 from rawIndexOf and are left out. nextName still
        // skips them through RESERVED.
        long[] positions = new long[RESERVED.size()];
        int count = 0;
        for (String word : RESERVED) {
            long pos = rawIndexOf(word);
            if (pos >= 0) {
                positions[count++] = pos;
            }
        }
        RESERVED_POSITIONS = Arrays.copyOf(positions, count);
        // Sorted ascending so the counting loop in indexOf can stop at the first position not
        // below raw.
        Arrays.sort(RESERVED_POSITIONS);
    }

    /**
     * _rawIndex counts reserved words too; _index counts only names handed out. The two differ by
     * the reserved words passed so far.
     */
    private long _rawIndex = 0;
    private int _index = 0;

    /**
     * Returns the next name of the sequence that is not reserved.
     */
    public String nextName() {
        String name;
        do {
            name = nameAt(_rawIndex++);
        } while (RESERVED.contains(name));
        _index++;
        return name;
    }

    /**
     * The number of names handed out so far.
     */
    public int getIndex() {
        return _index;
    }

    /**
     * The position of name in the sequence of generated names, or Integer.MAX_VALUE when the
     * generator never produces it (reserved words, names with other characters).
     */
    public int indexOf(String name) {
        if (name == null || RESERVED.contains(name)) {
            return Integer.MAX_VALUE;
        }
        long raw = rawIndexOf(name);
        if (raw < 0) {
            return Integer.MAX_VALUE;
        }
        int skipped = 0;
        // Counts the reserved words earlier in the sequence. For "aa", raw 54, none come earlier,
        // so its index is 54.
        while (skipped < RESERVED_POSITIONS.length && RESERVED_POSITIONS[skipped] < raw) {
            skipped++;
        }
        long index = raw - skipped;
        // Clamping to Integer.MAX_VALUE gives the same result as "never produced".
        return index >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) index;
    }

    /**
     * Position of name in the sequence that still contains reserved words, or -1.
     */
    private static long rawIndexOf(String name) {
        int len = name.length();
        // Names over 8 characters get -1.
        if (len == 0 || len > 8) {
            return -1;
        }
        long first = FIRST_CHARS.indexOf(name.charAt(0));
        if (first < 0) {
            return -1;
        }
        // offset is the count of all shorter names. For a 3-character name it is 54 + 3456 = 3510.
        long offset = 0;
        long count = FIRST_CHARS.length();
        for (int i = 1; i < len; i++) {
            offset += count;
            count *= CHARS.length();
        }
        long value = first;
        for (int i = 1; i < len; i++) {
            int c = CHARS.indexOf(name.charAt(i));
            if (c < 0) {
                return -1;
            }
            value = value * CHARS.length() + c;
        }
        return offset + value;
    }

    /**
     * Inverse of rawIndexOf. For raw 54 the loop subtracts the 54 one-character names, leaving 0
     * with length 2, which gives "aa".
     */
    private static String nameAt(long raw) {
        long count = FIRST_CHARS.length();
        int len = 1;
        while (raw >= count) {
            raw -= count;
            count *= CHARS.length();
            len++;
        }
        char[] chars = new char[len];
        // Fills base-64 digits from the last character. What is left is the first character's
        // index, always below 54.
        for (int i = len - 1; i > 0; i--) {
            chars[i] = CHARS.charAt((int) (raw % CHARS.length()));
            raw /= CHARS.length();
        }
        chars[0] = FIRST_CHARS.charAt((int) raw);
        return new String(chars);
    }
}
