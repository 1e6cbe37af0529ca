package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringBuilderWriter;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.slf4j.Logger;

/**
 * This class is used to parse compiler directive comments from source files. It will recognize directive
 * tags embedded in comments in the input and provide events to process the directive. The following event
 * methods are available for derived classes to override:
 * <ul>
 * <li>{@link #onContentLine(String)}</li>
 * <li>{@link #onBeginDirective(BaseDirective, java.io.Reader, java.io.Writer)}</li>
 * <li>{@link #onEndDirective(BaseDirective, java.io.Reader, java.io.Writer)}</li>
 * <li>{@link #onComplete(java.io.Reader, java.io.Writer)}</li>
 * </ul>
 *
 * Event handlers in this class use a {@code Reader} and {@code Writer} to read and write the input stream
 * including make change (or adding) to parts of the input. This can be used to strip out content that should
 * not be parsed or written to the output.
 *
 */
public abstract class BaseDirectiveParser {
    private final static Logger _logger = SenchaLogManager.getLogger();

    protected static void flushStringBuilder(StringBuilder builder, Writer writer) {
        flushStringBuilder(builder, writer, true);
    }

    /**
     * An empty builder writes nothing. With reset false the text stays in the builder, so a later
     * flush writes it again. Writer errors surface as ExParse.
     */
    protected static void flushStringBuilder(StringBuilder builder,
        Writer writer,
        boolean reset) {
        if(builder.length() > 0) {
            char[] data = builder.toString().toCharArray();

            try {
                writer.write(data, 0, data.length);

                if(reset) {
                    builder.setLength(0);
                }
            }
            catch(Exception e) {
                throw new ExParse(e).raise();
            }
        }
    }

    /**
     * Sum of line lengths read so far, without line terminators, since readLine strips them. For
     * example, "ab\ncd" gives 2, then 4.
     */
    private int _position;


    protected abstract BaseDirective parseDirective(String line);

    protected abstract void onComplete(Reader input, Writer output);

    protected abstract void onContentLine(String line);

    protected abstract void onBeginDirective(BaseDirective directive, Reader input, Writer output);

    protected abstract void onEndDirective(BaseDirective directive, Reader input, Writer output);

    /**
     * Each line fires exactly one event: begin or end for a directive line, or content. Handlers
     * get the underlying input, which the BufferedReader may already have read past the current
     * line.
     */
    public void parse(Reader input, Writer output) {
        _position = 0;

        BufferedReader reader = new BufferedReader(input);
        String line = null;

        try {
            while((line = reader.readLine()) != null) {
                _position += line.length();

                BaseDirective dir = parseDirective(line);

                if(dir != null) {
                    if(dir.isEndTag()) {
                        if(_logger.isTraceEnabled()) {
                            _logger.trace("Found end directive {}", dir.getName());
                        }

                        onEndDirective(dir, input, output);
                    }
                    else {
                        if(_logger.isTraceEnabled()) {
                            _logger.trace("Found begin directive {}", dir.getName());
                        }

                        onBeginDirective(dir, input, output);
                    }
                }
                else {
                    onContentLine(line);
                }
            }

            // Called once after the last line, also for empty input.
            onComplete(input, output);
        }
        catch(Exception e) {
            // Any failure, including one thrown by a handler, is raised as ExParse.
            throw new ExParse(e).raise();
        }
    }

    public void parse(String data, Writer writer) {
        parse(new StringReader(data), writer);
    }

    /**
     * Returns everything the handlers wrote to the output.
     */
    public String parse(String data) {
        StringBuilderWriter writer = new StringBuilderWriter();

        parse(data, writer);
        return writer.getBuilder().toString();
    }

    public int getPosition() {
        return _position;
    }
}
