/*
 * Ant task that minifies CSS with YuiCssCompressor in the base task's two steps: beginCompress
 * reads the whole source into a field, and finishCompress compresses it and clears the field.
 */
package com.sencha.ant;

import com.sencha.tools.compressors.yui.YuiCssCompressor;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Provides minification for CSS files.
 */
public class CompressCSS extends CompressTask<YuiCssCompressor>
{
  ////////////////////////////////////// CompressTask implementation

  @Override
  protected YuiCssCompressor beginCompress(InputStreamReader reader) throws Exception
  {
    StringBuilderWriter writer = new StringBuilderWriter();
    StreamUtil.copyReaderToWriter(reader, writer);
    _data = writer.getBuilder().toString();

    return new YuiCssCompressor();
  }

  @Override
  protected void finishCompress(OutputStreamWriter writer, YuiCssCompressor compressor) throws Exception
  {
    // The line-break column comes from the base task and is -1, meaning disabled, unless lineBreak
    // was set.
    writer.write(compressor.compress(_data, getLineBreak()));
    _data = null;
  }

  ////////////////////////////////////// Private member data

  private String _data;
}
