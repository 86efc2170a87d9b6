/*
 * Coordinates four sub-behaviors (playback, pause, schedule and media queue). Each is a behavior
 * object paired with a current state object held here. handleEventImpl sends every event, by its
 * type, to the behavior that owns it and stores the state that behavior returns. Command events
 * are screened first in handleEvent: diagnostic commands go to the bus listener, and volume
 * commands are kept only while playback is PLAYING. Informational forbidden, inactive_player and
 * network_error events call stop, which fires stop events to all four behaviors. init, stop and
 * restart drive the behaviors only by firing events through EventUtil.
 */
package com.syvolio.player.system;

import com.syvolio.client.Behavior;
import com.syvolio.client.Event;
import com.syvolio.client.EventSource;
import com.syvolio.client.EventUtil;
import com.syvolio.client.ICrashReporter;
import com.syvolio.client.SystemBehavior;
import com.syvolio.client.logging.Development;
import com.syvolio.player.content.ILocalMedia;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;
import com.syvolio.player.content.IMediaQueue;
import com.syvolio.player.content.IPlayerTimer;
import com.syvolio.player.content.MediaQueueBehavior;
import com.syvolio.player.content.MediaQueueEvent;
import com.syvolio.player.content.MediaQueueState;
import com.syvolio.player.content.ScheduleBehavior;
import com.syvolio.player.content.ScheduleEvent;
import com.syvolio.player.content.ScheduleState;
import com.syvolio.player.network.INetwork;
import com.syvolio.player.playback.INativePlayerManager;
import com.syvolio.player.playback.PauseBehavior;
import com.syvolio.player.playback.PauseEvent;
import com.syvolio.player.playback.PauseState;
import com.syvolio.player.playback.PauseStateName;
import com.syvolio.player.playback.PlaybackBehavior;
import com.syvolio.player.playback.PlaybackEvent;
import com.syvolio.player.playback.PlaybackState;
import com.syvolio.player.playback.PlaybackStateName;

public class PlayerSystemBehavior<MediaType extends IMedia> extends SystemBehavior {
    private static final String TAG = "PlayerSystemBehavior";

    /**
     * Inside this body, the bare name mediaQueue is the IMediaQueue parameter, not the
     * MediaQueueBehavior field. So PlaybackState and MediaQueueState receive the raw queue, while
     * this.mediaQueue receives the behavior.
     */
    public PlayerSystemBehavior(final INativePlayerManager<MediaType> playerManager, final IMediaQueue<MediaType> mediaQueue, final IMediaCache<?, ?, MediaType> mediaCache, final ILocalMedia<MediaType> localMedia, final INetwork network, final IPlayerTimer timer, final ICrashReporter crashReporter, final int maxMediaFailures, final long mediaRetryDelay, final long mediaNextRetryDelay, final long silenceRefetchDelay, final long useLocalMediaDelay, final long scheduleRetryDelay, final long scheduleConnectionDelay, final int maxSkips, final long skipLimitInterval, final boolean retryOnForbidden) {
        super(crashReporter);

        schedule = new ScheduleBehavior(this, scheduleRetryDelay, scheduleConnectionDelay);
        this.mediaQueue = new MediaQueueBehavior<>(this, timer, maxMediaFailures, mediaRetryDelay, mediaNextRetryDelay, silenceRefetchDelay, useLocalMediaDelay, retryOnForbidden);

        this.playbackState = new PlaybackState<>(playerManager, mediaQueue, maxSkips, skipLimitInterval);
        // The playback field is already set here, because field initializers run right after
        // super() and before the rest of the constructor body.
        this.pauseState = new PauseState(playerManager, playback);
        this.scheduleState = new ScheduleState(network, timer);
        this.mediaQueueState = new MediaQueueState<>(network, mediaQueue, mediaCache, localMedia);

        logLifeCycleConstructed();
    }
    
    /**
     * The behaviors hold the transition logic, and the matching state fields below hold the
     * current states.
     */
    private final PlaybackBehavior<MediaType> playback = new PlaybackBehavior<>(this);
    private final PauseBehavior pause = new PauseBehavior(this);
    private final ScheduleBehavior schedule;
    private final MediaQueueBehavior<MediaType> mediaQueue;
    
    /**
     * These are not final because handleEventImpl replaces each one with the state its behavior
     * returns.
     */
    private PlaybackState<MediaType> playbackState;
    private PauseState pauseState;
    private ScheduleState scheduleState;
    private MediaQueueState<MediaType> mediaQueueState;
    
