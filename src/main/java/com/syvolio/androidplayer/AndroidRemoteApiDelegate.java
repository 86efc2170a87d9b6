/*
 * Sends command requests over HTTP through a private Volley queue and reports each outcome to an
 * IApiNetworkListener. The constructor builds and starts an uncached queue. commandQueue builds a
 * POST through createJsonRequest, whose retry policy retries every failure except HTTP 401 and
 * 403. Success, HTTP errors and transport failures all end in one of the listener's two callbacks.
 */
package com.syvolio.androidplayer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.syvolio.client.api.IApiNetworkListener;
import com.syvolio.client.logging.Development;
import com.syvolio.player.PlayerConfig;
import com.syvolio.remote.RemoteNetwork;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class AndroidRemoteApiDelegate implements RemoteNetwork.ApiDelegate {
  protected static final String TAG = "RemoteNetwork";
  private static final String COMMAND_QUEUE_REQUEST_TAG = "RemoteRequests";

  private final RequestQueue queue;

  public AndroidRemoteApiDelegate() {
    final HurlStack stack = new HurlStack();
    final BasicNetwork network = new BasicNetwork(stack);
    // NoCache means responses are never served from a cache. start() launches the queue's
    // dispatcher threads, so requests added later run with no further calls.
    this.queue = new RequestQueue(new NoCache(), network);
    this.queue.start();

    Development.log("Lifecycle", String.format("Constructed instance %s@%s: %s",
        getClass().getSimpleName(), System.identityHashCode(this), this));
  }

  @Override
  public void commandQueue(final String requestData, final IApiNetworkListener listener) {
    final Response.ErrorListener onError = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(final VolleyError error) {
        // A failure that got an HTTP reply is reported as a response with that status and an empty
        // body. Timeouts and connection failures have no networkResponse, so they go to error
        // instead.
        if (error.networkResponse != null) {
          listener.response(error.networkResponse.statusCode, "");
        } else {
          listener.error(error.getLocalizedMessage());
        }
      }
    };

    // The requestData string is used as the request URL, and the POST carries no JSON body.
    final JsonObjectRequest request = createJsonRequest(
        Request.Method.POST,
        requestData,
        COMMAND_QUEUE_REQUEST_TAG,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(final JSONObject response) {
            listener.response(200, response);
          }
        },
        onError);

    this.queue.add(request);
  }

  private JsonObjectRequest createJsonRequest(final int method, final String url, final Object tag,
      final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
    final JsonObjectRequest request = new JsonObjectRequest(method, url, null, listener, errorListener);
    request.setTag(tag);
    // With a backoff multiplier of 1.0, Volley doubles the timeout after each failed attempt, for
    // example 5000 ms, then 10000, then 20000. This goes on until MAX_RETRIES is used up and the
    // error reaches onError.
    request.setRetryPolicy(new DefaultRetryPolicy(PlayerConfig.INITIAL_TIMEOUT, PlayerConfig.MAX_RETRIES, 1.0f) {
      @Override
      public void retry(final VolleyError error) throws VolleyError {
        //If it's a bad status code then stop now
        if (error.networkResponse != null) {
          if (HttpURLConnection.HTTP_UNAUTHORIZED == error.networkResponse.statusCode
              || HttpURLConnection.HTTP_FORBIDDEN == error.networkResponse.statusCode) {
            Development.trace(TAG, String.format("Failing on HTTP %d: %s, %s",
                error.networkResponse.statusCode, error, url));
            // Rethrowing ends retries at once, so a 401 or 403 reaches the error listener after a
            // single attempt.
            throw error;
          }
        }
        // getCurrentRetryCount() is read before super.retry increments it, hence the +1 to count
        // the failure just seen.
        Development.trace(TAG, String.format("Retry after (%d) failures: %s, %s",
            getCurrentRetryCount() + 1, error, url));
        super.retry(error);
      }
    });
    return request;
  }
}
