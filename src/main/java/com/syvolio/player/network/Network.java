/*
 * Builds request URLs from the API base and the session token and hands each request to a delegate
 * that does the transport. Each delegate callback is turned into an event fired on the given Bus,
 * and each such event carries the caller's request id. A media fetch checks the shared media cache
 * first and fills the cache on a download. Schedule updates take two calls: connectScheduleUpdates
 * fetches connection info, then finishConnectScheduleUpdates starts the SQS side with those
 * values. Every failure is reported through failedResponse.
 */
package com.syvolio.player.network;

import com.syvolio.client.Bus;
import com.syvolio.client.EventUtil;
import com.syvolio.client.api.IApiNetworkListener;
import com.syvolio.client.api.IResponse;
import com.syvolio.client.logging.Development;
import com.syvolio.player.content.IMediaCache;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.content.MediaQueueEvent;
import com.syvolio.player.content.MetadataOnlyMedia;
import com.syvolio.player.content.ScheduleEvent;
import com.syvolio.player.system.InformationalEvent;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Network<KeyType, ContentType> implements INetwork {
	private final String apiBase;
	private final String mediaNextPath;
	/**
	 * When true, a media download whose cache put fails is still reported as a success.
	 */
	private final boolean ignoreCacheFailures;
	private final ISession session;
	/**
	 * Keys are produced by delegate.key from a media URI, and the same key is used to check,
	 * reference and store content.
	 */
	private final IMediaCache<KeyType, ContentType, ?> mediaCache;
	private final INetworkSQS sqs;
	/**
	 * Performs the actual HTTP work; this class only builds URLs and interprets the status codes
	 * and bodies that come back.
	 */
	private final Delegate<KeyType, ContentType> delegate;

	public Network(final ISession session, final String apiBase,
			final String mediaNextPath, final boolean ignoreCacheFailures,
			final IMediaCache<KeyType, ContentType, ?> mediaCache, final INetworkSQS sqs,
			final Delegate<KeyType, ContentType> delegate) {
		this.session = session;
		this.apiBase = apiBase;
		this.mediaNextPath = mediaNextPath;
		this.ignoreCacheFailures = ignoreCacheFailures;
		this.mediaCache = mediaCache;
		this.sqs = sqs;
		this.delegate = delegate;
		Development.trace("Lifecycle", String.format("%s instantiated.", this.getClass().getSimpleName()));
	}

	private static String TAG = "NETWORK";

	@Override
	public void fetchNextMediaURI(final Bus bus, final int requestId) {
		// Only urlBase is traced, so the token appended on the next line never reaches the log.
		final String urlBase = String.format("%s%s?token=", apiBase,mediaNextPath);
		final String url = String.format("%s%s", urlBase, session.getToken());
		Development.trace(TAG, String.format("Fetching next media URI: %s", urlBase));
		delegate.mediaNextRequest(url, createApiNetworkListener(bus, requestId));

	}

	@Override
	public IApiNetworkListener createApiNetworkListener(final Bus bus, final int requestId) {
		return new IApiNetworkListener() {

			@Override
			public void response(final int httpStatus, final JSONObject response) {
				// 403 gives a failure marked forbidden. 401 is handled like a 2xx status, so its
				// body is parsed and sorted like a normal reply.
				if(403 == httpStatus) {
					EventUtil.fireEvent(MediaQueueEvent.uri_response(failedResponse("next media", "Unauthorized", true, requestId)),bus,TAG,"fetchNextMediaURI:403");
				} else if(401 == httpStatus || 200 <= httpStatus && 300 > httpStatus) {
					// The body is checked in a fixed order, and the first match wins: song,
					// message, empty daypart, inactive player, expired subscription, otherwise
					// unknown.
					final JSONObject songJson = response.optJSONObject("song");
					if(songJson != null) {
						EventUtil.fireEvent(MediaQueueEvent.uri_response(new MediaNextResponse(response, requestId)),bus,TAG,"fetchNextMediaURI:song");
					} else {
						final JSONObject msgJson = response.optJSONObject("message");
						if(msgJson != null) {
							EventUtil.fireEvent(MediaQueueEvent.uri_response(new UriMessageResponse(response, requestId)),bus,TAG,"fetchNextMediaURI:message");
						//Empty Daypart Response
						} else if("emptydaypart".equals(response.optString("error")) && response.optString("error_message") != null) {
							EventUtil.fireEvent(MediaQueueEvent.silence_response(new SilenceResponse(requestId)),bus,TAG,"fetchNextMediaURI:silence");
						//Inactive Player
						} else if("InActivePlayer".equals(response.optString("code"))) {
							// An inactive player fires two events in order, an informational one
							// and then a non-forbidden failure for this request id.
							EventUtil.fireEvent(InformationalEvent.inactive_player(),bus,TAG,"fetchNextMediaURI:inactiveplayer");
							EventUtil.fireEvent(MediaQueueEvent.uri_response(failedResponse("next media", null, false, requestId)),bus,TAG,"fetchNextMediaURI:inactiveplayer");
						//Expired Subscription	
						} else if ("expired".equals(response.optString("error")) && response.optString("error_message") != null ||
								"ExpiredSubscription".equals(response.optString("code"))) {
							EventUtil.fireEvent(MediaQueueEvent.expired_response(new ExpiredResponse(requestId)), bus, TAG, "fetchNextMediaURI:expired");
						} else {
							Development.log(TAG, String.format("Unknown media type: %s", response.toString()));
							EventUtil.fireEvent(MediaQueueEvent.uri_response(failedResponse("next media", null, false, requestId)),bus,TAG,"fetchNextMediaURI:unknown");
						}
					}
				} else {
					// Any other status, for example 500, goes to error() and ends as a
					// non-forbidden failure.
					error(String.format("Failed next media request with status: %d", httpStatus));
				}
			}

			@Override
			public void response(final int httpStatus, final String response) {
				try {
					// Text bodies are parsed and passed to the JSON overload. On a parse error
					// only the first 50 characters are logged; a 20-character body is shown whole.
					this.response(httpStatus, new JSONObject(response));
				} catch (JSONException ex) {
					error(String.format("Failed to parse JSON next media payload: %s", response != null ? response.substring(0,Math.min(response.length(),50)) : "<null payload>"));
				}
			}

			@Override
			public void error(final String errorMessage) {
				EventUtil.fireEvent(MediaQueueEvent.uri_response(failedResponse("next media", errorMessage, false, requestId)),bus,TAG,"fetchNextMediaURI:error");
			}

		};
	}

	@Override
	public void fetchMedia(final Bus bus, final IMediaMetadata metadata,final int requestId) {
		final String uri = metadata.getSource();
		
		// On a cache hit the entry gains a reference and the event carries only metadata; the
		// delegate is not asked for anything.
		if (mediaCache.hasContent(delegate.key(uri))) {
			mediaCache.addReference(delegate.key(uri));
			Development.trace(TAG, String.format("Media cache hit: %s", uri));
			EventUtil.fireEvent(MediaQueueEvent.media_response(new UriMediaResponse(new MetadataOnlyMedia(metadata), requestId)),bus,TAG,"fetchMedia:cached");
			return;
		}
		Development.trace(TAG, String.format("Fetching media: %s", uri));
		
		delegate.mediaRequest(uri, new IMediaNetworkListener<ContentType>() {

			@Override
			public void response(final int httpStatus, final ContentType response, final int sizeInBytes) {
				// Only exactly 200 counts as success here, unlike the 2xx range accepted for next
				// media.
				if (200 == httpStatus) {
					Development.trace(TAG, String.format("Received %s media bytes: %s", NumberFormat.getNumberInstance(Locale.US).format(sizeInBytes), uri));
					
					// The downloaded content is stored under the URI's key together with its
					// metadata before success is announced, so listeners can expect the cache to
					// hold it unless cache failures are ignored.
					if (!mediaCache.putContent(delegate.key(uri), response, metadata)) {
						Development.log(TAG,String.format("Failed to put media in cache: %s",uri));
						if(!ignoreCacheFailures) {
							EventUtil.fireEvent(MediaQueueEvent.media_response(failedResponse("media", null, false, requestId)),bus,TAG,"fetchMedia:cantput");
							return;
						}
					}
					
					EventUtil.fireEvent(MediaQueueEvent.media_response(new UriMediaResponse(new MetadataOnlyMedia(metadata), requestId)),bus,TAG,"fetchMedia");
				} else {
					error(String.format("Failed media request with status: %d", httpStatus));
				}
			}

			@Override
			public void error(final String errorMessage) {
				EventUtil.fireEvent(MediaQueueEvent.media_response(failedResponse("media", errorMessage, false, requestId)),bus,TAG,"fetchMedia:error");
			}

		});
	}

	@Override
	public void fetchSchedule(final Bus bus, final int requestId) {
		Development.trace(TAG, "Fetching schedule.");
		final Calendar startDate = Calendar.getInstance();
		// The window starts one day before today.
		startDate.add(Calendar.DAY_OF_MONTH, -1);
		// Calendar months count from 0, hence the +1. Parts are not zero-padded, so the fifth
		// month prints as 5.
		final String startDateStr = String.format("%s-%s-%s",
				startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH) + 1,
				startDate.get(Calendar.DAY_OF_MONTH));

		// endDate is the same Calendar object as startDate, so the start string must be built
		// before this add. If today is day 10, start is day 9 and end is day 16.
		final Calendar endDate = startDate;
		endDate.add(Calendar.DAY_OF_MONTH, 7);
		final String endDateStr = String.format("%s-%s-%s",
				endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH) + 1,
				endDate.get(Calendar.DAY_OF_MONTH));

		final String urlBase = String.format(
				"%s/streams/messageScheduleEvents?start=%s&end=%s&streamid=%s&token=",
				apiBase, startDateStr, endDateStr, session.getStreamId());
		final String url = String.format("%s%s", urlBase, session.getToken());
		Development.trace(TAG, String.format("Fetching schedule (request id=%d): %s",requestId,urlBase));
		delegate.scheduleRequest(url, new IApiNetworkListener() {

			@Override
			public void response(final int httpStatus, final JSONObject response) {
				if (200 == httpStatus) {
					EventUtil.fireEvent(ScheduleEvent.schedule_response(new ScheduleResponse(response, requestId)),bus,TAG,"fetchSchedule");
				} else {
					error(String.format("Failed schedule request with status: %d", httpStatus));
				}
			}

			@Override
			public void response(final int httpStatus, final String response) {
				try {
					this.response(httpStatus, new JSONObject(response));
				} catch (JSONException ex) {
					error(String.format("Failed to parse JSON schedule payload: %s", response != null? response.substring(0, Math.min(response.length(), 50)) : "<null payload>"));
				}

			}

			@Override
			public void error(final String errorMessage) {
				EventUtil.fireEvent(ScheduleEvent.schedule_response(failedResponse("schedule", errorMessage, false, requestId)),	bus,TAG,"fetchSchedule:error");
			}

		});
	}
	@Override
	public void connectScheduleUpdates(final Bus bus, final int requestId) {
		final String urlBase = String.format("%s/streams/requestScheduleUpdates?&deviceid=%s&token=", apiBase, session.getDeviceId());
		final String url = String.format("%s%s", urlBase, session.getToken());
		Development.trace(TAG, String.format("Fetching schedule update connection info: %s", urlBase));
		
		delegate.scheduleUpdates(url, new IApiNetworkListener() {

			@Override
			public void response(final int httpStatus, final JSONObject response) {
				if(200 == httpStatus) {
					// optString yields "" for a missing key, so the event never carries null for
					// these three values.
					final String identityPoolId = response.optString("identityPoolId");
					final String queueUrl = response.optString("QueueUrl");
					final String region = response.optString("region");
					
					EventUtil.fireEvent(ScheduleEvent.connection_response(new ScheduleConnectionInfoResponse(identityPoolId, queueUrl, region, requestId)),bus,TAG,"connectScheduleUpdates");
				} else {
					error(String.format("Failed schedule updates request with status: %d", httpStatus));
				}
			}

			@Override
			public void response(final int httpStatus, final String response) {
				try {
					this.response(httpStatus, new JSONObject(response));
				} catch (JSONException ex) {
					error(String.format("Failed to parse JSON schedule update payload: %s", response != null ? response.substring(0,Math.min(response.length(), 50)) : "<null payload>"));
				}

			}

			@Override
			public void error(final String errorMessage) {
				EventUtil.fireEvent(ScheduleEvent.connection_response(failedResponse("schedule updates", errorMessage, false, requestId)),	bus,TAG,"connectScheduleUpdates:error");
			}

		});
		
		
	}

	@Override
	public void finishConnectScheduleUpdates(final Bus bus, final String identityPoolId, final String queueUrl, final String region) {
		// Passes the connection values on to the SQS component together with the session; this
		// class does no network work here.
		sqs.start(bus, session, identityPoolId, queueUrl, region);
	}
	@Override
	public void cancelMediaRequests() {
		delegate.cancelMediaRequests();
	}
	
	@Override
	public void cancelScheduleRequests() {
		// The SQS side is soft-stopped before pending schedule requests are cancelled on the
		// delegate.
		sqs.softStop();
		delegate.cancelScheduleRequests();
	}
	
	@Override
	public void sendReport(final String message) {
		try {
			// String.valueOf turns a null session into "null", and any exception is logged, so
			// sendReport never throws to its caller.
			sqs.debug(String.valueOf(session), message);
		} catch (Exception ex) {
			Development.error(TAG, "Exception while sending report.", ex);
		}
	}
	@Override
	public boolean hasSession() {
		return session.isActive();
	}
	
	

	
	/**
	 * Traces the failure and returns a response whose isSuccess is always false. isForbidden and
	 * the request id come from the arguments, so events for failures keep their request id.
	 */
	private static IResponse failedResponse(final String caller, final String msg, final boolean isForbidden, final int requestId) {
		Development.trace(TAG, String.format("Failed HTTP request for %s: %s", caller, msg));
		return new IResponse() {

			@Override
			public boolean isSuccess() {
				return false;
			}
			
			@Override
			public boolean isForbidden() {
				return isForbidden;
			}
			
			@Override
			public int getRequestId() {
				return requestId;
			}

		};
	}

	@Override
	public String toString() {
		return "Network [apiBase=" + apiBase + ", mediaNextPath="
				+ mediaNextPath + ", ignoreCacheFailures="
				+ ignoreCacheFailures + ", session=" + session
				+ ", mediaCache=" + mediaCache + ", sqs=" + sqs
				+ ", delegate=" + delegate + "]";
	}
	
	

	
	/**
	 * Network builds the URLs and the delegate performs each request, calling the listener with
	 * the status and body or with error().
	 */
	public interface Delegate<KeyType, ContentType> {
		public KeyType key(String uri);
		public void cancelMediaRequests();
		public void cancelScheduleRequests();
		void mediaNextRequest(final String url, final IApiNetworkListener listener);
		public void mediaRequest(final String uri, final IMediaNetworkListener<ContentType> networkListener);
		public void scheduleRequest(final String url, final IApiNetworkListener listener);
		public void scheduleUpdates(final String url, final IApiNetworkListener listener);
	}
}
