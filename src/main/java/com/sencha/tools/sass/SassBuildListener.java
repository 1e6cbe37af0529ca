package com.sencha.tools.sass;

public interface SassBuildListener {
	/**
	 * This method is called when new build request is received.
	 */
	void buildStarted();

	/**
	 * This method is called when build has been completed successfully.
	 */
	void buildCompleted();

	/**
	 * Completes with an error message; the completion listener treats null or empty as success.
	 */
	void buildCompleted(String exception);

	Object waitForComplete();

	void setData(Object data);

}
