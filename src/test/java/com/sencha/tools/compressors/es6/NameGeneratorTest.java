/*
 * Checks that the short-name generator hands out names in sequence and never repeats one. It also
 * checks that reserved words are skipped, that indexOf maps a name back to the position it was
 * issued at, and that getIndex counts every name handed out.
 */
package com.sencha.tools.compressors.es6;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NameGeneratorTest {

    @Test
    public void shortNamesSkipReservedWords() {
        NameGenerator gen = new NameGenerator();
        assertEquals("a", gen.nextName());
        assertEquals("b", gen.nextName());
        Set<String> seen = new HashSet<String>();
        // Starts at 2 because a and b were issued at indexes 0 and 1; each later name must be new,
        // and indexOf must return its index.
        for (int i = 2; i < 20000; i++) {
            String name = gen.nextName();
            assertTrue(name, seen.add(name));
            assertEquals(name, i, gen.indexOf(name));
        }
        // dp is generated, but the reserved words do, if, in and for never are.
        assertTrue(seen.contains("dp"));
        assertFalse(seen.contains("do"));
        assertFalse(seen.contains("if"));
        assertFalse(seen.contains("in"));
        assertFalse(seen.contains("for"));
        assertEquals(20000, gen.getIndex());
    }
}
