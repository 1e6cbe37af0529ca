/*
 * Logs a message to the logger named "sencha-ant-logger", with Ant property references expanded,
 * at a level taken from the level attribute.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;

import org.slf4j.Logger;

public class SenchaEchoTask extends BaseAntTask
{
    private static final Logger _logger =
            SenchaLogManager.getLogger("sencha-ant-logger");

    @Override
    protected void doExecute() {

      String message = getProject().replaceProperties(getMessage());
      
      // The level recognizes warning, error and debug; any other value, or none, logs at info.
      // level="ERROR" is lowercased to error by setLevel.
      if("warning".equals(_level)) {
         _logger.warn(message);
      } else if("error".equals(_level)) {
         _logger.error(message);
      } else if("debug".equals(_level)) {
         _logger.debug(message);
      } else {
         _logger.info(message);
      }
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public String getLevel()
    {
      return _level;
    }

    public void setLevel(String level) {
        this._level = level.toLowerCase();
    }

    /**
     * Nested text replaces any message set earlier instead of appending to it.
     */
    public void addText(String text) {
        this._message = text;
    }

    private String _message;
    private String _level;
}
