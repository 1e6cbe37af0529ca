package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExTransfer;
import com.sencha.logging.SenchaLogManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * A utility for working with streams.
 */
public class StreamUtil {
	
	/**
	 * Shared logger for the stream utilities.
	 */
	public static final Logger _logger = SenchaLogManager.getLogger();
	
	/**
	 * The default buffer size in bytes.
	 */
	public static int DefaultBuffSize = 16384;

	/**
	 * Reads the lines from a URL.
	 * 
	 * @param url
	 *            The URL.
	 * @return The lines array.
	 */
	public static String[] readLines (URL url) {
		return readLines(url, null);
	}
	
	/**
	 * Reads the lines from a URL.
	 * 
	 * @param url
	 *            The URL.
	 * @return The lines array.
	 */
	public static String[] readLines (URL url, Transform<String> xform) {
		try {
			return readLinesAndClose(url.openStream(), xform);
		}
		catch (final FileNotFoundException ex) {
			throw new ExNotFound(ex, "Cannot read \"{0}\"", url.toString())
					.raise();
		}
		catch (final Exception ex) {
			throw BasicException.raise(ex);
		}
	}
	
	public static String[] readLinesAndClose (InputStream stream) {
		return readLinesAndClose(stream, null);
	}

	/**
	 * Reads all lines from an input stream, and closes the stream.
	 * 
	 * @param stream
	 *            The input stream.
	 * @return The lines.
	 */
	public static String[] readLinesAndClose (InputStream stream, Transform<String> xform) {
		try {
			// Decodes with the platform default charset, not CharsetDetector.
			final Reader reader = new InputStreamReader(stream);
			final BufferedReader bufReader = new BufferedReader(reader);
			final ArrayList<String> lines = new ArrayList<String>();
			
			while(true) {
				final String line = bufReader.readLine();
				
				String str = line;
				
				if(line == null) {
					break;
				}
				
				if(xform != null) {
					// lines transformed to null are dropped
					str = xform.transform(line);
					if(str != null) {
						lines.add(str);
					}
				}
				else {
					lines.add(str);
				}
			}
			
			return lines.toArray(new String[lines.size()]);
		}
		catch (final Exception ex) {
			throw BasicException.raise(ex);
		}
		finally {
			close(stream);
		}
	}
	
	/**
	 * Selects which streams copyAll closes once copying ends. A null value closes neither.
	 */
	public static enum Close {
		INPUT,
		OUTPUT,
		BOTH
	}

	/**
	 * Closes an input stream, ignoring any errors.
	 * 
	 * @param stream
	 *            The input stream to close.
	 * @return {@code null} always.
	 */
	public static InputStream close (InputStream stream) {
		// Returning null lets callers write "s = close(s);" to clear the reference.
		if (stream != null) {
			try {
				stream.close();
			}
			catch (final Exception ex) {
			}
		}

		return null;
	}
	
	/**
	 * Closes an output stream, ignoring any errors.
	 * 
	 * @param stream
	 *            The output stream to close.
	 * @return {@code null} always.
	 */
	public static OutputStream close (OutputStream stream) {
		if (stream != null) {
			try {
				// Flushing happens before closing, so buffered bytes are written. Errors are
				// discarded.
				stream.flush();
				stream.close();
			}
			catch (final Exception ex) {
			}
		}

		return null;
	}
	
	public static Reader close (Reader reader) {
		if(reader != null) {
			try {
				reader.close();
			}
			catch (Exception ex) {
				
			}
		}
		
		return null;
	}
	
	public static Writer close (Writer writer) {
		if(writer != null) {
			try {
				writer.close();
			}
			catch (Exception ex) {
				
			}
		}
		
		return null;
	}

	private static final Charset _defaultReadEncoding = CharsetDetector.DefaultCharset;
	private static final Charset _defaultWriteEncoding = CharsetDetector.DefaultCharset;
	
	public static InputStreamReader createInputStreamReader (InputStream stream, Charset charset, boolean closeOnFail) {
		InputStreamReader reader = null;
		
		try {
			reader = new InputStreamReader(stream, charset);
		}
		finally {
			// The stream is closed only when constructing the reader threw, which leaves reader
			// null.
			if(closeOnFail && reader == null) {
				close(stream);
			}
		}
		
		return reader;
	}
	
	public static InputStreamReader createInputStreamReader (InputStream stream, boolean closeOnFail) {
		return createInputStreamReader(stream, _defaultReadEncoding, closeOnFail);
	}
	
	public static InputStreamReader createInputStreamReader (File file, Charset charset) {
		try {
			return createInputStreamReader(new FileInputStream(file), charset, true);
		}
		catch (FileNotFoundException ex) {
			throw new ExNotFound(ex, "Cannot read file \"{0}\"", file.toString()).raise();
		}
	}
	
