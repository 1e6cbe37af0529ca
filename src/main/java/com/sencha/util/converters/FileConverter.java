/*
 * Converts values to File by wrapping their string form in a new File object.
 */
package com.sencha.util.converters;

import java.io.File;

public class FileConverter extends ParsingConverter<File> {

  public FileConverter() {
    super(File.class);
  }

  @Override
  protected Object parse(String s) {
    return new File(s);
  }

}
