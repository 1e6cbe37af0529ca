package com.sencha.tools.compressors.yui;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Simple compressor emulation for YUICompressor javascript compression.
 *  
 */
public class YuiJavascriptCompressor extends BaseYuiCompressor {

    private static final Logger _logger = SenchaLogManager.getLogger();


    /**
     * Run the YUI javascript compressor and collect its output.
     * 
     * @param srcData The source to process
     * @param lineBreak The line break position
     * @param munge Enable/disable munging
     * @param verbose Enable Verbose
     * @param preserveSemis Preserve the final semi colon
     * @param disableOptimizations Enable/disable yui optimizations
     * @return The compressed source
     */
    private String runYuiCompressor(String srcData, final int lineBreak, 
                                    final boolean munge, 
                                    final boolean verbose,
                                    final boolean preserveSemis, 
                                    final boolean disableOptimizations) {
        StringBuilderWriter writer = new StringBuilderWriter();
        runYuiCompressor(srcData, lineBreak, munge, verbose, preserveSemis, disableOptimizations, writer);
        return writer.getBuilder().toString();
    }
    
    /**
     * Transpile the source and run the YUI javascript compressor via
     * reflection.
     * 
     * @param srcData The source to process
     * @param lineBreak The line break position
     * @param munge Enable/disable munging
     * @param verbose Enable Verbose
     * @param preserveSemis Preserve the final semi colon
     * @param disableOptimizations Enable/disable yui optimizations
     * @param writer The write to accumulate into
     */
    private void runYuiCompressor(String srcData, int lineBreak, 
                                    boolean munge, 
                                    boolean verbose,
                                  boolean preserveSemis, 
                                  boolean disableOptimizations, Writer writer) {
        try {
            // The source is transpiled before the YUI compressor sees it, so the compressor only
            // parses the transpiled output.
            srcData = doJsTranspile(srcData);
            Reader r = new StringReader(srcData);

            // The reporter proxy must be created with the same class loader as the constructor,
            // otherwise the reflective call fails with an argument type mismatch.
            Object proxy = getProxy();
            Constructor ctor = getJsCompressorConstructor();
            Object jscomp = ReflectionUtil.newInstance(ctor, r, proxy);
            // Parameter types are given explicitly, as primitives, because the boxed argument
            // values alone do not identify the compress overload.
            ReflectionUtil.invoke(
                    jscomp, 
                    "compress", 
                    new Object[] {writer, lineBreak, munge, verbose, preserveSemis, disableOptimizations}, 
                    new Class[] {
                        Writer.class, int.class, boolean.class, 
                        boolean.class, boolean.class, boolean.class});
        } catch (Exception e) {
            throw new ExBuild(e, "Failed to compress input").raise();
        }
    }

    /**
     * Compress the data
     * 
     * @param srcData The source to process
     * @param lineBreak The line break position
     * @param munge Enable/disable munging
     * @param verbose Enable Verbose
     * @param preserveSemis Preserve the final semi colon
     * @param disableOptimizations Enable/disable yui optimizations
     * @return The compressed source
     */
    public String compress(final String srcData, final int lineBreak,
            final boolean munge, final boolean verbose,
            final boolean preserveSemis, final boolean disableOptimizations) {
        return runYuiCompressor(srcData, lineBreak, munge, verbose, preserveSemis, disableOptimizations);
    }
    
    /**
     * Compress the data
     * @param srcData The source to process
     * @param lineBreak The line break position
     * @param munge Enable/disable munging
     * @param verbose Enable Verbose
     * @param preserveSemis Preserve the final semi colon
     * @param disableOptimizations Enable/disable yui optimizations
     * @param writer The writer to accumulate into
     */
    public void compress(final String srcData, final int lineBreak,
            final boolean munge, final boolean verbose,
            final boolean preserveSemis, final boolean disableOptimizations,
            final Writer writer) {
        runYuiCompressor(srcData, lineBreak, munge, verbose, preserveSemis, disableOptimizations, writer);
    }
    
    /**
     * Compress the data
     * @param srcData The source to process
     * @return The processed source
     */
    public String compress(final String srcData) {
        // Defaults are no line-break limit, munging enabled, and verbose output, semicolon
        // preservation and disabled optimizations all off.
        return compress(srcData, -1, true, false, false, false);
    }
    
    /**
     * Compress the data
     * @param srcData The source to process
     * @param writer The writer to accumulate into
     */
    public void compress(final String srcData,
                                      final Writer writer) {
        compress(srcData, -1, true, false, false, false, writer);
    }
}