	public static InputStreamReader createInputStreamReader (File file) {
		return createInputStreamReader(file, _defaultReadEncoding);
	}
	
	public static OutputStreamWriter createOutputStreamWriter (File file, Charset charset) {
		return createOutputStreamWriter(file, charset, false);
	}
	
	public static OutputStreamWriter createOutputStreamWriter (File file, Charset charset, boolean append) {
		FileOutputStream stream = null;
		
		OutputStreamWriter writer = null;
		try {
			stream = new FileOutputStream(file, append);
			writer = new OutputStreamWriter(stream, charset);
		}
		catch (FileNotFoundException ex) {
			throw new ExNotFound(ex, "Cannot read file \"{0}\"", file.toString()).raise();
		}
		finally {
			
			// If the writer could not be created, close the file stream that was already opened so
			// it is not left open.
			if(writer == null) {
				close(stream);
			}
		}
		
		return writer;
	}
	
	public static OutputStreamWriter createOutputStreamWriter (File file) {
		return createOutputStreamWriter(file, _defaultWriteEncoding);
	}
	
	public static void copyReaderToWriter (InputStreamReader input, Writer output) {
		
		try {
			
			char [] buff = new char [DefaultBuffSize];
			int read = 0;
			
			// Stops on a read of 0 as well as on end of stream (-1). Neither stream is closed
			// here.
			while((read = input.read(buff)) > 0) {
				output.write(buff, 0, read);
			}
		}
		catch (Exception ex) {
			throw new ExTransfer(ex).raise();
		}
	}

	/**
	 * Copies bytes from the input stream to the output stream.
	 * 
	 * @param input
	 *            The input stream.
	 * @param output
	 *            The output stream.
	 */
	public static void copyAll (final InputStream input, final OutputStream output, Close cloze) {
		byte [] buff = null;
		
		try {
			
			if(input instanceof FileInputStream && output instanceof FileOutputStream) {
				final FileChannel inputChannel = ((FileInputStream) input).getChannel();
				final FileChannel outputChannel = ((FileOutputStream) output).getChannel();
				// Copies from the channel's current position, repeating transferTo until the end
				// of the input is reached.
				long pos = inputChannel.position();
				final long size = inputChannel.size();
				while (pos < size) {
					pos += inputChannel.transferTo(pos, size - pos, outputChannel);
				}
				inputChannel.position(pos);
			}
			else {
				buff = getBuffer();

				int got = 0;
				// Unlike copyReaderToWriter, reads of 0 bytes are skipped rather than ending the
				// copy; only -1 stops it.
				while ((got = input.read(buff)) > -1) {
					if (got > 0) {
						output.write(buff, 0, got);
					}
				}
			}
		}
		catch (final Exception ex) {
			throw new ExFile(ex).raise();
		}
		finally {
			// The buffer goes back to the pool even when the copy fails.
			releaseBuffer(buff);
			
			if (cloze == Close.INPUT || cloze == Close.BOTH) {
				close(input);
			}
			
			if(cloze == Close.OUTPUT || cloze == Close.BOTH) {
				close(output);
			}
		}
	}
	
	/**
	 * Copies bytes from a string to an output stream.
	 * 
	 * @param input
	 *            The string.
	 * @param stream
	 *            The output stream.
	 */
	public static void copyAll (final String input, final OutputStream stream) {
		copyAll(input, stream, null);
	}
	
	public static void copyAll (final String input, final OutputStream stream, final Close cloze) {
		copyAll(StringUtil.getInputStream(input), stream, cloze);
	}

	/**
	 * Copies bytes from the input stream to the output stream.
	 * 
	 * @param input
	 *            The input stream.
	 * @param output
	 *            The output stream.
	 */
	public static void copyAll (final InputStream input,
			final OutputStream output)
	{
		copyAll(input, output, null);
	}
	
	/**
	 * Copies bytes from the input stream to the output file.
	 * 
	 * @param input
	 *            The input stream.
	 * @param output
	 *            The output file.
	 */
	public static void copyAll (final InputStream input, final File output) {
		try {
			
			OutputStream out = new FileOutputStream(output);
			
			copyAll(input, out, Close.OUTPUT);
		}
		catch (FileNotFoundException ex) {
			// The exception is raised without a throw statement, so whether this method exits on a
			// missing file depends on raise() throwing.
			new ExNotFound(ex, "File not found: {0}", output).raise();
		}
	}
	
	public static void copyAll (final InputStream input, final File output, final Close cloze) {
		try {
			
			OutputStream out = new FileOutputStream(output);
			
			// the file stream opened here is always closed
			Close c = (cloze == Close.INPUT || cloze == Close.BOTH) ? Close.BOTH : Close.OUTPUT;
			copyAll(input, out, c);
		}
		catch (FileNotFoundException ex) {
			new ExNotFound(ex, "File not found: {0}", output).raise();
		}
	}

