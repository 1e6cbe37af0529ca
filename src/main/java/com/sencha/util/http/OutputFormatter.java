package com.sencha.util.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A model for formatting content that is to be sent back to a responder and
 * exposes formatted content to the client. The implementation of this interface
 * is responsible for serializing the object to text and noting that text's type
 * via {@link #getMimeType()}.
 */
public interface OutputFormatter {

  /**
   * A wrapper of content that is to be sent. This is exposed as a compact way
   * for formatters to hand off content (via its implementations).
   */
  public static interface Wrapper {

    /**
     * The size (in bytes) of the content or {@code -1} if not known.
     */
    public int getSize();
  }

  /**
   * A wrapper of binary content. This is returned from the
   * {@link OutputFormatter#wrap(Object)} method if the content is binary.
   */
  public interface BinaryWrapper extends Wrapper {

    /**
     * Writes this content to the given output stream.
     */
    public void writeTo(OutputStream output) throws IOException;
  }

  /**
   * An abstract base class for content wrapper that are text-based initialized
   * with some object.
   */
  public static abstract class PrintWrapper implements Wrapper {

    /**
     * Returns size of text based content. The default implementation returns
     * {@code -1} since this is not known.
     */
    public int getSize() {
      // Text is written through a writer whose byte length is not known in advance, so no
      // Content-Length is set for it.
      return -1;
    }

    /**
     * Writes this content to the given writer.
     */
    public abstract void writeTo(PrintWriter pw) throws IOException;
  }

  /**
   * The MIME type (i.e., "text/html") of the content as it will be written to
   * the client.
   */
  public String getMimeType();

  /**
   * Returns a {@link Wrapper} that exposes this content for writing.
   *
   * @param content An object to be converted to output.
   * @return A new instance of the transforming wrapper initialized on that
   *         content.
   */
  public Wrapper wrap(Object content);

}
