/*
 * Thread subclass whose two constructors pass arguments straight to Thread.
 */
package com.sencha.util;

public class BasicThread extends Thread {

	public BasicThread(ThreadGroup tg, Runnable r) { super(tg, r); }

	public BasicThread(Runnable r) { super(r); }
}
