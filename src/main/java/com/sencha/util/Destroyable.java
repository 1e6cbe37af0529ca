/*
 * Contract for objects that release their resources through an explicit destroy() call.
 */
package com.sencha.util;

public interface Destroyable
   {
   void destroy();
   }
