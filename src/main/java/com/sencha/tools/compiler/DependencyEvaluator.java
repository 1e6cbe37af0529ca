/*
 * Turns a page address into a URL and asks evaluate(URL, boolean) for a list of Dependency
 * records, each pairing a path with a class name. The single-argument overloads pass mustSucceed
 * as false. On failure the boolean decides the outcome: true rethrows through
 * BasicException.raise, false returns null.
 */
package com.sencha.tools.compiler;

import com.sencha.exceptions.BasicException;
import com.sencha.util.Locator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DependencyEvaluator
{
    public class Dependency
    {
        public String path;
        public String className;
    }

    public List<Dependency> evaluate(URL uri)
    {
        return evaluate(uri, false);
    }

    public List<Dependency> evaluate(URL uri, boolean mustSucceed)
    {
        List<Dependency> deps = new ArrayList<Dependency>();
        try {
            // File.createTempFile can throw an IOException, which lands in the catch below, so
            // mustSucceed decides that outcome.
            File tmpFile = File.createTempFile("dependencies-", ".json");
            // the runner arguments are prepared but no runner is invoked, so the result stays empty
            String[] args = new String[] {
                    DEPENDENCY_RUNNER_FILE.getAbsolutePath(),
                    uri.toString(),
                    tmpFile.getAbsolutePath()
            };
        }
        catch (final Exception ex)
        {
            if (mustSucceed)
            {
                throw BasicException.raise(ex);
            }
            else
            {
                // Callers must tell null, meaning failure, from an empty list.
                return null;
            }
        }
        return deps;
    }

    public List<Dependency> evaluate(String page)
    {
        return evaluate(page, false);
    }

    public List<Dependency> evaluate(String page, boolean mustSucceed)
    {
        try
        {
            // A malformed page string throws here and is handled like a failure from the URL
            // overload.
            URL url = new URL(page);
            return evaluate(url, mustSucceed);
        }
        catch (final Exception ex)
        {
            if (mustSucceed)
            {
                throw BasicException.raise(ex);
            }
            else
            {
                return null;
            }
        }
    }
    
    public static final String   DEPENDENCY_RUNNER_FILE_NAME = "dependencies.js";
    /**
     * Resolved once, when the class loads, against Locator.getBaseDir().
     */
    public static final File     DEPENDENCY_RUNNER_FILE = new File(Locator.getBaseDir(), DEPENDENCY_RUNNER_FILE_NAME);
}
