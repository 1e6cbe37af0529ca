/*
 * Compresses JavaScript by handing the source and the configured options to a compressWithUglify
 * function in one shared script host, which loads uglify-wrapper.js from the js folder under the
 * base directory on first use.
 */
package com.sencha.tools.compressors.uglify;

import com.sencha.exceptions.BasicException;
import com.sencha.tools.compressors.BaseCompressor;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.Locator;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Compressor that delegates to UglifyJS running in a JavaScript host.
 *  
 */
public class UglifyCompressor extends BaseCompressor {

    private static JavaScriptHost _host;
    
    /**
     * Synchronized so concurrent first callers cannot build two hosts; the wrapper script is
     * loaded once and the host is reused by every later call.
     */
    public static synchronized JavaScriptHost getUglifyHost() {
        if (_host == null) {
            _host = new JavaScriptHost(false, 9);
            _host.load(new File(Locator.getBaseDir(), "js"), "uglify-wrapper.js");
        }

        return _host;
    }
    @Override
    public String compress(String data) {
        return (String)getUglifyHost().call("compressWithUglify", data, getOptions());
    }

    @Override
    public void compress(String data, Writer writer) {
        String compressed = compress(data);
        try {
            writer.write(compressed);
        }
        catch (IOException e) {
            throw BasicException.raise(e);
        }
    }
}
