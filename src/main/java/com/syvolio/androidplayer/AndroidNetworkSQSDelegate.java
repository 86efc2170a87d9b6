/*
 * Receives player messages from an SQS queue, using Cognito credentials, and hands each one to
 * NetworkSQS.handleMessage on the main thread. startAwsClient creates a client, resets the start
 * time and receive count, and purges the queue. receiveMessages then starts a chain of
 * asynchronous receives: each success handles and deletes the batch and at once issues the next
 * receive, and each error waits on the main-thread handler before trying again. stopAwsClient sets
 * the stopped flag, cancels the pending receive, shuts the client down and clears the fields.
 * In-flight callbacks compare their own client with the current one and check the flag, so an old
 * chain stops once the client is stopped or replaced. During the first MAX_IGNORABLE_RECEIVES
 * receives, polls are short and only messages sent after startTime are dispatched.
 */
package com.syvolio.androidplayer;

import android.content.Context;
import android.os.Handler;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSAsyncClient;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.PurgeQueueRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.syvolio.client.Bus;
import com.syvolio.client.logging.Development;
import com.syvolio.player.PlayerConfig;
import com.syvolio.player.network.ISession;
import com.syvolio.player.network.NetworkSQS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AWS SQS message queue connectivity.
 */
public class AndroidNetworkSQSDelegate implements NetworkSQS.Delegate {

    /**
     * Number of initial receive requests (short polls of 2 seconds) during which messages sent before the client started are ignored.
     */
    private static final int MAX_IGNORABLE_RECEIVES = 15;
    /**
     * Wait time for the first receives; on an empty queue the ignore window lasts about 15 × 2 =
     * 30 seconds, since each poll returns after its wait.
     */
    private static final int IGNORABLE_REQUEST_INTERVAL_SECONDS = 2;
    /**
     * Identity hash of this instance, used only in log lines and toString.
     */
    private final int objectId;
    private final Context context;
    /**
     * Bound to the main looper: message dispatch and receive-error retries run on it instead of
     * the SDK's callback threads.
     */
    private final Handler handler;

    /**
     * SQS service client.
     */
    private AmazonSQSAsyncClient amazonSQSClient;
    /**
     * Amazon queue URL.
     */
    private String queueUrl;
    /**
     * Amazon queue active receive request. Kept so it can be cancelled when the client stops.
     */
    private Future<ReceiveMessageResult> messageReceive;

    /**
     * Read on the SDK callback threads and written by start and stop, hence atomic.
     */
    private final AtomicBoolean stopped;
    /**
     * Number of receive requests issued since start; it chooses both the poll settings and whether
     * the stale-message filter applies.
     */
    private int receives;
    /**
     * Epoch milliseconds at start, compared with each message's SentTimestamp; null while stopped,
     * so no message passes the filter during the ignore window.
     */
    private Long startTime;

    /**
     * @param context
     *            application context.
     */
    public AndroidNetworkSQSDelegate(final Context context) {
        // The delegate starts stopped, so nothing is received until startAwsClient runs.
        this.stopped = new AtomicBoolean(true);
        this.objectId = System.identityHashCode(this);
        // Keeps the application-wide context, which is also passed to the Cognito credentials
        // provider.
        this.context = context.getApplicationContext();
        this.handler = new Handler(context.getMainLooper());
        Development.log("Lifecycle", String.format("Constructed instance %s@%s: %s", this.getClass().getSimpleName(), this.objectId, this));
    }

    @Override
    public void startAwsClient(final String identityPoolId, final String queueUrl, final String region) {
        // An unrecognised region name makes fromName throw before any field is changed.
        final Regions awsRegion = Regions.fromName(region);

        // Initialize the Amazon Cognito credentials provider
        final CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context, identityPoolId, awsRegion);
        // Gzip, SDK retry count and timeouts all come from PlayerConfig.
        final ClientConfiguration clientConfig = new ClientConfiguration().withEnableGzip(true).withMaxErrorRetry(PlayerConfig.SQS_MAX_ERROR_RETRY).withConnectionTimeout(PlayerConfig.SQS_CONNECTION_TIMEOUT).withSocketTimeout(PlayerConfig.SQS_SOCKET_TIMEOUT);

