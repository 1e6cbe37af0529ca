package com.sencha.command.environment;

import com.sencha.exceptions.ExState;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;

import java.io.File;
import java.util.BitSet;
import java.util.List;

public class UnicodeEscapes {

    private BitSet _bitSet = new BitSet(65536);

    public void load(File file) {
        if (file.exists()) {
            List<Object> escapes = (List<Object>) JsonUtil.fromJson(FileUtil.readFile(file));
            loadEscapes(escapes);
        }
    }

    public boolean isSet(int c) {
        // Code points past the bitset's size return false rather than being looked up.
        return c < _bitSet.size() && _bitSet.get(c);
    }

    private void addUnicodeEscape(int esc) {
        // A negative value makes BitSet throw.
        _bitSet.set(esc, true);
    }

    private void addUnicodeEscapes(String escapeChars) {
        for (char ch : escapeChars.toCharArray()) {
            addUnicodeEscape(ch);
        }
    }

    private void addUnicodeEscapeRange(int start, int end) {
        for (int x = start; x <= end; x++) {
            addUnicodeEscape(x);
        }
    }

    /**
     * Accepted entries are an integer code point, a string whose every char is marked, or a
     * two-element [start, end] inclusive range of ints or of strings. For strings, only the first
     * char of each is used. Any other shape throws ExState.
     */
    private void loadEscapes(List escapes) {
        for (Object obj : escapes) {
            if (obj instanceof Integer) {
                addUnicodeEscape((Integer) obj);
            } else if (obj instanceof String) {
                addUnicodeEscapes((String) obj);
            } else if (obj instanceof List) {
                List col = (List) obj;
                if (col.size() == 2) {
                    Object o1 = col.get(0);
                    Object o2 = col.get(1);
                    if (o1 instanceof String) {
                        String startStr = (String) o1;
                        // o2 is assumed to be the same type as o1. A mismatch fails the cast.
                        String endStr = (String) o2;
                        addUnicodeEscapeRange((int) startStr.charAt(0), (int) endStr.charAt(0));
                    } else if (o1 instanceof Integer) {
                        addUnicodeEscapeRange((Integer) o1, (Integer) o2);
                    } else {
                        throw new ExState("Unsupported unicode escape array specifier type : {0}", o1.getClass());
                    }
                } else {
                    throw new ExState("Expected unicode escape array to be two elements long");
                }
            } else {
                throw new ExState("Unsupported unicode escape specifier type : {0}", obj.getClass());
            }
        }
    }
    /**
     * Shared mutable instance. Calling load() on it changes escaping for every user.
     */
    public static UnicodeEscapes DefaultEscapes = new UnicodeEscapes();

    
    static{
    	BitSet bits = DefaultEscapes._bitSet;
    	
    	/*
		 *      \u00a0: NO-BREAK SPACE
		 *      \u1680: OGHAM SPACE MARK
		 *      \u180e: MONGOLIAN VOWEL SEPARATOR
		 *      \u2000: EN QUAD
		 *      \u2001: EM QUAD
		 *      \u2002: EN SPACE
		 *      \u2003: EM SPACE
		 *      \u2004: THREE-PER-EM SPACE
		 *      \u2005: FOUR-PER-EM SPACE
		 *      \u2006: SIX-PER-EM SPACE
		 *      \u2007: FIGURE SPACE
		 *      \u2008: PUNCTUATION SPACE
		 *      \u2009: THIN SPACE
		 *      \u200a: HAIR SPACE
		 *      \u200b: ZERO WIDTH SPACE
		 *      \u200c: ZERO WIDTH NON-JOINER
		 *      \u200d: ZERO WIDTH JOINER
		 *      \u3000: IDEOGRAPHIC SPACE
	     *      \ufeff: ZERO WIDTH NO-BREAK SPACE
    	 
    	 */
    	
    	for(int x = 0x2000; x <= 0x200d; x++){
    		bits.set(x,true);
    	}
    	
    	bits.set(0x00a0,true);
    	bits.set(0x1680,true);
    	bits.set(0x180e,true);
    	bits.set(0x3000,true);
    	bits.set(0xfeff,true);
    	
    }
}
