/*
 * A request's outcome: its id, and whether it succeeded or was forbidden.
 */
package com.syvolio.client.api;

public interface IResponse {
	public int getRequestId();
	
	public boolean isSuccess();
	
	public boolean isForbidden();
}
