/*
 * Callbacks for a request's outcome: an error message, or a text or JSON response with its id.
 */
package com.syvolio.client.api;

import org.json.JSONObject;

public interface IApiNetworkListener {
	void error(String message);

	void response(int requestId, String response);

	void response(int requestId, JSONObject response);
}
