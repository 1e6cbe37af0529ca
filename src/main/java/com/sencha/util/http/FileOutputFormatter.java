/*
 * Sends a file or directory as the response body: a regular file is copied byte for byte, anything
 * else is zipped from its FileInfo zip sources. Fluent setters configure a MIME type, which is
 * reported only after enableMimeType(true). wrap ignores its content argument and always uses the
 * constructor's file.
 */
package com.sencha.util.http;

import com.sencha.util.FileInfo;
import com.sencha.util.StreamUtil;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;

public class FileOutputFormatter implements OutputFormatter
{
    public FileOutputFormatter(File file)
    {
        _file = file;
        _length = _file.length();
    }

    public FileOutputFormatter enableMimeType(boolean enable)
    {
        // Off by default, so getMimeType returns null until this is enabled.
        _enableMimeType = enable;
        return this;
    }

    public FileOutputFormatter setMimeType(String mimeType)
    {
        _mimeType = mimeType;
        return this;
    }

    public FileOutputFormatter detectMimeType(ServletContext context)
    {
        // ServletContext.getMimeType returns null for an unknown extension; this does not enable
        // reporting.
        setMimeType(context.getMimeType(_file.getName()));
        return this;
    }

    //
    //--------------------------------------------------------------------------------
    // Over-ridden methods
    //--------------------------------------------------------------------------------
    //

    public String getMimeType()
    {
        return (_enableMimeType) ? _mimeType : null;
    }

    public Wrapper wrap(Object content)
    {
        return new BinaryWrapper() {

            private void writeFileContent(OutputStream output)
            {
                // Opens a new input on every write and closes it after copying.
                StreamUtil.copyAll(StreamUtil.openFileInput(_file), output, StreamUtil.Close.INPUT);
            }

            private void writeZipContent(OutputStream output)
            {
                var fi = new FileInfo(_file);
                ZipUtil.zip(output, fi.getAllZipSources());
            }

            public void writeTo(OutputStream output) throws IOException
            {
                // The file-or-directory choice is made when writing, not at construction.
                if (_file.isFile())
                    writeFileContent(output);
                else
                    writeZipContent(output);
            }

            public int getSize()
            {
                // A directory reports size 0 because the zip length is not known before it is
                // written.
                return (_file.isFile()) ? (int) _file.length() : 0;
            }
        };
    }

    //
    //--------------------------------------------------------------------------------
    // Private data
    //--------------------------------------------------------------------------------
    //

    private File _file;
    private long _length;
    private boolean _enableMimeType;
    /**
     * Default reported when enabled without setMimeType or detectMimeType.
     */
    private String _mimeType = "application/octet-stream";
}
