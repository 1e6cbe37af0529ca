/*
 * Names an Action over FileEvent; watch tokens call its process method per event.
 */
package com.sencha.tools.watchers;

import com.sencha.util.functional.Action;

public interface FileEventHandler extends Action<FileEvent> {

}
