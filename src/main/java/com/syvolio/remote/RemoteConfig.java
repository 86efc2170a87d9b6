package com.syvolio.remote;

public class RemoteConfig {

	public RemoteConfig() {
		super();
	}
	
	/**
	 * Delay in milliseconds before retry_connect fires after a failed connection.
	 */
	public long getConnectionRetryDelay() {
		// 30 seconds
		return 30000L;
	}
	
	/**
	 * Milliseconds.
	 */
	public int getSqsConnectionTimeout() {
		// 20 seconds
		return 20000;
	}
	
	public int getSqsMaxErrorRetry() {
		// maximum number of retry attempts
		return 3;
	}
	
	public int getSqsSocketTimeout() {
		// 20 seconds
		return 20000;
	}

}
