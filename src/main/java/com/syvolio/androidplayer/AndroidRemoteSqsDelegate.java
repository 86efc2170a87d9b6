package com.syvolio.androidplayer;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSAsyncClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.syvolio.client.logging.Development;
import com.syvolio.player.PlayerConfig;
import com.syvolio.remote.RemoteNetwork;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends messages to an SQS queue; nothing is sent until startAwsClient has run, and after
 * stopAwsClient sends are dropped.
 */
public class AndroidRemoteSqsDelegate implements RemoteNetwork.SqsDelegate {
  protected static final String TAG = "RemoteNetworkSQS";

  public AndroidRemoteSqsDelegate(final Context parentContext) {
    super();
    // The application context is kept so this object does not hold onto an activity.
    this.context = parentContext.getApplicationContext();

    Development.log("Lifecycle", String.format("Constructed instance %s@%s: %s",
        getClass().getSimpleName(), objectId, this));
  }

  /**
   * awsCredentials is passed as the Cognito identity pool argument; an unknown region name makes
   * Regions.fromName throw before any state changes.
   */
  @Override
  public void startAwsClient(final String awsCredentials, final String queueUrl, final String awsRegion) {
    // Initialize the Amazon Cognito credentials provider
    final Regions region = Regions.fromName(awsRegion);
    final CognitoCachingCredentialsProvider provider =
        new CognitoCachingCredentialsProvider(this.context, awsCredentials, region);

    // With three error retries and 60 s timeouts, one failing send can take several minutes before
    // onError fires.
    final ClientConfiguration clientConfiguration =
        new ClientConfiguration()
            .withEnableGzip(true)
            .withMaxErrorRetry(PlayerConfig.SQS_MAX_ERROR_RETRY)
            .withConnectionTimeout(PlayerConfig.SQS_CONNECTION_TIMEOUT)
            .withSocketTimeout(PlayerConfig.SQS_SOCKET_TIMEOUT);

    // Set instance variables
    this.queueUrl = queueUrl;
    // Calling start again replaces the client and URL; the previous client's threads end once
    // its sends are done.
    if (null != this.amazonSQSClient) {
      this.amazonSQSClient.getExecutorService().shutdown();
    }
    this.amazonSQSClient = new AmazonSQSAsyncClient(provider, clientConfiguration);
    // Cleared last, so sendMessage cannot pass the stopped check before the client and URL are
    // set.
    this.stopped.set(false);

    Development.log("Lifecycle", String.format("Started Remote SQS client: %s", this.amazonSQSClient));
  }

  @Override
  public void stopAwsClient() {
    // Set stopped to true
    this.stopped.set(true);

    Development.log("Lifecycle", String.format("Stopped Remote SQS client: %s", this.amazonSQSClient));
    // Sends already made finish, then the client's threads end.
    final AmazonSQSAsyncClient amazonSQSClient = this.amazonSQSClient;
    if (null != amazonSQSClient) {
      amazonSQSClient.getExecutorService().shutdown();
    }
    // Destroy instance variables
    this.queueUrl = null;
    this.amazonSQSClient = null;
  }

  @Override
  public void sendMessage(final String messageBody) {
    // Read once into locals so a concurrent stop cannot null the client or the URL between the
    // check and the send.
    final AmazonSQSAsyncClient amazonSQSClient = this.amazonSQSClient;
    final String queueUrl = this.queueUrl;
    // Messages sent while stopped or before start are dropped silently.
    if (null != amazonSQSClient && !this.stopped.get()) {
      // Create an asynchronous response handler to handle messages, both success and error
      final AsyncHandler<SendMessageRequest, SendMessageResult> asyncHandler = new
          AsyncHandler<SendMessageRequest, SendMessageResult>() {
            @Override
            public void onError(final Exception exception) {
              // Failures are only logged; the message is not re-queued.
              Development.trace(TAG, String.format("Error sending message: %s", messageBody));
              Development.error(TAG, exception.getMessage(), exception);
            }

            @Override
            public void onSuccess(final SendMessageRequest sendRequest,
                                  final SendMessageResult sendResult) {
              Development.trace(TAG, String.format("Successfully sent message: %s", messageBody));
            }
          };

      // Send the message asynchronously and handle the response in the AsyncHandler
      amazonSQSClient.sendMessageAsync(
          new SendMessageRequest()
              .withQueueUrl(queueUrl)
              .withMessageBody(messageBody),
          asyncHandler);
    }
  }

  @Override
  public String getQueueUrl() {
    return this.queueUrl;
  }

  @Override
  public String toString() {
    return "AndroidNetworkSQS [context=" + this.context + ", queueUrl="
        + this.queueUrl + ", amazonSQSClient=" + this.amazonSQSClient
        + ", objectId=" + this.objectId + "]";
  }

  // The URL of the SQS queue that messages are sent to
  private String queueUrl;
  // The amazonSQSClient is the client that connects to Amazon SQS and sends messages
  private AmazonSQSAsyncClient amazonSQSClient;
  // The context is the application context passed into the class constructor
  private final Context context;

  // The stopped instance variable is used to indicate that sendMessage should not send
  private AtomicBoolean stopped = new AtomicBoolean(true);
  // Object ID for tracing
  private final int objectId = System.identityHashCode(this);
}
