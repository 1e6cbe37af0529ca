package com.sencha.command;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sencha.cli.Arguments;

/**
 * For tests: runs a command line in this JVM through Sencha's own configure and dispatch, the way
 * main runs it, and checks the error a job raises.
 */
public final class SenchaRunner {

    private SenchaRunner() {
    }

    public static Sencha run(Arguments arguments) {
        Sencha sencha = new Sencha(false);
        // Same order as main: build environment, then configure, then dispatch.
        sencha.loadBuildEnvironment();
        sencha.configure(arguments);
        sencha.dispatch(arguments);
        return sencha;
    }

    /**
     * Runs the job and checks that it fails with an error whose message holds the given text.
     */
    public static void expectError(Runnable job, String message) {
        try {
            job.run();
            // fail throws an AssertionError, an Error, so the catch below does not take it when
            // the job succeeds.
            fail("expected: " + message);
        } catch (RuntimeException ex) {
            // Only part of the message needs to match. Errors other than RuntimeException pass
            // through.
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }
}
