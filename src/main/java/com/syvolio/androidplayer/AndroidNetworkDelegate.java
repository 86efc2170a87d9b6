/*
 * Sends the player's HTTP calls through one Volley request queue and turns each Volley outcome
 * into a call on the caller's listener. Every public request method builds a success listener and
 * an error listener, creates a tagged request through one of the two private builders, and adds it
 * to the queue. A success reports status 200 with the body. An HTTP error reports the real status
 * code with a body placeholder, and a failure with no HTTP response reports only the error
 * message. Requests are tagged as media or schedule so each family can be cancelled as a group.
 */
package com.syvolio.androidplayer;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.syvolio.client.api.IApiNetworkListener;
import com.syvolio.client.logging.Development;
import com.syvolio.player.PlayerConfig;
import com.syvolio.player.network.IMediaNetworkListener;
import com.syvolio.player.network.Network;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Network connectivity delegate implementation.
 */
public class AndroidNetworkDelegate implements Network.Delegate<Uri, byte[]> {

    /**
     * Log tag for the retry and fail-fast traces written by the JSON retry policy.
     */
    private static final String TAG = "NETWORK";

    /**
     * Tag for identifying in-flight schedule requests for later cancellation.
     */
    private static final Object SCHEDULE_REQUEST_TAG = "SCHEDULE_REQUEST";

    /**
     * Tag for identifying in-flight media requests for later cancellation.
     */
    private static final Object MEDIA_REQUEST_TAG = "MEDIA_REQUEST";

    /**
     * Volley request queue.
     */
    private final RequestQueue queue;

    /**
     * The queue has no cache, so every request goes to the network; it is started here so that
     * requests added later are dispatched at once.
     */
    public AndroidNetworkDelegate() {
        final HurlStack stack = new HurlStack();
        final BasicNetwork network = new BasicNetwork(stack);
        this.queue = new RequestQueue(new NoCache(), network);
        this.queue.start();
        Development.log("Lifecycle", String.format("Constructed instance %s@%s: %s", this.getClass().getSimpleName(), System.identityHashCode(this), this));
    }

    @Override
    public Uri key(final String key) {
        // Turns the string key into an Android Uri so it can be used as the delegate's key type.
        return Uri.parse(key);
    }

