package com.sencha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sencha.exceptions.ExParse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VersionTest {

    @Test
    public void parsesAndComparesNumerically() {
        Version v = new Version("6.5.3.57");
        assertEquals(4, v.getPartCount());
        assertEquals(57, v.getPart(3));
        assertEquals(0, v.getPart(9));
        assertEquals("6.5.3.57", v.toString());
        assertTrue(new Version("6.10").isGreaterThan("6.9.9"));
        assertEquals(new Version("1.2"), new Version("1.2.0"));
        assertTrue(new Version("1.2").equals("1.2.0.0"));
        assertTrue(new Version("7").isLessThan("7.0.1"));
        assertTrue(v.hasSamePartialVersion(new Version("6.5.1"), 2));
        assertFalse(new Version("6").hasSamePartialVersion(new Version("6.0"), 2));
        assertEquals("6.5", v.getPartialVersionStr(2));
        assertNull(Version.parse(""));
        assertEquals("1.0.0", Version.cleanVersionString("v1..0"));

        List<Version> list = new ArrayList<Version>(Arrays.asList(new Version("2.0"), new Version("1.10"), new Version("1.9")));
        Collections.sort(list);
        assertEquals("[1.9, 1.10, 2.0]", list.toString());
    }

    @Test
    public void infinitiesBoundEveryVersion() {
        // the static infinities are built while the class initialises
        assertTrue(Version.NEG_INFINITY.isLessThan("0"));
        assertTrue(Version.POS_INFINITY.isGreaterThan("999999.1"));
        assertTrue(new Version("1.2." + Version.INFINITY_TEXT).isGreaterThan("1.2.99999"));
        assertTrue(new Version("1.2." + Version.INFINITY_TEXT).isLessThan("1.3"));
        assertEquals(Version.POS_INFINITY, new Version(Version.POS_INFINITY_TEXT));
    }

    @Test(expected = ExParse.class)
    public void infinityOnlyAsLastPart() {
        new Version("1." + Version.INFINITY_TEXT + ".2");
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsNonNumericParts() {
        new Version("1.x");
    }
}
