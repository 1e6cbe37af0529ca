/*
 * Formats response content as plain text, or hands it entirely to a base formatter when one was
 * given. Without a base, a List prints one element per line, a Map one key -- value line per
 * entry, and anything else is turned into a string and sent as UTF-8 bytes whose size is known in
 * advance.
 */
package com.sencha.util.http;

import com.sencha.util.ObjectUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.StringUtil;

public class TextOutputFormatter implements OutputFormatter
{
    public TextOutputFormatter(OutputFormatter base)
    {
        _base = base;
    }

    public TextOutputFormatter()
    {
        this(null);
    }

    @Override
    public String getMimeType()
    {
        return "text/plain";
    }

    /**
     * Lists and maps are held by reference and printed only when writeTo runs, so changes made to
     * them before then show up in the output.
     */
    @Override
    public OutputFormatter.Wrapper wrap(Object content)
    {
        if (_base == null)
        {
            if (content instanceof List)
            {
                final List list = (List) content;

                return new OutputFormatter.PrintWrapper()
                {
                    @Override
                    public void writeTo(PrintWriter writer) throws IOException
                    {
                        for (Object v : list)
                        {
                            writer.println(v);
                        }
                    }
                };
            }
            else if (content instanceof Map)
            {
                final Map<Object, Object> map = (Map<Object, Object>) content;

                return new OutputFormatter.PrintWrapper()
                {
                    @Override
                    public void writeTo(PrintWriter writer) throws IOException
                    {
                        for (Map.Entry<Object, Object> ent : map.entrySet())
                        {
                            // For example an entry with key a and value 1 prints as a -- 1.
                            writer.println(ent.getKey() + " -- " + ent.getValue());
                        }
                    }
                };

            }
            else
            {
                // The string is encoded once here so getSize can report the exact byte count,
                // which can exceed the character count; é takes 2 bytes.
                final byte[] text = StringUtil.getBytes(ObjectUtil.toString(content), "UTF-8");
                return new OutputFormatter.BinaryWrapper()
                {
                    @Override
                    public int getSize()
                    {
                        return text.length;
                    }

                    @Override
                    public void writeTo(OutputStream output) throws IOException
                    {
                        output.write(text);
                    }
                };
            }
        }
        else
        {
            // The base does all the formatting, yet getMimeType still reports text/plain whatever
            // the base would use.
            return _base.wrap(content);
        }
    }

    private final OutputFormatter _base;
}