    @Override
    public void mediaNextRequest(final String uri, final IApiNetworkListener listener) {
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                if (null != error.networkResponse) {
                    // Stays as the literal text "null" if the error body cannot be decoded as
                    // UTF-8.
                    String data = "null";
                    try {
                        data = new String(error.networkResponse.data, "UTF-8");
                    } catch (final Exception e) {
                    }

                    // An HTTP error such as 404 is passed on with its real status code and the
                    // server's error body as text.
                    listener.response(error.networkResponse.statusCode, data);
                } else {
                    // No networkResponse means the request failed without an HTTP reply, for
                    // example on a timeout or with no connection, so only the message can be
                    // reported.
                    listener.error(error.getLocalizedMessage());
                }
            }
        };
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // The JSON listener receives only the parsed object, so success is always reported
                // as 200 whatever 2xx code the server sent.
                listener.response(200, response);
            }
        };

        // Initiate the request.
        final int method = Request.Method.GET;
        // Uses the media tag, so cancelMediaRequests also cancels this JSON call.
        final JsonObjectRequest request = createJsonRequest(method, uri, MEDIA_REQUEST_TAG, responseListener, errorListener);
        this.queue.add(request);
    }

    @Override
    public void mediaRequest(final String uri, final IMediaNetworkListener<byte[]> listener) {
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                if (null != error.networkResponse) {
                    // An HTTP error carries no payload to the listener: an empty array with length
                    // 0 and the real status code.
                    listener.response(error.networkResponse.statusCode, new byte[0], 0);
                } else {
                    listener.error(error.getLocalizedMessage());
                }
            }
        };
        final Response.Listener<byte[]> responseListener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] response) {
                // The length passed is the whole array, because the media request hands over the
                // response body unchanged.
                listener.response(200, response, response.length);
            }
        };

        // Initiate the request.
        final int method = Request.Method.GET;
        // Media downloads go through createMediaRequest, which has its own retry policy and no
        // fail-fast on 401 or 403.
        final Request<byte[]> request = createMediaRequest(method, uri, MEDIA_REQUEST_TAG, responseListener, errorListener);
        this.queue.add(request);
    }

    @Override
    public void scheduleRequest(final String uri, final IApiNetworkListener listener) {
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // handle response error
                if (null != error.networkResponse) {
                    // Unlike mediaNextRequest, the error body is dropped and an empty string is
                    // reported with the status code.
                    listener.response(error.networkResponse.statusCode, "");
                } else {
                    listener.error(error.getLocalizedMessage());
                }
            }
        };
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // handle response
                listener.response(200, response);
            }
        };

        // Initiate the request.
        final int method = Request.Method.GET;
        // The schedule tag groups this request with scheduleUpdates for cancelSchedule Requests.
        final JsonObjectRequest request = createJsonRequest(method, uri, SCHEDULE_REQUEST_TAG, responseListener, errorListener);
        this.queue.add(request);
    }

    /**
     * Same handling as scheduleRequest, but sent as a POST; createJsonRequest passes a null JSON
     * object, so no request body is attached.
     */
    @Override
    public void scheduleUpdates(final String uri, final IApiNetworkListener listener) {
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // handle response error
                if (null != error.networkResponse) {
                    listener.response(error.networkResponse.statusCode, "");
                } else {
                    listener.error(error.getLocalizedMessage());
                }
            }
        };
        final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // handle response
                listener.response(200, response);
            }
        };

        // Initiate the request.
        final int method = Request.Method.POST;
        final JsonObjectRequest request = createJsonRequest(method, uri, SCHEDULE_REQUEST_TAG, responseListener, errorListener);
        this.queue.add(request);
    }

    @Override
    public void cancelMediaRequests() {
        // Cancels every queued or in-flight request tagged as media, including those from
        // mediaNextRequest; Volley does not call a cancelled request's listeners.
        this.queue.cancelAll(MEDIA_REQUEST_TAG);
    }

    @Override
    public void cancelScheduleRequests() {
        // Cancels pending scheduleRequest and scheduleUpdates calls together, since both share one
        // tag.
        this.queue.cancelAll(SCHEDULE_REQUEST_TAG);
    }

    private JsonObjectRequest createJsonRequest(final int method, final String uri, final Object tag,
            final Response.Listener<JSONObject> responseListener,
            final Response.ErrorListener errorListener) {
        // The null argument means the request carries no JSON body; the response is parsed into a
        // JSONObject.
        final JsonObjectRequest request = new JsonObjectRequest(method, uri, null, responseListener, errorListener);
        request.setTag(tag);
        // Uses a 5000 ms first timeout and up to 3 retries; Volley adds the multiplier times the
        // timeout on each retry, so a multiplier of 1 doubles it: 5000, 10000, 20000, 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(PlayerConfig.INITIAL_TIMEOUT, PlayerConfig.MAX_RETRIES, 1.0f) {
            // Volley calls retry after each failed attempt; throwing the error ends the retries
            // and hands it to the error listener, while returning lets the request run again.
            @Override
            public void retry(final VolleyError error) throws VolleyError {
                // Fail fast in certain cases of HTTP status codes.
                if ((null != error.networkResponse) && ((HttpURLConnection.HTTP_UNAUTHORIZED == error.networkResponse.statusCode) || (HttpURLConnection.HTTP_FORBIDDEN == error.networkResponse.statusCode))) {
                    // A 401 or 403 reaches the error listener after a single attempt, with its
                    // status code.
                    Development.trace(TAG, String.format("Failing on HTTP %d: %s, %s", error.networkResponse.statusCode, error, uri));
                    // Fail/throw. No retry for these codes.
                    throw error;
                } else {
                    // The count is one more than getCurrentRetryCount because this failure has not
                    // yet been counted; super.retry increments it and throws once the maximum is
                    // passed.
                    Development.trace(TAG, String.format("Retry after (%d) failures: %s, %s", getCurrentRetryCount() + 1, error, uri));
                    super.retry(error);
                }
            }
        });
        return request;
    }

    /**
     * Builds a request whose result is the raw response bytes rather than parsed JSON.
     */
    private Request<byte[]> createMediaRequest(final int method, final String uri, final Object tag, final Response.Listener<byte[]> responseListener,
            final Response.ErrorListener errorListener) {
        final Request<byte[]> request = new Request<byte[]>(method, uri, errorListener) {
            @Override
            protected Response<byte[]> parseNetworkResponse(final NetworkResponse networkResponse) {
                // handle caching
                final Response<byte[]> response = Response.success(networkResponse.data, HttpHeaderParser.parseCacheHeaders(networkResponse));
                return response;
            }

            @Override
            protected void deliverResponse(final byte[] response) {
                // Volley runs this on its delivery thread once parsing has succeeded, and forwards
                // the bytes to the listener built in mediaRequest.
                responseListener.onResponse(response);
            }
        };
        // The tag is how cancelMediaRequests finds this request in the queue.
        request.setTag(tag);
        // Media requests get a 5000 ms timeout and one retry at 10000 ms, so a stalled download
        // gives up sooner than the JSON calls.
        request.setRetryPolicy(new DefaultRetryPolicy(PlayerConfig.INITIAL_TIMEOUT, PlayerConfig.MAX_MEDIA_RETRIES, PlayerConfig.MEDIA_BACKOFF_MULTIPLIER));
        return request;
    }

}
