/*
 * Locates the YUI compressor library and builds its JavaScript and CSS compressor constructors by
 * reflection. The loader comes from a class loader filtered with a "compressor" substring filter,
 * or from a yuicompressor jar in a lib folder under or beside the base directory when the filter
 * yields no URLs. The cached loader, constructors and error reporter proxy are each built once, on
 * first call, under the class lock, and shared by every subclass instance. The proxy implements
 * the library's own ErrorReporter interface so warnings and errors raised during compression reach
 * SenchaErrorReporter.
 */
package com.sencha.tools.compressors.yui;

import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.SenchaErrorReporter;
import com.sencha.tools.compressors.BaseCompressor;
import com.sencha.util.Locator;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;

/**
 * Base class for compressors that delegate to the YUICompressor library
 * loaded via reflection.
 *
 */
public abstract class BaseYuiCompressor extends BaseCompressor {
    
    private static final Logger            _logger               = SenchaLogManager.getLogger();
    /**
     * These four statics start null and are filled lazily by their synchronized getters.
     */
    private static Constructor             _jsCompressorConstructor;
    private static Object                  _proxy;
    private static URLClassLoader          _compressorLoader;
    private static Constructor             _cssCompressorConstructor;
    
    /**
     * Get the YUI class loader using the filtered approach to only load the 
     * compressor library.
     * 
     * @return The class loader
     */
    public static URLClassLoader getYuiClassLoader() {
        try {
            // Not cached: each call builds a fresh loader, so callers needing the shared one go
            // through getCompressorLoader.
            URLClassLoader cl = ReflectionUtil.getFilteredClassLoader(
                new SubstringFilter("compressor").setInclusive(true));
            // An empty URL list means the filtered loader has nothing to load from, so the jar is
            // looked for on disk: first lib under the base directory, then lib one level above it.
            if (cl.getURLs().length == 0) {
                // fall back to looking for the jar in the lib folder
                // relative to the base directory
                String path =  Locator.getBaseDir() + "lib/yuicompressor-2.4.7.jar";
                if (!new File(path).exists()) {
                    path = Locator.getBaseDir() + "../lib/yuicompressor-2.4.7.jar";
                }
                if (!new File(path).exists()) {
                    throw new ExNotFound("Unable to determine yuicompressor path").raise();
                }
                String loadUrl = new File(path).toURI().toURL().toString();
                _logger.debug("Load url is {}", loadUrl);
                // A null parent leaves only the bootstrap classes above this jar, so the library's
                // bundled classes are used rather than copies on the application class path.
                cl = new URLClassLoader(new URL[] { new URL(loadUrl) }, null);
            }
            return cl;
        } catch (MalformedURLException e) {
            // Raised when the jar path cannot be turned into a URL.
            throw new ExBuild(e, "Failed to compress input").raise();
        }
    }
    
    /**
     * Get a reference to the class loader.
     * @return The compressor class loader
     */
    private static synchronized URLClassLoader getCompressorLoader() {
        if (_compressorLoader == null) {
            _compressorLoader = getYuiClassLoader();
        }
        return _compressorLoader;
    }

    /**
     * Get the javascript compressor constructor
     * @return  The constructor
     */
    protected static synchronized Constructor getJsCompressorConstructor() {
        if (_jsCompressorConstructor == null) {
            URLClassLoader cl = getCompressorLoader();
            // The ErrorReporter parameter type is loaded through the same loader as the compressor
            // class; a type from another loader is a different class and the constructor would not
            // match.
            _jsCompressorConstructor = ReflectionUtil.getConstructor(
                    "com.yahoo.platform.yui.compressor.JavaScriptCompressor",
                    cl, Reader.class, ReflectionUtil.loadClass(
                    "org.mozilla.javascript.ErrorReporter", cl));
        }
        return _jsCompressorConstructor;
    }
    
    /**
     * Get the css compressor
     * @return The css compressor constructor
     */
    protected static synchronized Constructor getCssCompressorConstructor() {
        if (_cssCompressorConstructor == null) {
            _cssCompressorConstructor =
                    ReflectionUtil.getConstructor(
                    "com.yahoo.platform.yui.compressor.CssCompressor",
                    getCompressorLoader(), Reader.class);
        }
        return _cssCompressorConstructor;
    }
    
    /**
     * Get the error reporter proxy to forward messages to the sencha 
     * error/warning systems.
     * @return The proxy
     */
    protected static synchronized Object getProxy() {
        if (_proxy == null) {
            try {
                URLClassLoader cl = getCompressorLoader();
                
                Class reporterClass = ReflectionUtil.loadClass(
                        "org.mozilla.javascript.DefaultErrorReporter", cl);
                Class targetClass = ReflectionUtil.loadClass(
                        "org.mozilla.javascript.ErrorReporter", cl);
                // Reads the default reporter's static instance field with access checks disabled,
                // so runtime errors can still be handed to it after being reported.
                Field reporterField = reporterClass.getDeclaredField("instance");
                reporterField.setAccessible(true);
                final Object reporterInst = reporterField.get(null);

                InvocationHandler handler = new InvocationHandler() {
                    public Object invoke(Object proxy, Method method,
                            Object[] args) throws Throwable {
                        String name = method.getName();

                        // Arguments are read by position as message, source URI, line number, line
                        // source text and line offset.
                        String message = (String) args[0];
                        String fileUri = (String) args[1];
                        String lineText = (String) args[3];
                        int line = (Integer) args[2];
                        int offset = (Integer) args[4];
                        if ("warning".equals(name)) {
                            SenchaErrorReporter.YuiErrorReporter
                                    .warning(message, fileUri, line, lineText,
                                    offset);

                        } else if ("error".equals(name)) {
                            SenchaErrorReporter.YuiErrorReporter
                                    .error(message, fileUri, line, lineText,
                                    offset);

                        } else if ("runtimeError".equals(name)) {
                            SenchaErrorReporter.YuiErrorReporter
                                    .error(message, fileUri, line, lineText,
                                    offset);
                            // runtimeError is both reported and delegated to the default reporter,
                            // whose return value goes back to the compressor.
                            return method.invoke(reporterInst, args);
                        }
                        // Warning and error calls, and any other method name, return null.
                        return null;
                    }
                };
                // Defined in the compressor loader so the proxy implements the same ErrorReporter
                // type the JavaScript constructor expects.
                _proxy = Proxy.newProxyInstance(cl, new Class[] { targetClass }, handler);
            } catch (Exception e) {
                // The proxy is assigned only on success, so after a failure it stays null and the
                // next call tries again.
                throw new ExBuild(e, "Failed to create reporter proxy").raise();
            }
        }
        return _proxy;
    }
}
