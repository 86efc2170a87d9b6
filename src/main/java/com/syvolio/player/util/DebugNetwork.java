package com.syvolio.player.util;

import com.syvolio.client.Bus;
import com.syvolio.client.EventUtil;
import com.syvolio.client.ITimer;
import com.syvolio.client.api.IApiNetworkListener;
import com.syvolio.client.api.IResponse;
import com.syvolio.client.logging.Development;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.content.MediaQueueEvent;
import com.syvolio.player.network.INetwork;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Decorates an INetwork object to support debugging.
 */
public class DebugNetwork implements INetwork {
    // ------------------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------------------
    /** Logging tag. */
    private static final String TAG = "DebugNetwork";
    
    /** Timer owner identifier. */
    private static final String TIMER_OWNER = DebugNetwork.class.getName();
    
    // ------------------------------------------------------------------------
    // INSTANCE DATA
    // ------------------------------------------------------------------------
    /** Flag to fail altered calls to {@link #fetchNextMediaURI(Bus, int)}. */
    private boolean nextMediaFail = false;
    
    /** Latency, in milliseconds, for altered calls to {@link #fetchNextMediaURI(Bus, int)}. */
    private long nextMediaLatency = 0L;
    
    /** Total number of requests on which {@link #nextMediaFail} and {@link #nextMediaLatency} should be applied. */
    private int nextMediaNumberOfCallsToAlter = 0;
    
    /** HTTP response code for altered calls to {@link #fetchNextMediaURI(Bus, int)}. */
    private int nextMediaResponseStatus = 0;
    
    /** HTTP response body for altered calls to {@link #fetchNextMediaURI(Bus, int)}. */
    private String nextMediaResponseBody = null;
    
    /** Total number of requests on which {@link #nextMediaResponseStatus} and {@link #nextMediaResponseBody} should be applied. */
    private int responseNumberOfCallsToAlter = 0;
    
    /** Flag to fail the media request. */
    private boolean mediaFail = false;
    
    /** Latency, in milliseconds, on requests for media. */
    private long mediaLatency = 0L;
    
    /** Total number of requests on which {@link #mediaFail} and {@link #mediaLatency} should be applied. */
    private int mediaNumberOfCallsToAlter = 0;
    
    /** Delegate object. */
    private final INetwork delegate;
    
    /** Delegate timer. */
    private final ITimer timer;
    
    /**
     * Initialize a new object.
     * <br>
     * @param delegate delegate object to perform work unless debugging options override
     * @param timer    delegate timer
     */
    public DebugNetwork(final INetwork delegate, final ITimer timer) {
        this.delegate = delegate;
        this.timer = timer;
    }
    
    /**
     * Alter the response for {@link #fetchNextMediaURI(Bus, int)} before making the request.
     * The specified response will be supplied for the given number of subsequent calls to <code>fetchNextMediaURI</code>,
     * after which it will no longer be supplied until this method is called again specifying the desired behavior.
     * <br>
     * @param responseStatus HTTP status for the response to return
     * @param responseBody   HTTP body for the response to return
     * @param numberOfCalls  number of calls for which to alter the response
     */
    public synchronized void alterFetchNextMediaURIResponse(final Integer responseStatus, final String responseBody, final Integer numberOfCalls) {
        // The Integer parameters are unboxed here, so a null status or call count throws
        // NullPointerException. These fields are written under the lock that fetchNextMediaURI
        // reads them under.
        nextMediaResponseStatus = responseStatus;
        nextMediaResponseBody = responseBody;
        responseNumberOfCallsToAlter = numberOfCalls;
    }
    
    /**
     * Revert any previous alteration to the response for {@link #fetchNextMediaURI(Bus, int)}.
     */
    public synchronized void unalterFetchNextMediaURIResponse() {
        nextMediaResponseStatus = 0;
        nextMediaResponseBody = null;
        responseNumberOfCallsToAlter = 0;
    }
    
    /**
     * Alter {@link #fetchNextMediaURI(Bus, int)} before making the request.
     * The specified behavior will be applied for the given number of subsequent calls to <code>fetchNextMediaURI</code>,
     * after which it will no longer be applied until this method is called again specifying the desired behavior.
     * <br>
     * @param fail          flag indicating if the request should fail
     * @param latencyMillis optional latency to inject in making requests for next media, or 0 for no additional latency
     * @param numberOfCalls number of calls for which to alter the response
     */
    public synchronized void alterFetchNextMediaURI(final boolean fail, final long latencyMillis, final int numberOfCalls) {
        nextMediaFail = fail;
        nextMediaLatency = latencyMillis;
        nextMediaNumberOfCallsToAlter = numberOfCalls;
    }
    
