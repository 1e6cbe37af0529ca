package com.sencha.ant;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Base task for minifying files.
 * @param <T> the compressor to use
 */
public abstract class CompressTask<T> extends BaseAntTask
{
  ////////////////////////////////////// Public properties

  public String getCharset()
  {
    return _charset;
  }
  
  public void setCharset(String charset)
  {
    _charset = charset;
  }
  
  /**
   * If true, the file will be recompressed even if the source file is
   * older than the output file.
   */
  public void setForce(boolean b)
  {
    _force = b;
  }
  
  public void setHeader(String header)
  {
    _header = header;
  }

  /**
   * The column at which ;\n is inserted, -1 to disable.
   */
  public int getLineBreak()
  {
    return _lineBreakColumn;
  }

  /**
   * The column at which ;\n is inserted, -1 to disable.
   */
  public void setLineBreak(int column)
  {
    _lineBreakColumn = column;
  }

  public void setOutDir(String outDir)
  {
    _outDir = outDir;
  }

  public void setOutFile(String outFile)
  {
    _outFile = outFile;
  }

  public void setSrcFile(String srcFile)
  {
    // With no outFile set before this call, the output defaults to the source, so the file is
    // compressed in place. An outFile set later still overrides it.
    _srcFile = srcFile;

    if (_outFile == null)
    {
      _outFile = srcFile;
    }
  }

  public boolean getVerbose()
  {
    return _verbose;
  }

  public void setVerbose(boolean b)
  {
    _verbose = b;
  }

  ////////////////////////////////////// BaseAntTask implementation

  @Override
  public void doExecute()
  {
    int wildcardPos = _srcFile.indexOf('*');

    if (wildcardPos >= 0)
    {
      // The counters live in an array so the anonymous filter can update them: [0] counts files
      // compressed and [1] counts files matched.
      final int[] counters = {0,0};
      final File outDir = new File(_outDir);
      final File srcDir = new File(_srcFile.substring(0, wildcardPos));
      final Pattern regex = Pattern.compile(".*" + _srcFile.substring(wildcardPos)
              .replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*"));

      srcDir.list(new FilenameFilter()
      {
        public boolean accept(File dir, String name)
        {
          if (regex.matcher(name).matches())
          {
            if (compressIf(new File(srcDir, name), new File(outDir, name)))
            {
              counters[0] += 1;
            }

            counters[1] += 1;
          }

          // Returning false keeps the listing empty, because the filter is used only to visit each
          // name.
          return false;
        }
      });

      _logger.info("Compressed {} of {} ({} up to date)", counters[0], counters[1], (counters[1] - counters[0]));
    }
    else
    {
      compressIf(new File(_srcFile), new File(_outFile));
    }
  }

  ////////////////////////////////////// Overrideable methods

  protected abstract T beginCompress(InputStreamReader reader) throws Exception;

  protected abstract void finishCompress(OutputStreamWriter writer, T compressor) throws Exception;

  ////////////////////////////////////// Private methods

  private boolean compressIf(File srcFile, File outFile)
  {
    boolean sameFile = PathUtil.getCanonicalPath(srcFile).equals(PathUtil.getCanonicalPath(outFile));

    // A file is skipped only when the task is not forced, source and output differ, and the source
    // is not newer. A missing output has lastModified 0, so it is always built, and in-place
    // compression always runs.
    if (!_force && !sameFile && srcFile.lastModified() <= outFile.lastModified())
    {
      if (_verbose)
      {
        _logger.debug("outfile is up to date ({})", outFile);
      }

      return false;
    }
    else
    {
      compress(srcFile, outFile);

      return true;
    }
  }

  private void compress(File srcFile, File outFile)
  {
    // just to calculate the compression percentage
    long initialSize;
    long finalSize;

    String charset = _charset;

    // An unset or unsupported charset falls back to UTF-8.
    if (charset == null || !Charset.isSupported(charset))
    {
      charset = "UTF-8";
    }

    if (_verbose)
    {
      _logger.debug("Charset {}", charset);
    }

    InputStreamReader reader = null;
    OutputStreamWriter writer = null;

    try
    {
      initialSize = srcFile.length();

      // read the source file and hand it to the compressor
      reader = createInputStreamReader(srcFile, charset);
      _logger.info("srcfile: {} ({} bytes)", srcFile, initialSize);
      
      T compressor = beginCompress(reader);

      // The output is built in memory and written only once the compressor has succeeded, so a
      // failure leaves the output, possibly the source itself, as it was.
      close(reader);
      reader = null;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      writer = new OutputStreamWriter(buffer, charset);
      _logger.info("outfile: {}", outFile);

      if (_header != null)
      {
        writer.write("/*\n" + _header + "\n*/\n");
      }

      finishCompress(writer, compressor);
      
      close(writer);
      writer = null;
      FileUtil.writeFileData(outFile, buffer.toByteArray(), FileUtil.PathHandling.MUST_BE_PRESENT);
      finalSize = outFile.length();

      // avoid integer division by rounding.
      long savings = Math.round(((double) (initialSize - finalSize) / initialSize) * 1000) / 10;

      // Savings is a whole percent. For 1000 bytes down to 600, round(0.4 * 1000) = 400, then 400
      // / 10 = 40.
      _logger.info("Compressed size {} bytes. Saved {} bytes ({} %)", finalSize, (initialSize - finalSize), savings);
    }
    catch (Exception e)
    {
      // The failure is rethrown so the task fails (execute reports it to the listeners); in
      // wildcard mode the remaining files are not processed.
      _logger.error("Compress failed: {}", e.getMessage());
      throw BasicException.raise(e);
    }
    finally
    {
      close(reader);
      close(writer);
    }
  }

  private String _charset;
  private String _outDir;
  private String _outFile;
  private String _srcFile;
  private boolean _force;
  private String _header;

  private int _lineBreakColumn = -1;
  private boolean _verbose;

  private static final Logger _logger = SenchaLogManager.getLogger();
}
