/*
 * Wraps a JavaScript host that loads the escodegen, esprima and instrumenter scripts and then
 * evaluates the wrapper script. It turns source text into instrumented source by calling
 * instrumentCode in that host with the source and file name.
 */
package com.sencha.tools.test.coverage;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.StreamUtil;

import java.net.URL;

import org.slf4j.Logger;

public class JsCoverageInstrumenter
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    private JavaScriptHost _host;

    public JsCoverageInstrumenter()
    {
        // The two host settings differ only by whether debug logging is enabled.
        if (_logger.isDebugEnabled())
        {
            _host = new JavaScriptHost(true, -1);
        }
        else
        {
            _host = new JavaScriptHost(false, 9);
        }

        _host.loadResources(getClass(), "escodegen.browser.js", "esprima.js", "instrumenter.js");
        URL resource = getClass().getResource("instrument_wrapper.js");
        String callWrapper = StreamUtil.readAll(resource);
        _host.eval("instrument_wrapper.js", callWrapper);
    }

    public String instrument(String source, String fileName)
    {
        _logger.debug("Instrumenting file {}", fileName);
        return _host.call(String.class, "instrumentCode", source, fileName);
    }
}
