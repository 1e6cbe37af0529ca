/*
 * A NamedObject whose subclass hook doDestroy() runs only on the first destroy() call, whether
 * that call comes directly or from finalize() at garbage collection.
 */
package com.sencha.util;

public class DestroyableNamedObject extends NamedObject implements Destroyable
   {
   private boolean _destroyed;

   public DestroyableNamedObject(String name)
      {
      super(name);
      }

   @Override
   public final void destroy()
      {
      if (!_destroyed)
         {
         _destroyed = true;
         doDestroy();
         }
      }

   @Override
   public final void finalize() throws Throwable
      {
      super.finalize();
      destroy();
      }

   protected void doDestroy()
      {
      }
   }
