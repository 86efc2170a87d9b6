/*
 * Static constants for request paths, crossfade timing, log limits, skip limits, retry delays and
 * SQS client settings. Player passes the retry, skip and failure values straight into
 * PlayerSystemBehavior.
 */
package com.syvolio.player;

public class PlayerConfig {

	public static final String MEDIA_NEXT_PATH = "/media/next";
	public static final String CLOUDBOX_MEDIA_NEXT_PATH = "/cloudbox/nextMedia";
	/**
	 * Read from the system property ccm.debugQueueUrl, falling back to the built-in default when
	 * that property is unset.
	 */
	public static final String DEBUG_QUEUE_URL = System.getProperty("ccm.debugQueueUrl", "https://sqs.us-east-1.amazonaws.com/000000000000/debugging");

	public static final long CROSSFADE_DURATION = 1700;
	public static final long CROSSFADE_DURATION_INCREMENT = 150;
	public static final long TOO_SHORT_FOR_CROSSFADE = 4000;

	public static final int MAX_MEMORY_LOG_ENTRIES = 350;
	public static final int MAX_SAVED_LOGS_PER_CATEGORY = 3;

	/**
	 * Evaluates to 600000.
	 */
	public static final long PAGING_HEADSTART = 1000 * 60 * 10;
	public static final long SLOP = 200;

	/**
	 * MAX_SKIPS and SKIP_LIMIT_INTERVAL (1000 * 60 * 60 = 3600000) are handed to
	 * PlayerSystemBehavior together.
	 */
	public static final int MAX_SKIPS = 6;
	public static final long SKIP_LIMIT_INTERVAL = 1000 * 60 * 60;

	public static final long MEDIA_RETRY_DELAY = 1000 * 5;
	public static final int MAX_MEDIA_RETRIES = 1;
	public static final float MEDIA_BACKOFF_MULTIPLIER = 1;

	public static final long MEDIA_NEXT_RETRY_DELAY = 1000 * 10;
	public static final long USE_LOCAL_MEDIA_DELAY = 1000 * 15;
	public static final long SILENCE_REFETCH_DELAY = 1000 * 15;
	/**
	 * Set to the largest int value.
	 */
	public static final int MAX_MEDIA_FAILURES = Integer.MAX_VALUE;

	public static final int SQS_CONNECTION_TIMEOUT = 1000 * 60;
	public static final int SQS_MAX_ERROR_RETRY = 3;
	public static final int INITIAL_TIMEOUT = 5000;
	public static final int SQS_MAX_MESSAGES = 1;
	public static final int SQS_SOCKET_TIMEOUT = 1000 * 60;
	public static final int SQS_WAIT_TIME_SECONDS = 20;
	public static final long SQS_RECEIVE_ERROR_RETRY_DELAY = 1000 * 20;

	/**
	 * Each retry doubles the timeout: INITIAL_TIMEOUT of 5000 ms gives 5000, 10000, 20000, 40000 ms
	 * over MAX_RETRIES of 3.
	 */
	public static final float BACKOFF_MULTIPLIER = 2F;
	/**
	 * Passed to PlayerSystemBehavior along with SCHEDULE_RESOURCE_RETRY_DELAY; both evaluate to
	 * 30000.
	 */
	public static final long SCHEDULE_CONNECTION_RETRY_DELAY = 1000 * 30;
	public static final int MAX_RETRIES = 3;
	public static final long SCHEDULE_RESOURCE_RETRY_DELAY = 1000 * 30;

	public static final int SCHEDULE_LOOKAHEAD_DAYS = 7;

}
