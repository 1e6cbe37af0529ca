/*
 * Adapts FileEvent dispatch to per-kind callbacks: process sends CREATED and DELETED to their
 * hooks and every other type to onModified, whose empty defaults subclasses override as needed.
 */
package com.sencha.tools.watchers;

public abstract class BaseFileEventListener implements FileEventHandler, FileEventListener {

  public BaseFileEventListener(){
  }

  public void process( FileEvent input ){
    switch( input.getType() ){
      case CREATED: onCreated( input.getPath() ); break;
      case DELETED: onDeleted( input.getPath() );break;
      case MODIFIED: 
      default:
        onModified( input.getPath() );
    }
  }

  public void onModified( final String path ){
  
  }

  public void onCreated( final String path ){
  
  }

  public void onDeleted( final String path ){
  
  }

}
