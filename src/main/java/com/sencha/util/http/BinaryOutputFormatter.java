/*
 * Formats binary content with the octet-stream type. wrap accepts a byte array or an InputStream
 * and throws ExState for any other type.
 */
package com.sencha.util.http;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExState;
import com.sencha.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryOutputFormatter implements OutputFormatter
{
    public String getMimeType()
    {
        return "application/octet-stream";
    }

    public Wrapper wrap(Object content)
    {
        if (content instanceof byte[])
        {
            var bytes = (byte[]) content;
            return new BinaryWrapper() {

                public void writeTo(OutputStream output) throws IOException
                {
                    // The whole array is written, and its length is the reported size.
                    output.write(bytes);
                }

                public int getSize()
                {
                    return bytes.length;
                }
            };
        }

        if (content instanceof InputStream)
        {
            var stream = (InputStream) content;
            return new BinaryWrapper() {

                public void writeTo(OutputStream output) throws IOException
                {
                    // The stream is closed after copying, so a wrapper can be written only once.
                    StreamUtil.copyAll(stream, output, StreamUtil.Close.INPUT);
                }

                public int getSize()
                {
                    try {
                        // available() is only the count readable without blocking, which may be
                        // less than the full length; an IOException is rethrown unchecked.
                        return stream.available();
                    }
                    catch (IOException ex) {
                        throw BasicException.raise(ex);
                    }
                }
            };
        }

        throw new ExState("Cannot determine wrapper type for {0}", content.getClass().getName());
    }
}
