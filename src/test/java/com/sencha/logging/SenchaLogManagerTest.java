package com.sencha.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.logging.StreamHandler;

import org.junit.After;
import org.junit.Test;
import org.slf4j.Logger;

public class SenchaLogManagerTest {

    private static final ByteArrayOutputStream _out = new ByteArrayOutputStream();
    private static StreamHandler _last;

    /** Installed through SenchaLogManager.HandlerClass: writes to a buffer instead of the console. */
    public static class BufferHandler extends StreamHandler {
        public BufferHandler() {
            setOutputStream(_out);
            _last = this;
        }
    }

    private static String output() {
        _last.flush();
        String text = _out.toString();
        _out.reset();
        return text;
    }

    @After
    public void restore() {
        SenchaLogManager.HandlerClass = SenchaConsoleHandler.class;
        SenchaLogManager.setFormatter(SenchaConsoleFormatter.class);
        SenchaConsoleFormatter.EnableHighlights = true;
        SenchaLogManager.initDefaultLogging();
    }

    @Test
    public void levelsFilterAndTheFormatterCountsWarningsAndErrors() {
        SenchaLogManager.HandlerClass = BufferHandler.class;
        SenchaLogManager.initDefaultLogging();
        Logger log = SenchaLogManager.getLogger();
        assertEquals(getClass().getName(), log.getName());
        int warnings = SenchaLogManager.getWarningCount(), errors = SenchaLogManager.getErrorCount();

        log.info("hello {}", "there");
        log.debug("hidden");
        log.warn("careful");
        log.error("broken {}", 1);
        String text = output();
        assertTrue(text, text.contains("[INF]") && text.contains("hello there"));
        assertFalse(text, text.contains("hidden"));
        assertTrue(text, text.contains("[WRN]") && text.contains("careful"));
        assertTrue(text, text.contains("[ERR]") && text.contains("broken 1"));
        assertEquals(warnings + 1, SenchaLogManager.getWarningCount());
        assertEquals(errors + 1, SenchaLogManager.getErrorCount());

        SenchaLogManager.setLogLevelDebug();
        assertTrue(SenchaLogManager.isLogLevelDebug());
        log.debug("shown");
        assertTrue(output().contains("[DBG]"));

        SenchaLogManager.setLogLevelWarn();
        assertTrue(SenchaLogManager.isLogLevelQuiet());
        assertFalse(SenchaLogManager.isLogLevelDebug());
        log.info("quiet");
        assertEquals("", output());

        SenchaLogManager.setLogLevelTrace();
        assertTrue(SenchaLogManager.isLogLevelTrace());
        SenchaLogManager.setLogLevelInfo();
        assertFalse(SenchaLogManager.isLogLevelQuiet());
    }

    @Test
    public void plainFormatterDropsHighlightsAndStillCounts() {
        SenchaLogManager.HandlerClass = BufferHandler.class;
        SenchaLogManager.initDefaultLogging();
        Logger log = SenchaLogManager.getLogger("plain.test");
        log.warn("plain");
        assertTrue(output().contains("\u001B["));

        SenchaConsoleFormatter.EnableHighlights = false;
        SenchaLogManager.setFormatter(TemplateFormatter.class);
        int warnings = SenchaLogManager.getWarningCount();
        log.warn("plain");
        assertEquals("[WRN] plain", output().trim());
        assertEquals(warnings + 1, SenchaLogManager.getWarningCount());
    }
}