        this.queueUrl = queueUrl;
        // A new client on each start; its identity is what callbacks of the receive chain compare
        // against to detect a restart.
        final AmazonSQSAsyncClient amazonSQSClient = new AmazonSQSAsyncClient(credentialsProvider, clientConfig);
        this.amazonSQSClient = amazonSQSClient;
        this.stopped.set(false);
        this.startTime = System.currentTimeMillis();
        // Resetting the count restarts the short-poll and stale-message window for this client.
        this.receives = 0;
        // Clear messages accumulated but not processed while disconnected.
        purgeMessages(amazonSQSClient, queueUrl);

        Development.log("Lifecycle", String.format("Started SQS client: %s", amazonSQSClient));
    }

    @Override
    public void stopAwsClient() {
        // Set first, so callbacks that are already running stop dispatching messages and issuing
        // receives.
        this.stopped.set(true);
        // Calling cancel() does not abort if the request is already executing, so we need to set the stopped semaphore.
        final Future<ReceiveMessageResult> messageReceive = this.messageReceive;
        if (null != messageReceive) {
            messageReceive.cancel(false);
        }
        this.messageReceive = null;
        final AmazonSQSAsyncClient amazonSQSClient = this.amazonSQSClient;
        if (null != amazonSQSClient) {
            amazonSQSClient.shutdown();
        }
        // Logged before the field is cleared, so the line shows the client being stopped.
        Development.log("Lifecycle", String.format("Stopped SQS client: %s", this.amazonSQSClient));
        this.queueUrl = null;
        // With the field null, any later callback from the old client fails the identity checks in
        // receiveMessages and handleMessages and ends its chain.
        this.amazonSQSClient = null;
        this.startTime = null;
    }

    @Override
    public void receiveMessages(final ISession session, final Bus bus) {
        // Starts the receive chain with whichever client is current.
        receiveMessages(session, bus, this.amazonSQSClient);
    }

    /**
     * The client argument is the one this chain started with and stays fixed across the chain's
     * callbacks.
     */
    private void receiveMessages(final ISession session, final Bus bus, final AmazonSQSAsyncClient amazonSQSClient) {
        // Check the client object in play has not changed since the last long poll (e.g., requests arriving out of order)
        if (this.amazonSQSClient != amazonSQSClient) {
            Development.trace("NETWORK.SQS", String.format("Ignoring stale receiveMessages request: this.amazonSQSClient=%s, amazonSQSClient=%s", this.amazonSQSClient, amazonSQSClient));
            return;
        }
        final String queueUrl = this.queueUrl;
        // Covers a call before start or after stop, when the client or URL is null.
        if (null == bus || null == amazonSQSClient || null == queueUrl) {
            // bail if not initialized.
            return;
        }

        // Create a new message request and response handler.
        final ReceiveMessageRequest fetchMessagesRequest = new ReceiveMessageRequest(queueUrl).withAttributeNames("SentTimestamp").withMaxNumberOfMessages(
                MAX_IGNORABLE_RECEIVES > this.receives ? 10 : PlayerConfig.SQS_MAX_MESSAGES).withWaitTimeSeconds(
                        MAX_IGNORABLE_RECEIVES > this.receives ? IGNORABLE_REQUEST_INTERVAL_SECONDS : PlayerConfig.SQS_WAIT_TIME_SECONDS);
        // While receives is below MAX_IGNORABLE_RECEIVES, the request above asks for up to 10
        // messages with a 2-second wait; after that it uses the PlayerConfig message count and
        // long-poll wait.
        final AsyncHandler<ReceiveMessageRequest, ReceiveMessageResult> asyncHandler = new AsyncHandler<ReceiveMessageRequest, ReceiveMessageResult>() {

            @Override
            public void onSuccess(final ReceiveMessageRequest request, final ReceiveMessageResult response) {
                // Pass in semaphores to guard against client changes while we are processing the messages.
                handleMessages(bus, session, amazonSQSClient, queueUrl, response, AndroidNetworkSQSDelegate.this.stopped, AndroidNetworkSQSDelegate.this.receives, AndroidNetworkSQSDelegate.this.startTime);
                // Call again to keep pulling for updates
                receiveMessages(session, bus, amazonSQSClient);
            }

            @Override
            public void onError(final Exception e) {
                Development.trace("NETWORK.SQS", "ReceiveMessage error");
                Development.error("NETWORK.SQS", e.getMessage(), e);
                // Wait before trying to receive again.
                AndroidNetworkSQSDelegate.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        receiveMessages(session, bus);
                    }
                }, PlayerConfig.SQS_RECEIVE_ERROR_RETRY_DELAY);
            }
        };

        // Checked last, so a stop between callbacks ends the chain here without sending a request.
        if (!this.stopped.get()) {
            Development.traceNoisy("NETWORK.SQS", "Initiate receive messages.");
            // Kept so stopAwsClient can cancel a receive that has not started executing.
            this.messageReceive = amazonSQSClient.receiveMessageAsync(fetchMessagesRequest, asyncHandler);
            // Counted when the request is sent, not when its response arrives.
            ++this.receives;
        } else {
            Development.trace("NETWORK.SQS", "Receive messages aborted: stopped.");
        }
    }

    /**
     * @param bus
     * @param session
     * @param amazonSQSClient
     *            amazon client, to ensure match with schedule refresh.
     * @param queueUrl
     *            active queue URL cached locally, to avoid race condition.
     * @param stopped
     *            the stopped state of the client.
     * @param startTime
     *            while within the first receives, messages must have a later send time.
     */
    private void handleMessages(final Bus bus, final ISession session, final AmazonSQSAsyncClient amazonSQSClient, final String queueUrl, final ReceiveMessageResult response, final AtomicBoolean stopped, final int receives,
            final Long startTime) {
        try {
            final List<Message> messages = response.getMessages();
            if (messages.isEmpty()) {
                Development.traceNoisy("NETWORK.SQS", String.format("ReceiveMessage success. %s messages.", messages.size()));
            } else {
                Development.trace("NETWORK.SQS", String.format("ReceiveMessage success. %s messages.", messages.size()));
            }
            for (final Message message : messages) {
                // If stopped, or we have no body, or the amazon client has changed, ignore this message.
                if (null != message.getBody()) {
                    final String payload = message.getBody().trim();
                    // The attribute was requested through withAttributeNames; if it cannot be
                    // parsed, the exception skips the rest of the batch and its delete.
                    final long sentTimestamp = Long.parseLong(message.getAttributes().get("SentTimestamp"));
                    if (!stopped.get() && this.amazonSQSClient == amazonSQSClient) {
                        // Within the first MAX_IGNORABLE_RECEIVES receives, only handle messages sent after the client started.
                        if (MAX_IGNORABLE_RECEIVES < receives || null != startTime && startTime < sentTimestamp) {
                            // The player is driven from the main thread, not the SQS client's.
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The trimmed body is dispatched on the main thread with the
                                    // bus and session given to receiveMessages.
                                    NetworkSQS.handleMessage(bus, session, payload);
                                }
                            });
                        } else {
                            // Message sent before the client started.
                            Development.trace("NETWORK.SQS", String.format("Ignoring stale message: startTime=%s, sentTimestamp=%s, message=%s", startTime, sentTimestamp, message));
                        }
                    } else {
                        Development.trace("NETWORK.SQS", String.format("Ignoring stale message: stopped=%s, this.amazonSQSClient=%s, amazonSQSClient=%s, message=%s", stopped.get(), this.amazonSQSClient,
                                amazonSQSClient, message));
                    }
                }
            }
            // Every received message is deleted, including ignored ones and those with no body, so
            // none is delivered again.
            deleteMessages(messages, amazonSQSClient, queueUrl);
        } catch (final Exception e) {
            // The error is logged only; the onSuccess callback still issues the next receive after
            // this returns.
            Development.error("NETWORK.SQS", String.format("Error handling received message: %s", response), e);
        }
    }

    /**
     * Delete messages from Amazon, so they are not returned again.
     *
     * @param pages
     *            messages retrieved, which will be deleted.
     * @param amazonSQSClient
     *            amazon client, to ensure match with schedule refresh.
     * @param queueUrl
     *            queue URL.
     */
    private static void deleteMessages(final List<Message> pages, final AmazonSQSAsyncClient amazonSQSClient, final String queueUrl) {
        // One message uses a single delete, several use one batch delete, and an empty list sends
        // nothing.
        if (1 == pages.size()) {
            final Message message = pages.get(0);
            final DeleteMessageRequest deleteRequest = new DeleteMessageRequest(queueUrl, message.getReceiptHandle());
            final AsyncHandler<DeleteMessageRequest, Void> asyncHandler = new AsyncHandler<DeleteMessageRequest, Void>() {

                @Override
                public void onSuccess(final DeleteMessageRequest request, final Void result) {
                    Development.trace("NETWORK.SQS", "DeletedMessage success.");
                }

                @Override
                public void onError(final Exception e) {
                    Development.trace("NETWORK.SQS", "DeleteMessage error");
                    Development.error("NETWORK.SQS", e.getMessage(), e);
                }
            };
            Development.trace("NETWORK.SQS", String.format("Deleting message %s in %s.", deleteRequest.getReceiptHandle(), queueUrl));
            amazonSQSClient.deleteMessageAsync(deleteRequest, asyncHandler);
        } else if (1 < pages.size()) {
            final List<DeleteMessageBatchRequestEntry> deleteRequests = new ArrayList<>();
            // Batch entry ids are "0", "1", ..., which keeps them unique within the request.
            int uniquifier = 0;
            for (final Message message : pages) {
                deleteRequests.add(new DeleteMessageBatchRequestEntry(String.valueOf(uniquifier), message.getReceiptHandle()));
                ++uniquifier;
            }

            final DeleteMessageBatchRequest deleteRequest = new DeleteMessageBatchRequest(queueUrl, deleteRequests);
            final AsyncHandler<DeleteMessageBatchRequest, DeleteMessageBatchResult> asyncHandler = new AsyncHandler<DeleteMessageBatchRequest, DeleteMessageBatchResult>() {

                @Override
                public void onError(final Exception e) {
                    Development.trace("NETWORK.SQS", "DeleteMessageBatch error.");
                    Development.error("NETWORK.SQS", e.getMessage(), e);
                }

                @Override
                public void onSuccess(final DeleteMessageBatchRequest request, final DeleteMessageBatchResult result) {
                    Development.trace("NETWORK.SQS", "DeleteMessageBatch success.");
                }
            };
            Development.trace("NETWORK.SQS", String.format("Deleting messages: %s, %s", queueUrl, deleteRequests));
            amazonSQSClient.deleteMessageBatchAsync(deleteRequest, asyncHandler);
        }
    }

    /**
     * Purge all messages in the queue.
     */
    private static void purgeMessages(final AmazonSQSAsyncClient amazonSQSClient, final String queueUrl) {
        final PurgeQueueRequest purgeRequest = new PurgeQueueRequest(queueUrl);
        final AsyncHandler<PurgeQueueRequest, Void> asyncHandler = new AsyncHandler<PurgeQueueRequest, Void>() {

            @Override
            public void onSuccess(final PurgeQueueRequest request, final Void result) {
                Development.trace("NETWORK.SQS", "PurgeQueue success.");
            }

            @Override
            public void onError(final Exception e) {
                Development.trace("NETWORK.SQS", "PurgeQueue error");
                Development.error("NETWORK.SQS", e.getMessage(), e);
            }
        };
        Development.trace("NETWORK.SQS", String.format("Purging messages: %s", queueUrl));
        // The purge result is only logged; start does not wait for it.
        amazonSQSClient.purgeQueueAsync(purgeRequest, asyncHandler);
    }

    @Override
    public void sendDebug(final String message) {
        // A local copy, so a concurrent stop clearing the field cannot make it null between the
        // check and the send.
        final AmazonSQSAsyncClient amazonSQSClient = this.amazonSQSClient;
        if (null != amazonSQSClient && !this.stopped.get()) {
            // Debug text goes to PlayerConfig.DEBUG_QUEUE_URL, not to the queue being received
            // from.
            final SendMessageRequest sendMessageRequest = new SendMessageRequest().withQueueUrl(PlayerConfig.DEBUG_QUEUE_URL).withMessageBody(message);
            final AsyncHandler<SendMessageRequest, SendMessageResult> handler = new AsyncHandler<SendMessageRequest, SendMessageResult>() {
                @Override
                public void onSuccess(final SendMessageRequest request, final SendMessageResult result) {
                    Development.trace("NETWORK.SQS", "Successfully sent debug info.");
                }

                @Override
                public void onError(final Exception e) {
                    Development.trace("NETWORK.SQS", "Error sending debug info.");
                    Development.error("NETWORK.SQS", e.getMessage(), e);
                }
            };
            amazonSQSClient.sendMessageAsync(sendMessageRequest, handler);
        }
    }

    @Override
    public String getQueueUrl() {
        // Null before the first start and after a stop.
        return this.queueUrl;
    }

    @Override
    public String toString() {
        // The client and pending receive appear in the text, so log lines show which client an
        // instance holds.
        return "AndroidNetworkSQS [context=" + this.context + ", handler=" + this.handler + ", queueUrl=" + this.queueUrl + ", messageReceive=" + this.messageReceive + ", amazonSQSClient=" + this.amazonSQSClient + ", objectId=" + this.objectId
                + "]";
    }

}
