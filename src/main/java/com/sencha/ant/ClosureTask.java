/*
 * Ant task that minifies JavaScript with ClosureCompressor, configured through nested option
 * elements. The base compress task calls beginCompress with the source reader, which buffers the
 * whole text in a field, and then finishCompress, which hands over the collected options and
 * writes the compressed result. The buffer is cleared after each file so the next one starts
 * fresh.
 */
package com.sencha.ant;

import com.sencha.tools.compressors.closure.ClosureCompressor;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringBuilderWriter;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClosureTask extends CompressTask<ClosureCompressor>
{
  ////////////////////////////////////// Public static properties

  public class Option
  {
    /**
     * Constructing an option registers it with the task, so creating it through createOption is
     * all that is needed to collect it.
     */
    public Option() { _opts.add(this); }

    public String getName() { return _name; }
    public void setName(String name) { _name = name; }

    public Object getValue() { return _value; }
    public void setValue(Object value) { _value = value; }

    private String _name;
    private Object _value;
  }

  public Option createOption() { return new Option(); }

  private Map<String, Object> getOptions()
  {
    Map<String, Object> opts = new HashMap<String, Object>();

    for (Option o : _opts)
    {
      // Options are keyed by name, so a repeated name keeps the later option's value; values are
      // passed on as set.
      opts.put(o.getName(), o.getValue());
    }

    return opts;
  };

  ////////////////////////////////////// CompressTask implementation

  @Override protected ClosureCompressor beginCompress(InputStreamReader reader) throws Exception
  {
    StringBuilderWriter writer = new StringBuilderWriter();
    StreamUtil.copyReaderToWriter(reader, writer);
    _data = writer.getBuilder().toString();
    return new ClosureCompressor();
  }

  @Override protected void finishCompress(OutputStreamWriter writer, ClosureCompressor compressor) throws Exception
  {
    compressor.setOptions(getOptions());
    writer.write(compressor.compress(_data));
    // Releases the buffered source; beginCompress fills it again for each file.
    _data = null;
  }

  ////////////////////////////////////// Private member data

  private List<Option> _opts = new ArrayList<Option>();
  private String _data;
}
