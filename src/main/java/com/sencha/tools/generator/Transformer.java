/*
 * Base for content transformers: subclasses supply only the string transform. The file forms read
 * the input as Unicode text, transform it, collapse duplicate line endings and write the result.
 */
package com.sencha.tools.generator;

import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.Map;

public abstract class Transformer {
  public abstract String transform(String data, Map<String,Object> context);

  public String transform(File file, Map<String,Object> context) {
    return transform(FileUtil.readUnicodeFile(file), context);
  }

  public void transform(File input, File output, Map<String,Object> context) {
    String transformed = transform(input, context);

    // Remove multiple blank lines when writing files
    transformed = StringUtil.removeDuplicateLineEndings(transformed);

    FileUtil.writeFile(output, transformed);
  }
}
