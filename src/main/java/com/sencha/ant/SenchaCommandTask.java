/*
 * Runs a command line, given as the task's nested text, through a command from getSencha using the
 * task's directory and inherit flag, then destroys that command. Text chunks are joined with
 * nothing in between, and null or empty chunks are skipped.
 */
package com.sencha.ant;

import com.sencha.cli.AbstractCommand;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

public class SenchaCommandTask extends BaseAntTask
{
   private static final Logger _logger = SenchaLogManager.getLogger();

   public void addText(String text)
   {
      if(!StringUtil.isNullOrEmpty(text))
      {
         _text.append(text);
      }
   }

   public String getText()
   {
      return _text.toString();
   }

   public void setDir(String dir)
   {
      _curDir = dir;
   }

   public void setInheritAll(boolean inherit)
   {
      _inheritAll = inherit;
   }

   /**
    * Each call returns a new Property that this class does not keep.
    */
   public Property createProperty()
   {
      return new Property();
   }

    @Override
    public void doExecute()
    {
        AbstractCommand command = getCommand();
        if(_logger.isTraceEnabled())
        {
            _logger.trace("dispatching sencha command : {}{}",
                    StringUtil.NewLine, getText());
        }
        // formatSenchaCmdArgs splits the text into arguments; destroy is only reached when
        // dispatch returns normally.
        command.dispatch(formatSenchaCmdArgs(getText()));
        command.destroy();
    }

   protected AbstractCommand getCommand()
   {
       return getSencha(_curDir, _inheritAll);
   }

   private StringBuilder _text = new StringBuilder();
   /**
    * Child commands inherit settings unless inheritAll is set to false.
    */
   private boolean _inheritAll = true;
   private String _curDir;
}
