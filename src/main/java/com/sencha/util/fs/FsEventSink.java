/*
 * Receives FsEvent notifications for the paths it was registered for.
 */
package com.sencha.util.fs;

public interface FsEventSink
  {
  public void process(FsEvent ev);
  }
