package com.sencha.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class BasicExceptionTest {

    @Test
    public void formatsPlaceholdersAndKeepsApostrophes() {
        assertEquals("Can't find 'a.js' in b", new ExNotFound("Can't find '{0}' in {1}", "a.js", "b").getMessage());
        assertEquals("x then y", new ExArg("{} then {}", "x", "y").getMessage());
        assertEquals("2 1 2", new ExState("{1} {0} {1}", 1, 2).getMessage());
        // without arguments the text is kept verbatim, braces included
        assertEquals("Can't use {0} or {}", new ExBuild("Can't use {0} or {}").getMessage());
        // from a cause alone: the cause's message, or its name when it has none
        assertEquals("disk full", new BasicException(new IOException("disk full")).getMessage());
        assertEquals("java.io.IOException", new ExFile(new IOException()).getMessage());
        BasicException withCause = new ExParse(new IOException("x"), "Bad file {0}", "f.js");
        assertEquals("Bad file f.js", withCause.getMessage());
        assertTrue(withCause.getCause() instanceof IOException);
    }

    @Test
    public void raiseRethrowsUncheckedAsIsAndWrapsChecked() {
        IllegalStateException unchecked = new IllegalStateException("boom");
        try {
            BasicException.raise(unchecked);
            fail();
        } catch (RuntimeException ex) {
            assertSame(unchecked, ex);
        }
        IOException checked = new IOException("io");
        try {
            throw BasicException.raise(checked);
        } catch (BasicException ex) {
            assertSame(checked, ex.getCause());
            assertEquals("io", ex.getMessage());
        }
        try {
            throw new ExArg("Bad value {0}", 3).raise();
        } catch (ExArg ex) {
            assertEquals("Bad value 3", ex.getMessage());
        }
        ExState state = new ExState("s");
        assertSame(state, BasicException.wrap(state));
        assertSame(checked, BasicException.wrap(checked).getCause());
        assertTrue(BasicException.wrap(new InterruptedException()) instanceof ExInterrupted);
        assertTrue(Thread.interrupted()); // the interruption is kept for the thread (and cleared here)
        assertTrue(BasicException.stringify(state).contains("BasicExceptionTest"));
    }
}
