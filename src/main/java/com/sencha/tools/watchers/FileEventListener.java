/*
 * Callbacks per change kind, each receiving the affected path as a string.
 */
package com.sencha.tools.watchers;

public interface FileEventListener {

  public void onCreated( final String path );
  public void onDeleted( final String path );
  public void onModified( final String path );

}