    /**
     * Revert any previous alteration to {@link #fetchNextMediaURI(Bus, int)}.
     */
    public synchronized void unalterFetchNextMediaURI() {
        nextMediaFail = false;
        nextMediaLatency = 0L;
        nextMediaNumberOfCallsToAlter = 0;
    }
    
    /**
     * Alter {@link #fetchMedia(Bus, IMediaMetadata, int)} before making the request.
     * The specified behavior will be applied to the given number of subsequent requests for media.
     * <br>
     * @param fail          flag indicating if the request should fail
     * @param latencyMillis optional latency to inject in making requests for media, or 0 for no additional latency
     * @param numberOfCalls number of calls for which to alter the response
     */
    public synchronized void alterFetchMedia(final boolean fail, final long latencyMillis, final int numberOfCalls) {
        mediaFail = fail;
        mediaLatency = latencyMillis;
        mediaNumberOfCallsToAlter = numberOfCalls;
    }
    
    /**
     * Revert any previous alteration to media requests.
     */
    public synchronized void unalterFetchMedia() {
        mediaFail = false;
        mediaLatency = 0L;
        mediaNumberOfCallsToAlter = 0;
    }
    
    // ------------------------------------------------------------------------
    // DEBUGGING METHODS
    // ------------------------------------------------------------------------
    /**
     * Construct and return an {@link IResponse} object that indicates failure for the specified request.
     * <br>
     * @param requestId identity of the request for which the returned response corresponds
     * <br>
     * @return failure response matching the specified request
     */
    private IResponse failedResponse(final int requestId) {
        // Reports failure without marking it forbidden, so callers treat it as an ordinary failed
        // request rather than an authorization problem.
        return new IResponse() {
            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isSuccess() {
                return false;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRequestId() {
                return requestId;
            }
            
            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isForbidden() {
                return false;
            }
        };
    }
    
    // ------------------------------------------------------------------------
    // IMPLEMENTATION: INetwork - DIRECT DELEGATION
    // ------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     * <br>
     * Direct delegation.
     */
    @Override
    public boolean hasSession() {
        return delegate.hasSession();
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * Direct delegation.
     */
    @Override
    public void fetchSchedule(final Bus bus, final int requestId) {
        delegate.fetchSchedule(bus, requestId);
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * Direct delegation.
     */
    @Override
    public void connectScheduleUpdates(final Bus bus, final int requestId) {
        delegate.connectScheduleUpdates(bus, requestId);
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * Direct delegation.
     */
    @Override
    public void finishConnectScheduleUpdates(final Bus bus, final String identityPoolId, final String queueUrl, final String region) {
        delegate.finishConnectScheduleUpdates(bus, identityPoolId, queueUrl, region);
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * Direct delegation.
     */
    @Override
    public void cancelMediaRequests() {
        delegate.cancelMediaRequests();
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * Direct delegation.
     */
    @Override
    public void cancelScheduleRequests() {
        delegate.cancelScheduleRequests();
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * Direct delegation.
     */
    @Override
    public void sendReport(final String report) {
        delegate.sendReport(report);
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * Direct delegation.
     */
    @Override
    public IApiNetworkListener createApiNetworkListener(final Bus bus, final int requestId) {
        return delegate.createApiNetworkListener(bus, requestId);
    }
    
    /**
     * Apply debug options to {@link INetwork#fetchNextMediaURI(Bus, int)}.
     */
    @Override
    public void fetchNextMediaURI(final Bus bus, final int requestId) {
        // collect any preconfigured options at this point in time
        final boolean fail;
        final long latency;
        final int status;
        final String body;
        int numberOfCalls;
        int altCalls;
        synchronized (this) {
            fail = this.nextMediaFail;
            latency = this.nextMediaLatency;
            // altCalls keeps the count before decrementing, so the log reports how many altered
            // calls remained including this one, e.g. 3 when the counter drops to 2.
            altCalls = numberOfCalls = this.nextMediaNumberOfCallsToAlter;
            if (0 < numberOfCalls) {
                // Decrementing under the lock means concurrent callers each consume one altered
                // call, so a count of 2 alters exactly two requests.
                this.nextMediaNumberOfCallsToAlter = --numberOfCalls;
                if (0 == numberOfCalls) {
                    // Reaching zero also resets fail and latency, so later calls see defaults even
                    // if read outside this method.
                    unalterFetchNextMediaURI();
                }
            }
            
            status = this.nextMediaResponseStatus;
            body = this.nextMediaResponseBody;
            // From here numberOfCalls holds the response count, not the latency count; the checks
            // below rely on this reuse.
            numberOfCalls = this.responseNumberOfCallsToAlter;
            if (0 < numberOfCalls) {
                this.responseNumberOfCallsToAlter = numberOfCalls - 1;
                if (0 == this.responseNumberOfCallsToAlter) {
                    unalterFetchNextMediaURIResponse();
                }
            }
        }
        
        // Standard delegation happens only when neither alteration is active; any positive count
        // routes the call through the timer below.
        if (0 >= altCalls && 0 >= numberOfCalls) {
            // no debug options were configured; perform standard work
            delegate.fetchNextMediaURI(bus, requestId);
        }
        else {
            // log latency options; absent options are ignored
            String message;
            if (0 < altCalls) {
                message = String.format("Altering fetchNextMediaURI: fail=%s, latency=%s, numberOfCallsToAlter=%s",
                                        fail, NumberFormat.getNumberInstance(Locale.US).format(latency), 
                                        NumberFormat.getNumberInstance(Locale.US).format(altCalls));
                Development.log(TAG, message);
            }
            
            // log response options; absent options are ignored
            if (0 < numberOfCalls) {
                message = String.format("Altering fetchNextMediaURI response: status=%s, numberOfCallsToAlter=%s, body=%s", status, 
                                        NumberFormat.getNumberInstance(Locale.US).format(numberOfCalls), body);
                Development.log(TAG, message);
            }
            // Failure takes precedence over a configured response body, and it is delivered as a
            // failed uri_response after the latency.
            if (fail) {
                EventUtil.fireEventLater(MediaQueueEvent.uri_response(failedResponse(requestId)), latency, TIMER_OWNER, bus, timer, 
                                         TAG, "fetchNextMediaURI:fail");
            }
            else {
                timer.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null body is fed to a listener as if the server answered, so no
                        // real request is made. A null body, with response alteration off or set
                        // with no body, performs the real fetch after the delay.
                        if (null != body) {
                            delegate.createApiNetworkListener(bus, requestId).response(status, body);
                        }
                        else {
                            delegate.fetchNextMediaURI(bus, requestId);
                        }
                    }
                }, latency, TIMER_OWNER);
            }
        }
    }
    
    /**
     * Apply debug options to {@link INetwork#fetchMedia(Bus, IMediaMetadata, int)}.
     */
    @Override
    public void fetchMedia(final Bus bus, final IMediaMetadata metadata, final int requestId) {
        // collect any preconfigured options at this point in time
        final boolean fail;
        final long latency;
        int numberOfCalls;
        synchronized (this) {
            fail = this.mediaFail;
            latency = this.mediaLatency;
            numberOfCalls = this.mediaNumberOfCallsToAlter;
            if (0 < numberOfCalls) {
                // Decremented under the lock so each concurrent request consumes one altered call;
                // at zero all media options reset.
                this.mediaNumberOfCallsToAlter = numberOfCalls - 1;
                if (0 == this.mediaNumberOfCallsToAlter) {
                    unalterFetchMedia();
                }
            }
        }
        
        // numberOfCalls is the count before decrementing, so any call that consumed an alteration
        // takes this branch.
        if (0 < numberOfCalls) {
            // configure the desired latency/response
            String message = String.format("Altering fetchMedia: fail=%s, latency=%s, numberOfCallsToAlter=%s", fail,
                                           NumberFormat.getNumberInstance(Locale.US).format(latency),
                                           NumberFormat.getNumberInstance(Locale.US).format(numberOfCalls));
            Development.log(TAG, message);
            if (fail) {
                EventUtil.fireEventLater(MediaQueueEvent.media_response(failedResponse(requestId)), latency, TIMER_OWNER, bus, timer, 
                                         TAG, "fetchMedia:fail");
            }
            else {
                timer.runLater(new Runnable() {
                    @Override
                    public void run() {
                        delegate.fetchMedia(bus, metadata, requestId);
                    }
                }, latency, TIMER_OWNER);
            }
        }
        else {
            delegate.fetchMedia(bus, metadata, requestId);
        }
    }
    
    // ------------------------------------------------------------------------
    // UTILITY METHODS
    // ------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Only the timer's identity hash is printed. The next-media response fields are not
        // included.
        return "DebugNetwork [nextMediaFail=" + nextMediaFail + ", nextMediaLatency=" + nextMediaLatency + ", nextMediaNumberOfCallsToAlter="
            + nextMediaNumberOfCallsToAlter + ", mediaFail=" + mediaFail + ", mediaLatency=" + mediaLatency + ", mediaNumberOfCallsToAlter="
            + mediaNumberOfCallsToAlter + ", delegate=" + delegate + ", timer=" + System.identityHashCode(timer) + "]";
    }
}
