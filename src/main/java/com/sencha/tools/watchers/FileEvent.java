/*
 * Holds one observed change: an absolute path, whether it was created, deleted or modified, and
 * where the observation came from.
 */
package com.sencha.tools.watchers;

public class FileEvent {
  
  public enum Type{CREATED,DELETED,MODIFIED}
  /**
   * The notification service uses FILESYSTEM for per-entry events, WATCHKEY for the watched
   * directory itself and CALCULATED for existence changes it infers.
   */
  public enum Source{FILESYSTEM,WATCHKEY,CALCULATED}
  private Source _source = Source.FILESYSTEM;
  private String _path;
  private Type _type;

  public FileEvent(String absPath,Type type,Source source) {
    _path = absPath;
    _type = type;
    _source = source;
  }

  public String getPath() {
    return _path;
  }

  public Type getType() {
    return _type;
  }

  public Source getSource(){
    return _source;
  }
  
}
