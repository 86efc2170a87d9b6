/*
 * Builds a PlayerSystemBehavior from the injected player manager, queue, cache, local media and
 * timer, plus a DebugNetwork that wraps the given network, and then routes traffic both ways.
 * Public IPlayer calls become events fired into that behavior through handleEvent. The behavior's
 * bus events come back through event, and its state changes come back through stateChanged.
 * Command events are dispatched to volume, logging, debug-network, playback-speed and restart
 * actions, while playback, informational and state notifications go to the single PlayerListener.
 * The constructor reads preferences before it builds the behavior, so a saved volume and
 * log-to-disk setting apply from the start. Listener notifications raised before addListener are
 * traced and dropped.
 */
package com.syvolio.player;

import com.syvolio.client.Behavior;
import com.syvolio.client.Bus;
import com.syvolio.client.BusConnector;
import com.syvolio.client.Event;
import com.syvolio.client.EventUtil;
import com.syvolio.client.ICrashReporter;
import com.syvolio.client.ILogSaver;
import com.syvolio.client.State;
import com.syvolio.client.logging.Development;
import com.syvolio.player.content.ILocalMedia;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;
import com.syvolio.player.content.IMediaMetadata;
import com.syvolio.player.content.IMediaQueue;
import com.syvolio.player.content.IPlayerTimer;
import com.syvolio.player.content.MediaQueueEvent;
import com.syvolio.player.content.MediaQueueState;
import com.syvolio.player.content.MediaQueueStateName;
import com.syvolio.player.network.INetwork;
import com.syvolio.player.network.ISession;
import com.syvolio.player.playback.IDebugPlayerManager;
import com.syvolio.player.playback.PauseEvent;
import com.syvolio.player.playback.PauseState;
import com.syvolio.player.playback.PauseStateName;
import com.syvolio.player.playback.PlaybackEvent;
import com.syvolio.player.playback.PlaybackEventName;
import com.syvolio.player.system.CommandEvent;
import com.syvolio.player.system.InformationalEvent;
import com.syvolio.player.system.PlayerSystemBehavior;
import com.syvolio.player.util.DebugNetwork;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Player<KeyType, ContentType, MediaType extends IMedia> implements Behavior.StateChangeListener, Bus.Listener, IPlayer {

	private static final String TAG = Player.class.getSimpleName();
	/**
	 * Random value drawn once per class load and printed beside the class identity hash in
	 * toDebugString, so dumps from different class loads can be told apart.
	 */
	private static final int classLoadId = new SecureRandom().nextInt();

	public final int objectId = System.identityHashCode(this);

	private final BusConnector busConnector;

	/**
	 * Mutable session that startSession and stopSession write field by field. Its deviceId is also
	 * the token that crash and hard-restart commands must match.
	 */
	private final PrintableSession session;

	private final IDebugPlayerManager<MediaType> playerManager;
	private final IMediaQueue<MediaType> mediaQueue;
	private final IMediaCache<KeyType, ContentType, MediaType> mediaCache;
	private final ILocalMedia<MediaType> localMedia;
	/**
	 * The same wrapper instance is handed to systemBehavior, so the dev_alter_network commands
	 * change the network that the behavior actually uses.
	 */
	private final DebugNetwork network;
	private final IPlayerTimer timer;
	private final ICrashReporter crashReporter;
	private final ILogSaver logSaver;
	private final IPreferences preferences;
	private final Delegate<KeyType, ContentType, MediaType> delegate;

	private final Date started;
	private final TimeZone timeZone;
	private final Locale locale;
	private Date lastEventTime; // Last event handled.
	private Event<?> lastEvent; // Last event handled.
	private Date previousEventTime; // Events before last event handled.
	private Event<?> previousEvent; // Events before last event handled.

	private final PlayerSystemBehavior<MediaType> systemBehavior;

	/**
	 * Written only by stateChanged once a listener is set, and read only by toDebugString.
	 */
	private State<?> previousState;

	private PlayerListener listener;

	@Override
	public void addListener(final PlayerListener listener) {
		// A second call throws, even with the same listener. Passing null leaves the slot empty,
		// so a later call still succeeds.
		if (this.listener != null) {
			throw new IllegalStateException("Only a single listener is supported.");
		}
		this.listener = listener;
	}

	@Override
	public void startSession(final String custId, final String userId, final String deviceId, final String streamId,
			final String token) {
		// No validation is done; the values are assigned as given and the session is marked
		// active. The trace prints the token masked by PrintableSession.toString.
		session.custId = custId;
		session.userId = userId;
		session.deviceId = deviceId;
		session.streamId = streamId;
		session.token = token;
		session.active = true;
		Development.trace(TAG, String.format("Start session: %s", session));
	}

	@Override
	public void stopSession() {
		// Once deviceId is null, the token checks for dev_crash_request and dev_hard_restart can
		// never match, so both commands are refused until a new session starts.
		session.custId = null;
		session.userId = null;
		session.deviceId = null;
		session.streamId = null;
		session.token = null;
		session.active = false;
		Development.trace(TAG, String.format("Stop session: %s", session));
	}

	@Override
	public void play() {
		handleEvent(PlaybackEvent.play());
	}

	@Override
	public boolean maySkip() {
		// Only reports the current playback state's answer; skip itself does not consult it.
		return systemBehavior.getPlaybackState().maySkip();
	}

	@Override
	public void skip() {
		// The pause machine receives the skip before the playback machine does. skipNoLimit keeps
		// the same order but fires skip_no_limit as the playback event.
		handleEvent(PauseEvent.skip());
		handleEvent(PlaybackEvent.skip());
	}

	@Override
	public void skipNoLimit() {
		handleEvent(PauseEvent.skip());
		handleEvent(PlaybackEvent.skip_no_limit());
	}

	@Override
	public void stop() {
		handleEvent(PlaybackEvent.stop());
	}

	@Override
	public void restart() {
		Development.log("Lifecycle", String.format("Restarting: %s", this));
		// Bypasses handleEvent, so an exception here reaches the caller instead of being logged.
		systemBehavior.restart();
	}

	@Override
	public void pause() {
		handleEvent(PauseEvent.pause());
	}

	@Override
	public void unpause() {
		handleEvent(PauseEvent.unpause());
	}

	@Override
	public void togglePause() {
		handleEvent(PauseEvent.toggle());
	}

	@Override
	public void switchToLocalMedia() {
		// The queue is emptied, then switched to local media, and only then is the pause/playback
		// skip pair fired, with no skip limit applied.
		handleEvent(MediaQueueEvent.empty());
		handleEvent(MediaQueueEvent.local_media());
		skipNoLimit();
	}

	public void handleEvent(final Event<?> event) {
		// Every Throwable, including a NullPointerException from a null event's getName, is logged
		// and swallowed, so callers never see a failure. The event name only serves as the label
		// for EventUtil.
		try {
			EventUtil.fireEvent(event, systemBehavior, TAG, event.getName().toString());
		} catch (final Throwable e) {
			Development.error(TAG, e.getMessage(), e);
		}
	}

	private Date now() {
		return new Date();
	}

	public String toDebugString() {
		// toString returns this string, so any log line that concatenates the player, such as the
		// constructor's lifecycle entry, prints the whole dump. The token appears only in masked
		// form through the session's toString.
		return getClass().getSimpleName() + " [now=" + now() + //
				", session=" + session + //
				", started=" + started + //
				", timeZone=" + timeZone + //
				", locale=" + locale + //
				", lastEventTime=" + lastEventTime + //
				", lastEvent=" + lastEvent + //
				", previousEventTime=" + previousEventTime + //
				", previousEvent=" + previousEvent + //
				", systemBehavior=" + systemBehavior.toDebugString() + //
				", previousState=" + previousState + //
				", crashReporter=" + crashReporter + //
				", logSaver=" + logSaver + //
				", objectId=" + objectId + //
				", classIdentityHashCode=" + System.identityHashCode(getClass()) + //
				", classLoadId=" + classLoadId + "]";
	}

	@Override
	public String toString() {
		return toDebugString();
	}

	@Override
	public void stateChanged(final State<?> from, final State<?> to) {
		// Only changes that originate in a MediaQueueState or a PauseState are reported; all other
		// states only update previousState.
		if (this.listener == null) {
			Development.trace(TAG, String.format("Received state change before listener was set: %s", to));
		} else {
			previousState = from;
			try {
				if (from instanceof MediaQueueState) {
					// The listener is told only when EMPTY membership flips. For example, EMPTY to
					// a non-empty state calls waitingOnQueue(false), the reverse calls
					// waitingOnQueue(true), and a change from one non-empty state to another calls
					// nothing.
					final boolean wasEmpty = from.getStateTree().basicStates().contains(MediaQueueStateName.EMPTY);
					final boolean isEmpty = to.getStateTree().basicStates().contains(MediaQueueStateName.EMPTY);
					if (wasEmpty != isEmpty) {
						this.listener.waitingOnQueue(isEmpty);
					}
				} else if (from instanceof PauseState) {
					// Only a transition between PAUSED and UNPAUSED is reported, as paused(false)
					// or paused(true); transitions involving any other pause states produce no
					// call.
					if (from.getStateTree().basicStates().contains(PauseStateName.PAUSED)
							&& to.getStateTree().basicStates().contains(PauseStateName.UNPAUSED)) {
						this.listener.paused(false);
					} else if (from.getStateTree().basicStates().contains(PauseStateName.UNPAUSED)
							&& to.getStateTree().basicStates().contains(PauseStateName.PAUSED)) {
						this.listener.paused(true);
					}
				}
			} catch (final Throwable e) {
				// Listener exceptions are logged rather than rethrown, so a faulty listener cannot
				// break the state machine that called this method.
				Development.error(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void event(final Event<?> event) {
		try {
			// Other event types fall through untouched but are still recorded in the finally
			// block.
			if (event instanceof CommandEvent) {
				handleCommandEvent((CommandEvent) event);
			} else if (event instanceof PlaybackEvent) {
				handlePlaybackEvent((PlaybackEvent) event);
			} else if (event instanceof InformationalEvent) {
				handleInformationEvent((InformationalEvent) event);
			}
		} catch (final Exception e) {
			// Catches Exception but not Error; an Error propagates, although the finally block
			// still runs.
			Development.error(TAG, String.format("Exception while processing command: %s", event), e);
			this.crashReporter.reportCrash();
		} finally {
			// Shifts the one-event history in every case, including failure. After events A and
			// then B, lastEvent is B and previousEvent is A.
			previousEventTime = lastEventTime;
			previousEvent = lastEvent;
			lastEventTime = new Date();
			lastEvent = event;
		}
	}

	protected void handleCommandEvent(final CommandEvent commandEvent) {
		Development.trace(TAG, String.format("Handling command event: %s", commandEvent));
		switch (commandEvent.getName()) {
		case dump:
			this.network.sendReport(String.format("%s\n%s", this.toDebugString(), this.systemBehavior.toDebugString()));
			break;
		case dump_log:
			this.network.sendReport(Development.getLog());
			break;
		case dump_saved_log:
			final String savedLog = this.logSaver.readLogs();
			// A null result (missing or unreadable log) and an empty one get different messages,
			// so the report shows which case occurred.
			if (savedLog == null) {
				this.network.sendReport("Saved log does not exist or is not readable.");
			} else if (savedLog.isEmpty()) {
				this.network.sendReport("Saved log is empty.");
			} else {
				this.network.sendReport(savedLog);
			}
			break;
		case dev_state_snapshot:
			Development.log("Snapshot", this.toString());
			break;
		case dump_dev_log:
			final String savedDevLog = this.logSaver.readDevLog();
			if (savedDevLog == null) {
				this.network.sendReport("Dev log does not exist or is not readable.");
			} else if (savedDevLog.isEmpty()) {
				this.network.sendReport("Dev log is empty.");
			} else {
				this.network.sendReport(savedDevLog);
			}
			break;
		case dev_mark_log:
			// An optional mark text is appended after a space. For example, mark "A" logs "---
			// MARK A ---", and a null mark logs "--- MARK ---".
			Development.log(TAG, String.format("--- MARK%s ---", commandEvent.getDevLogMark() != null ? " " + commandEvent.getDevLogMark() : ""));
			break;
		case dev_log_to_disk:
			// Boolean.TRUE.equals treats a null flag as off. When turning on, the listener is
			// added before the start line is logged, so that line goes through the log saver. Both
			// branches persist the choice, and the constructor re-applies it.
			if (Boolean.TRUE.equals(commandEvent.isLogToDisk())) { // Turning on.
				this.logSaver.setLogToDisk(true);
				Development.addLogEntryListener(this.logSaver);
				this.preferences.setLogToDisk(true);
				Development.log(TAG, "--- Starting to write logs to disk ---");
			} else { // Turning off.
				this.logSaver.setLogToDisk(false);
				this.preferences.setLogToDisk(false);
				Development.removeLogEntryListener();
			}
			this.preferences.write();
			break;
		case dev_crash_request:
			// The crash token must equal the current session deviceId. The uncaught variant throws
			// on a new thread, so it escapes every catch in this class; otherwise a dev_crash
			// event is fired into the behavior.
			if (this.session.getDeviceId() != null && this.session.getDeviceId().equals(commandEvent.getDevCrashToken())) {
				if (commandEvent.isDevCrashUncaught()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							throw new RuntimeException("XXX Uncaught XXX");
						}
					}).start();
				} else {
					EventUtil.fireEvent(CommandEvent.dev_crash(), this.systemBehavior, TAG, commandEvent.getName().name());
				}
			} else {
				Development.trace(TAG, String.format("Invalid crash token: %s", commandEvent.getDevCrashToken()));
			}
			break;
		case dev_delete_dev_logs_on_disk:
			this.logSaver.deleteDevLogsOnDisk();
			break;
		case dev_hard_restart:
			// Uses the same deviceId token check as crash requests, but a mismatch is ignored
			// without a trace.
			if (this.session.getDeviceId() != null && this.session.getDeviceId().equals(commandEvent.getDevHardRestartToken())) {
				this.hardRestart();
			}
			break;
		case dev_song_length:
			this.playerManager.setDevSongLength(commandEvent.getDevSongLengthSeconds());
			break;
		case dev_song_length_normal:
			this.playerManager.setNormalSongLength();
			break;
		case dev_playback_speed:
			this.playerManager.setDevPlaybackSpeed(commandEvent.getDevPlaybackSpeedFactor());
			break;
		case dev_playback_speed_normal:
			this.playerManager.setNormalPlaybackSpeed();
			break;
		case dev_alter_network:
			// Applies one fail, latency and call-count setting to both fetch paths, while the next
			// two cases each alter a single path.
			this.network.alterFetchMedia(commandEvent.getDevNetworkFail(), commandEvent.getDevNetworkLatency(), commandEvent.getDevNetworkCallsAltered());
			this.network.alterFetchNextMediaURI(commandEvent.getDevNetworkFail(), commandEvent.getDevNetworkLatency(), commandEvent.getDevNetworkCallsAltered());
			break;
		case dev_alter_network_media:
			this.network.alterFetchMedia(commandEvent.getDevNetworkFail(), commandEvent.getDevNetworkLatency(), commandEvent.getDevNetworkCallsAltered());
			break;
		case dev_alter_network_next_media:
			this.network.alterFetchNextMediaURI(commandEvent.getDevNetworkFail(), commandEvent.getDevNetworkLatency(), commandEvent.getDevNetworkCallsAltered());
			break;
		case dev_alter_network_next_media_response:
			this.network.alterFetchNextMediaURIResponse(commandEvent.getDevNetworkResponseStatus(), commandEvent.getDevNetworkResponseBody(), commandEvent.getDevNetworkCallsAltered());
			break;
		case dev_unalter_network:
			this.network.unalterFetchMedia();
			this.network.unalterFetchNextMediaURI();
			break;
		case dev_unalter_network_media:
			this.network.unalterFetchMedia();
			break;
		case dev_unalter_network_next_media:
			this.network.unalterFetchNextMediaURI();
			break;
		case dev_unalter_network_next_media_response:
			this.network.unalterFetchNextMediaURIResponse();
			break;
		case dev_restart:
			this.restart();
			break;
		case adjust_volume:
			// The volume that the player manager returns, not the increment, is persisted and sent
			// to the listener. For example, an increment of 0.1 from 0.5 reports whatever value
			// the manager settles on.
			final float adjustedVolume = this.playerManager.adjustVolume(commandEvent.getVolumeIncrement());
			this.preferences.setVolume(adjustedVolume);
			this.preferences.write();
			// Told only once a listener is set.
			if (null != this.listener) {
				this.listener.volumeChanged(adjustedVolume);
			}
			break;
		case pause:
			// These playback commands reuse the public methods, so each one re-enters the behavior
			// through handleEvent while this event is still being handled.
			this.pause();
			break;
		case play:
			this.play();
			break;
		case set_volume:
			// Unlike adjust_volume, the requested value is passed unchanged to the manager, the
			// preferences and the listener, with nothing read back.
			this.playerManager.setFullVolume(commandEvent.getVolume());
			this.preferences.setVolume(commandEvent.getVolume());
			this.preferences.write();
			if (null != this.listener) {
				this.listener.volumeChanged(commandEvent.getVolume());
			}
			break;
		case skip:
			this.skip();
			break;
		case skip_no_limit:
			this.skipNoLimit();
			break;
		case stop:
			this.stop();
			break;
		case toggle_pause:
			this.togglePause();
			break;
		case unpause:
			this.unpause();
			break;
		default:
			break;
		}
	}

	protected void handlePlaybackEvent(final PlaybackEvent playbackEvent) {
		if (this.listener == null) {
			Development.trace(TAG, String.format("Received event before listener was set: %s", playbackEvent));
			return;
		}
		// Only player_playing is forwarded; every other playback event is ignored.
		if (PlaybackEventName.player_playing.equals(playbackEvent.getName())) {
			this.listener.mediaPlaying();
		}
	}

	protected void handleInformationEvent(final InformationalEvent informationalEvent) {
		if (this.listener == null) {
			Development.trace(TAG, String.format("Received event before listener was set: %s", informationalEvent));
		} else {
			switch (informationalEvent.getName()) {
			case inactive_player:
				this.listener.inactivePlayer();
				break;
			case expired:
				this.listener.expired();
				break;
			case forbidden:
				this.listener.forbidden();
				break;
			case play_requested:
				final IMediaMetadata requestedMetadata = informationalEvent.getMediaMetadata();
				// Passes along whatever metadata the informational event carries.
				this.listener.mediaPlayRequested(requestedMetadata);
				break;
			case network_error:
				this.listener.networkError();
				break;
			case silence:
				this.listener.silence();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public float getFullVolume() {
		return this.playerManager.getFullVolume();
	}

	protected ISession getSession() {
		return this.session;
	}

	public PlayerSystemBehavior<MediaType> getSystemBehavior() {
		return systemBehavior;
	}

	public void hardRestart() {
		// The restart is carried out entirely by the Delegate, which receives this player.
		this.delegate.hardRestart(this);
	}

	public Player(final BusConnector busConnector, final PrintableSession session,
			final IDebugPlayerManager<MediaType> playerManager, final IMediaQueue<MediaType> mediaQueue,
			final IMediaCache<KeyType, ContentType, MediaType> mediaCache, final ILocalMedia<MediaType> localMedia,
			final INetwork network, final IPlayerTimer timer, final ICrashReporter crashReporter,
			final ILogSaver logSaver, final IPreferences preferences, final INetwork.ApiType apiType,
			final Delegate<KeyType, ContentType, MediaType> delegate) {

		this.busConnector = busConnector;
		this.session = session;
		this.playerManager = playerManager;
		this.mediaQueue = mediaQueue;
		this.mediaCache = mediaCache;
		this.localMedia = localMedia;
		this.network = new DebugNetwork(network, timer);
		this.timer = timer;
		this.crashReporter = crashReporter;
		this.logSaver = logSaver;
		this.preferences = preferences;
		this.delegate = delegate;

		this.started = new Date();
		this.timeZone = TimeZone.getDefault();
		this.locale = Locale.getDefault();

		// Preferences must be read before the getters below, or they would not see the stored
		// values.
		preferences.read();
		{
			final Float savedVolume = preferences.getVolume();
			if (savedVolume != null) {
				// A volume is applied only when one was saved; otherwise the player manager keeps
				// its own default.
				playerManager.setFullVolume(savedVolume);
			}
		}
		{
			final Boolean savedLogToDisk = preferences.getLogToDisk();
			if (savedLogToDisk != null) {
				// A saved value of false also registers the log saver as the log-entry listener,
				// with writing turned off.
				logSaver.setLogToDisk(savedLogToDisk);
				Development.addLogEntryListener(logSaver);
			}
		}

		final int objectId = this.objectId;
		// apiType affects only the final CLOUDBOX flag. The retry, skip and failure limits come
		// from PlayerConfig.
		this.systemBehavior = new PlayerSystemBehavior<MediaType>( //
				playerManager, //
				mediaQueue, //
				mediaCache, //
				localMedia, //
				this.network, //
				timer, //
				crashReporter, //
				PlayerConfig.MAX_MEDIA_FAILURES, //
				PlayerConfig.MEDIA_RETRY_DELAY, //
				PlayerConfig.MEDIA_NEXT_RETRY_DELAY, //
				PlayerConfig.USE_LOCAL_MEDIA_DELAY, //
				PlayerConfig.SILENCE_REFETCH_DELAY, //
				PlayerConfig.SCHEDULE_CONNECTION_RETRY_DELAY, //
				PlayerConfig.SCHEDULE_RESOURCE_RETRY_DELAY, //
				PlayerConfig.MAX_SKIPS, //
				PlayerConfig.SKIP_LIMIT_INTERVAL, //
				INetwork.ApiType.CLOUDBOX.equals(apiType));
		// Both registrations happen before busConnector.connect, so this player is already
		// listening when the bus is connected.
		this.systemBehavior.addBusListener(this);
		this.systemBehavior.addStateChangeListener(this);

		this.busConnector.connect(this.systemBehavior);

		Development.log("Lifecycle", String.format("Constructed instance %s@%s: %s", this.getClass().getSimpleName(), objectId, this));
	}

	/**
	 * The only route by which hardRestart leaves this class.
	 */
	public interface Delegate<KeyType, ContentType, MediaType extends IMedia> {
		void hardRestart(Player<KeyType, ContentType, MediaType> player);
	}

}