    @Override
    public void handleEvent(final Event<?> event, final EventSource source) {
        if (event instanceof CommandEvent) {
            final CommandEvent commandEvent = (CommandEvent) event;

            switch (commandEvent.getName()) {
            // passed straight to the bus listener
            case dev_crash_request:
            case dev_playback_speed:
            case dev_playback_speed_normal:
            case dev_song_length:
            case dev_song_length_normal:
            case dev_alter_network:
            case dev_alter_network_media:
            case dev_alter_network_next_media:
            case dev_alter_network_next_media_response:
            case dev_unalter_network:
            case dev_unalter_network_media:
            case dev_unalter_network_next_media:
            case dev_unalter_network_next_media_response:
            case dev_restart:
            case dev_hard_restart:
            case dev_log_to_disk:
            case dev_delete_dev_logs_on_disk:
            case dev_state_snapshot:
            case dump:
            case dump_log:
            case dump_saved_log:
            case dump_dev_log:
            case dev_mark_log:
                break;
            // only while playing
            case adjust_volume:
            case set_volume:
                // The top of the playback state tree must be PLAYING. In any other state the
                // command is discarded without logging or forwarding.
                if (!PlaybackStateName.PLAYING.equals(playbackState.getStateTree().topName())) {
                    return;
                }
                break;
            default:
                super.handleEvent(event, source);
                return;
            }

            log(String.format("-> %s received special command event %d (%s) on thread(%s): %s.", this.getClass().getSimpleName(), source.id, commandEvent.getName(), Thread.currentThread().getName(), commandEvent));
            // With no bus listener set, an intercepted command is logged and then ignored.
            if (getBusListener() != null) {
                try {
                    getBusListener().event(commandEvent);
                    // The snapshot is logged only after the listener has handled the event, and
                    // not if the listener threw.
                    if (CommandEventName.dev_state_snapshot.equals(commandEvent.getName())) {
                        logStateSnapshot();
                    }
                }
                catch (final Exception e) {
                    // Listener failures are logged and swallowed, so they never propagate out of
                    // handleEvent.
                    Development.error(TAG, "Bus event listener threw an exception.", e);
                }
            }
        }
        else {
            super.handleEvent(event, source);
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void handleEventImpl(final Event<?> event, final EventSource source) {
        if (event instanceof InformationalEvent) {
            switch (((InformationalEvent) event).getName()) {
            case forbidden:
            case inactive_player:
            case network_error:
                // These three conditions shut everything down through stop(). The other
                // informational names (play_requested, silence and expired) do nothing here.
                stop();
                break;
            default:
                break;
            }
        }
        else if (event instanceof PauseEvent) {
            pauseState = pause.handleEvent(pauseState, (PauseEvent)event, source);
        }
        else if (event instanceof PlaybackEvent) {
            playbackState = playback.handleEvent(playbackState, (PlaybackEvent)event, source);
        }
        else if (event instanceof ScheduleEvent) {
            scheduleState = schedule.handleEvent(scheduleState, (ScheduleEvent)event, source);
        }
        else if (event instanceof MediaQueueEvent) {
            mediaQueueState = mediaQueue.handleEvent(mediaQueueState, (MediaQueueEvent<MediaType>)event, source);
        }
        else if (event instanceof CommandEvent) {
            // Only dev_crash acts here, by throwing a RuntimeException out of event handling. Any
            // other command reaching this point does nothing.
            if (CommandEventName.dev_crash.equals(event.getName())) {
                throw new RuntimeException("XXX");
            }
        }
        else {
            throw new UnsupportedOperationException(String.format("Unknown type of event: %s", event));
        }
    }

    
// Outside API
    
    public void init() {
        // Fires an init event to each behavior in turn: pause, then playback, schedule and finally
        // the media queue.
        EventUtil.fireEvent(PauseEvent.init(), this, TAG, "init");
        EventUtil.fireEvent(PlaybackEvent.init(), this, TAG, "init");
        EventUtil.fireEvent(ScheduleEvent.init(), this, TAG, "init");
        EventUtil.fireEvent(MediaQueueEvent.init(), this, TAG, "init");
    }
    
    public void stop() {
        // Stops playback first, then the media queue, then the schedule, and pause handling last.
        EventUtil.fireEvent(PlaybackEvent.stop(), this, TAG, "stop");
        EventUtil.fireEvent(MediaQueueEvent.stop(), this, TAG, "stop");
        EventUtil.fireEvent(ScheduleEvent.stop(), this, TAG, "stop");
        EventUtil.fireEvent(PauseEvent.stop(), this, TAG, "stop");
    }
    
    @Override
    public void restart() {
        // The pause state is read before anything is fired, so the same pause mode is reapplied.
        // If PAUSED, the sequence is stop, play, pause; otherwise it is stop, play, unpause.
        final boolean paused = pauseState.getStateTree().hasState(PauseStateName.PAUSED);

        EventUtil.fireEvent(PlaybackEvent.stop(), this, TAG, "restart");

        EventUtil.fireEvent(PlaybackEvent.play(), this, TAG, "restart");

        if (paused) {
            EventUtil.fireEvent(PauseEvent.pause(), this, TAG, "restart");
        }
        else {
            EventUtil.fireEvent(PauseEvent.unpause(), this, TAG, "restart");
        }
    }

    public void addStateChangeListener(final Behavior.StateChangeListener stateChangeListener) {
        // Registers one listener on all four behaviors, so it receives state changes from each of
        // them.
        playback.addStateChangeListener(stateChangeListener);
        pause.addStateChangeListener(stateChangeListener);

        mediaQueue.addStateChangeListener(stateChangeListener);

        schedule.addStateChangeListener(stateChangeListener);
    }
    
    public PlaybackState<MediaType> getPlaybackState() {
        return playbackState;
    }
    
    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    public String toDebugString() {
        return "PlayerSystemBehavior [playbackState=" + playbackState + ", pauseState=" + pauseState + ", scheduleState=" + scheduleState + ", mediaQueue=" + mediaQueue + ", mediaQueueState=" + mediaQueueState + toDebugStringInfo() + "]";
    }
}
