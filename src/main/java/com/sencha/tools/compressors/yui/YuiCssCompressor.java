package com.sencha.tools.compressors.yui;

import com.sencha.command.environment.BuildEnvironment;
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
 * Simple compressor emulation for YUICompressor css compression.
 *  
 */
public class YuiCssCompressor extends BaseYuiCompressor {

    private static final Logger    _logger       = SenchaLogManager.getLogger();

    private BuildEnvironment       _buildEnvironment;


    
    /**
     * Run the YUI css compressor via reflection.
     * 
     * @param srcData The source to process
     * @param lineBreak The line break position
     * @param writer The write to accumulate into
     */
    private void runYuiCompressor(String srcData, int lineBreak, Writer writer) {
        try {
            Reader r = new StringReader(srcData);
            // The constructor is resolved lazily and cached in the base class; each call creates a
            // new compressor because its input is bound at construction.
            Constructor ctor = getCssCompressorConstructor();
            Object cssComp = ReflectionUtil.newInstance(ctor, r);
            ReflectionUtil.invoke(cssComp, 
                                         "compress", 
                                         new Object[] {writer, lineBreak}, 
                                         new Class[] {Writer.class, int.class});
        } catch (Exception e) {
            // Any reflection or compression failure, including an exception thrown inside the
            // compressor, is rethrown as a build error.
            throw new ExBuild(e, "Failed to compress input").raise();
        }
    }

    /**
     * Compress the data
     * 
     * @param srcData The source to process
     * @param lineBreak The line break position
     * @return The compressed source
     */
    public String compress(String srcData, final int lineBreak) {
        StringBuilderWriter writer = new StringBuilderWriter();
        runYuiCompressor(srcData, lineBreak, writer);
        return writer.getBuilder().toString();
    }
    
    /**
     * Compress the data
     * @param srcData The data to process
     * @return The processed data
     */
    public String compress(final String srcData) {
        // A line-break position of -1 is passed when the caller gives none.
        return compress(srcData, -1);
    }
    
    /**
     * Compress the data
     * @param srcData The data to process
     * @param writer The writer to accumulate into
     */
    public void compress(
            final String srcData, final Writer writer) {
        runYuiCompressor(srcData, -1, writer);
    }
}