	public static FileInputStream openFileInput (final File file) {
		try {
			return new FileInputStream(file);
		}
		catch (FileNotFoundException ex) {
			throw new ExNotFound(ex, "File not found: {0}", file).raise();
 		}
	}

	public static FileOutputStream openFileOutput (final File file) {
		return openFileOutput(file, false);
	}
	
	public static FileOutputStream openFileOutput (final File file, boolean append) {
		try {
			return new FileOutputStream(file, append);
		}
		catch (FileNotFoundException ex) {
			throw new ExNotFound(ex, "File not found: {0}", file).raise();
		}
	}

	@Deprecated
	public static void copyStreams (InputStream input, OutputStream output) {
		try {
			copyAll(input, output);
		}
		finally {
			// Only file streams are closed here; other stream types are left open.
			if (input instanceof FileInputStream) {
				close(input);
			}

			if (output instanceof FileOutputStream) {
				close(output);
			}
		}
	}

	/**
	 * Reads all text from a URL.
	 * 
	 * @param url
	 *            The URL.
	 * @return The text.
	 */
	public static String readAll (URL url) {
		InputStream stream = null;
		try {
			stream = url.openStream();
			return readAll(stream);
		}
		catch (final FileNotFoundException ex) {
			throw new ExNotFound(ex, "Not found: {0}", url.toString()).raise();
		}
		catch (final Exception ex) {
			throw new ExTransfer(ex).raise();
		}
		finally {
			close(stream);
		}
	}

	/**
	 * Reads all bytes from an input stream and returns them as a string. This
	 * method will attempt to determine the encoding of the bytes, and use the
	 * appropriate character set.
	 * 
	 * @param stream
	 *            The input stream.
	 * @return The string.
	 */
	public static String readAll (InputStream stream) {
		return readAll(stream, null);
	}
	
	public static String readAll (InputStream stream, Charset charset) {
		
		if(charset == null) {
			// With no charset given, the encoding is detected from the bytes.
			return CharsetDetector.decodeBytes(readAllData(stream));
		}
		
		return new String(readAllData(stream), charset);
	}
	
	public static String readAllAndClose (InputStream stream, Charset charset) {
		
		try {
			return readAll(stream, charset);
		}
		finally {
			close(stream);
		}
	}
	
	public static String readAllAndClose (InputStream stream) {
		return readAllAndClose(stream, null);
	}
	
	public static byte [] readAllData (InputStream stream) {
		ByteArrayOutputStream out = null;
		
		try {
			out = new ByteArrayOutputStream();
			// Copies without closing the input stream; closing it is left to the caller.
			copyAll(stream, out);
			return out.toByteArray();
		}
		finally {
			close(out);
		}
	}
	
	/**
	 * Gets the byte buffer.
	 * 
	 * @return The next available byte buffer.
	 */
	public static byte[] getBuffer () {

		// The pool is last-in, first-out and grows without limit. Returned buffers may be smaller
		// than the current DefaultBuffSize if that value was changed.
		synchronized (_bufferPool) {
			if (!_bufferPool.isEmpty()) {
				return _bufferPool.remove(_bufferPool.size() - 1);
			}
		}

		return new byte[DefaultBuffSize];
	}
	
	/**
	 * Releases a buffer obtained by {@link #getBuffer()}.
	 * 
	 * @param buf
	 *            The buffer to release.
	 */
	public static void releaseBuffer (byte [] buf) {
		// Releasing the same buffer twice would let two callers share it.
		if(buf != null) {
			synchronized(_bufferPool) {
				_bufferPool.add(buf);
			}
		}
	}

	private static final List<byte[]> _bufferPool = new ArrayList<byte[]>();
	
	public static void writeDataAndClose (Writer writer, String data) {
		writeData(writer, data);
		// writeData throws before the writer is closed if writing fails.
		closeWriter(writer);
	}
	
	public static void writeData (Writer writer, String data) {
		try {
			writer.write(data);
		}
		catch (Exception ex) {
			throw BasicException.raise(ex);
		}
	}
	
	public static void closeWriter (Writer writer) {
		try {
			writer.flush();
			writer.close();
		}
		catch (Exception ex) {
			throw BasicException.raise(ex);
		}
	}
	
	public static Writer createWriter (String file, boolean append) {
		return createWriter(new File(file), append);
	}
	
	public static Writer createWriter (File file, boolean append) {
		
		Writer writer = null;
		
		try {

			final FileOutputStream stream = openFileOutput(file, append);
			// Closing this writer also closes the underlying file stream explicitly.
			final OutputStreamWriter streamWriter = new OutputStreamWriter(stream, CharsetDetector.DefaultCharset) {
				@Override
				public void close () throws IOException {
					super.close();
					stream.close();
				}
			};
			
			writer = streamWriter;
		}
		catch (Exception ex) {
			throw BasicException.raise(ex);
		}
		
		return writer;
	}
}
