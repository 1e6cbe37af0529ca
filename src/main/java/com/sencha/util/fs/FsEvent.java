/*
 * Carries a changed path and whether that path existed when the event was built.
 */
package com.sencha.util.fs;

public class FsEvent
  {
  private String _path;
  private boolean _exists;
  
  FsEvent(String path, boolean exists)
    {
    _path = path;
    _exists = exists;
    }

  public String getPath()
    {
    return _path;
    }

  public boolean getExists()
    {
    return _exists;
    }
  
  }
