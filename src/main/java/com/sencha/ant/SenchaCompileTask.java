/*
 * Ant task that passes its assembled arguments to the compile command set. Each nested element
 * builds on ParseHelper: classpath and ignores add one option with no sub-command, while page and
 * metadata register under sub-command names. dispatchCommand creates a fresh compile command set
 * from getSencha and attaches it under "compile". It then dispatches the arguments and destroys
 * the set in finally, even if dispatch throws.
 */
package com.sencha.ant;

import com.sencha.command.Sencha;
import com.sencha.command.compile.CompileCommands;

public class SenchaCompileTask extends BaseDispatchTask
{
   public class Classpath extends ParseHelper
   {
      protected Classpath(BaseDispatchTask task)
      {
         // A null prefix puts the option on the compile command itself rather than on a
         // sub-command.
         super(task, null);
      }

      public void setValue(String path)
      {
         // value="lib/src" adds -classpath with lib/src.
         addOption("-classpath", path);
      }
   }

   public class Ignores extends ParseHelper
   {
      protected Ignores(BaseDispatchTask task)
      {
         super(task, null);
      }

      public void setValue(String ignores)
      {
         addOption("-ignores", ignores);
      }
   }

    public class Page extends ParseHelper
    {
        public void setInputPage(String in) {
            // These option names are passed as written, without a leading dash.
            addOption("input-file", in);
        }

        public void setOutputPage(String out) {
            addOption("output-page", out);
        }

        public void setName(String name) {
            addOption("name", name);
        }

        protected Page(BaseDispatchTask task) {
            // The "page" sub-command is prefixed before input-file, output-page and name.
            super(task, "page");
        }
    }

    public class Metadata extends ParseHelper
    {
        protected Metadata(BaseDispatchTask task) {
            // The metadata sub-command adds no options of its own here.
            super(task, "metadata");
        }
    }

   public Classpath createClasspath()
   {
      return new Classpath(this);
   }

   public Ignores createIgnores()
   {
      return new Ignores(this);
   }

   public Page createPage() {
        return new Page(this);
    }

    public Metadata createMetadata() {
        return new Metadata(this);
    }

   @Override
   protected void dispatchCommand(String[] cmd)
   {
      Sencha sencha = getSencha();
      CompileCommands compile = sencha.createCompile();
      // The command set is attached under the name "compile" before any arguments are dispatched
      // to it.
      compile.attach(sencha, "compile");
      try
      {
         compile.dispatch(cmd);
      }
      finally
      {
         compile.destroy();
      }
   }
}
