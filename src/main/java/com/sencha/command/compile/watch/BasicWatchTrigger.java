/*
 * Default trigger hooks: doStop always returns false and processTriggerAction always returns true.
 */
package com.sencha.command.compile.watch;

public class BasicWatchTrigger {

    public boolean doStop() {
      return false;
    }
    public boolean processTriggerAction(WatchContext context){
        return true;
    }

}
