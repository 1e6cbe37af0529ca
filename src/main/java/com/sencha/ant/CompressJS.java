/*
 * Ant task that minifies JavaScript with CmdJavascriptCompressor in the base task's two steps.
 * beginCompress buffers the whole source and creates a compressor configured with the build
 * environment of the project's base directory and with transpiling off; finishCompress writes the
 * compressed text and clears the buffer.
 */
package com.sencha.ant;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.tools.compressors.es6.CmdJavascriptCompressor;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Provides minification for JavaScript files.
 */
public class CompressJS extends CompressTask<CmdJavascriptCompressor>
{
  ////////////////////////////////////// Public methods

  public void setDisableOptimizations(boolean b)
  {
    _disableOptimizations = b;
  }

  public void setObfuscate(boolean b)
  {
    _obfuscate = b;
  }

  public void setPreserveSemi(boolean b)
  {
    _preserveSemi = b;
  }

  ////////////////////////////////////// CompressTask implementation

  @Override
  protected CmdJavascriptCompressor beginCompress(InputStreamReader reader) throws Exception
  {
    StringBuilderWriter writer = new StringBuilderWriter();
    StreamUtil.copyReaderToWriter(reader, writer);
    _data = writer.getBuilder().toString();

    CmdJavascriptCompressor compressor = new CmdJavascriptCompressor();

    // The environment is loaded again for each file, from the project base directory rather than
    // the source file's location.
    compressor.setBuildEnvironment(BuildEnvironment.load(null, getProject()
                                                                   .getBaseDir()));
    // With transpiling off, the compressor is asked only to minify, not to convert the source.
    compressor.setEnableTranspile(false);

    return compressor;
  }
  
  @Override
  protected void finishCompress(OutputStreamWriter writer, CmdJavascriptCompressor compressor) throws Exception
  {
    // Any header has already been written to this writer by the base task, so the compressed code
    // follows it.
    writer.write(compressor.compress(_data));
    _data = null;
  }

  ////////////////////////////////////// Private member data

  private boolean _disableOptimizations;
  private boolean _obfuscate = true;
  private boolean _preserveSemi;
  private String _data;

}
