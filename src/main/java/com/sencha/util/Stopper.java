package com.sencha.util;

/**
 * An instance that can be stopped and waited on.
 */
public interface Stopper {
	
	/**
	 * A participant that can attach itself to a Stopper.
	 */
	public interface Member {

		public void join (Stopper stopper);
	}

	/**
	 * An opaque string used to stop the instance.
	 * 
	 * @return The string used to stop the instance.
	 */
	public String getStopToken ();

	/**
	 * Stops the instance.
	 */
	public void stop ();

	/**
	 * Waits for the {@link #stop()} method to be called.
	 */
	public void waitForStop ();
}
