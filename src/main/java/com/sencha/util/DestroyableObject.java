/*
 * Runs the subclass hook doDestroy() only on the first destroy() call. finalize() also calls
 * destroy(), so collection triggers it if it has not run yet.
 */
package com.sencha.util;

public class DestroyableObject implements Destroyable
   {
   private boolean _destroyed;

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
