/*
 * Controls one native player per WhichPlayer value, created by a factory in the constructor and
 * kept in a list indexed by ordinal. Public calls update bookkeeping right away: cache use and
 * release, the per-player volume counter, the stored volume and the dev settings. The native work
 * is handed to the Delegate through post or postDelayed, so it happens later. All volume changes
 * follow one rule: each request bumps the player's counter, and any scheduled step that finds the
 * counter has moved skips itself. watchForEnding polls a playing track near its end and fires a
 * player ending event on the bus.
 */
package com.syvolio.player.playback;

import com.syvolio.client.Bus;
import com.syvolio.client.EventUtil;
import com.syvolio.client.logging.Development;
import com.syvolio.player.PlayerConfig;
import com.syvolio.player.WhichPlayer;
import com.syvolio.player.content.IMedia;
import com.syvolio.player.content.IMediaCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * KeyType is what Delegate.key makes from a media source and what the cache uses and releases;
 * PlayerType is the native player object handed back to the Delegate.
 */
public class NativePlayerManager<MediaType extends IMedia, KeyType, ContentType, PlayerType>
		implements IDebugPlayerManager<MediaType> {

	private static final String TAG = NativePlayerManager.class.getSimpleName();
	/**
	 * Target volume from 0 to 1 used by fades, fullVolume and setFullVolume; it changes only
	 * through setFullVolume, which adjustVolume also calls.
	 */
	private float fullVolume = 1f;
	/**
	 * Null means normal speed; otherwise it is the last factor given to setDevPlaybackSpeed.
	 */
	private Float devPlaybackSpeed = null;
	/**
	 * Null means normal length; otherwise it is the last value given to setDevSongLength.
	 */
	private Integer devPlaybackLengthSeconds = null;
	private final IMediaCache<KeyType, ContentType, MediaType> cache;
	private final Delegate<KeyType, PlayerType> delegate;
	/**
	 * One entry per WhichPlayer at index ordinal(); the list is unmodifiable after construction,
	 * so getPerPlayerState can index it directly.
	 */
	private final List<PerPlayerState<PlayerType>> players;


	/**
	 * Mutable state for one player, written by caller methods and read again inside posted
	 * runnables.
	 */
	public static class PerPlayerState<PlayerType> {

		/**
		 * Last media passed to play; its source key is the one the next play releases from the
		 * cache.
		 */
		public IMedia lastPlayRequested;
		public boolean lastPlayWhenReady;
		public int lastPlayerState;
		public String lastPlayerStateDisplayName;

		/**
		 * Handle returned by Delegate.postDelayed for the pending end check, or null; it is passed
		 * to unpost to cancel that check.
		 */
		public Object watchForEnding;
		// Incremented on every volume change request; pending fade steps compare against it to detect they were superseded
		public AtomicInteger volumeAdjustmentState = new AtomicInteger();
		public final PlayerType player;
		public final WhichPlayer whichPlayer;

		@Override
		public String toString() {
			return "PerPlayerState [whichPlayer=" + whichPlayer + ", lastPlayerStateDisplayName=" + lastPlayerStateDisplayName
					+ ", lastPlayerState=" + lastPlayerState + ", lastPlayWhenReady=" + lastPlayWhenReady
					+ ", lastPlayRequested=" + lastPlayRequested + ", volumeAdjustmentState=" + volumeAdjustmentState
					+ ", watchForEnding=" + watchForEnding + ", player=" + player + "]";
		}

		private PerPlayerState(final PlayerType player, final WhichPlayer whichPlayer) {
			super();
			this.player = player;
			this.whichPlayer = whichPlayer;
		}

	}


	public interface NativePlayerFactory<PlayerType> {
		PlayerType createPlayer(Bus bus, WhichPlayer which);
	}


	/**
	 * Native operations and scheduling the manager relies on; post and postDelayed run a runnable
	 * later, and postDelayed returns a handle for unpost.
	 */
	public interface Delegate<KeyType, PlayerType> {
		KeyType key(String source);
		Object postDelayed(Runnable runnable, long delayMillis);

		long getDuration(PlayerType player);
		boolean isEnding(PlayerType player);
		long getCurrentPosition(PlayerType player);
		void play(PlayerType player, KeyType key);
		void unpost(Object o);
		boolean isPlaying(PlayerType playerObject);
		void post(Runnable runnable);
		/**
		 * Value that pause records for each player and that unpause passes back to unpause(player,
		 * value).
		 */
		boolean unpausedState(PlayerType playerObject);
		void pause(PlayerType playerObject);
		void unpause(PlayerType playerObject, boolean unpause);
		void stop(PlayerType playerObject);
		float getVolume(PlayerType playerObject);
		void setVolume(PlayerType playerObject, float f);
		boolean isEnded(PlayerType playerObject);
		boolean isStopped(PlayerType playerObject);
		void release(PlayerType playerObject);
		void setNormalPlaybackSpeed(PlayerType playerObject);
		void setPlaybackSpeed(PlayerType playerObject, float factor);
		void setNormalSongLength(PlayerType playerObject);
		void setSongLength(PlayerType playerObject, int seconds);
	}


	@Override
	public void play(final WhichPlayer player, final IMedia media) {
		// The cache key comes from the media's source string, so two media with the same source
		// share one key.
		final KeyType key = delegate.key(media.getMetadata().getSource());
		final PerPlayerState<PlayerType> playerState = getPerPlayerState(player);
		// Cancels any end watch from the previous track so it cannot fire an ending event for the
		// new one.
		if (null != playerState.watchForEnding) {
			delegate.unpost(playerState.watchForEnding);
		}
		// The new key is marked in use before the old one is released, so replaying the same
		// source calls use before release on that key.
		cache.use(key);
		if (null != playerState.lastPlayRequested && null != playerState.lastPlayRequested.getMetadata()) {
			cache.release(delegate.key(playerState.lastPlayRequested.getMetadata().getSource()));
		}
		// Set here, not when the play runs, so a second play before then releases this key.
		playerState.lastPlayRequested = media;
		delegate.post(new Runnable() {

			@Override
			public void run() {
				Development.trace(TAG, String.format("play requested: %s, %s", player, media.getMetadata()));
				// Bumped when playback actually starts, so fade steps still queued for the
				// previous track skip themselves.
				playerState.volumeAdjustmentState.incrementAndGet();
				delegate.play(playerState.player,key);
			}
		});

	}

	/**
	 * Schedules a check shortly before the track ends. When the check finds the player still
	 * playing and ending, it fires player_ending for that player on the bus. If the track is not
	 * ending yet, the check re-posts itself. Callers should run it once playback is under way,
	 * because the delay depends on the current position.
	 */
	public static <PlayerType> void watchForEnding(final Bus bus, final Delegate<?, PlayerType> delegate, final PerPlayerState<PlayerType> playerState) {
		final PlayerType player = playerState.player;
		final long duration;
		// Some players throw here before they know the duration; in that case no watch is set.
		try {
			duration = delegate.getDuration(player);
		} catch (IndexOutOfBoundsException e) {
			Development.log(TAG, "getDuration threw IndexOutOfBoundsException.");
			return;
		}

		// A duration of 4000 ms or less never schedules the end watch, so -1 leaves it unset.
		// Otherwise the first check runs 1700 ms before the end, counted from the current position,
		// e.g. a 180000 ms track is checked at 178300 ms, whether it starts or resumes.
		final long delay = PlayerConfig.TOO_SHORT_FOR_CROSSFADE < duration ? duration - delegate.getCurrentPosition(player) - PlayerConfig.CROSSFADE_DURATION : -1;
		// When delay is zero or less, nothing is posted and the watchForEnding field keeps
		// whatever value it had.
		if (0 < delay) {
			Development.log(TAG, "Ending in " + delay + "ms");
			playerState.watchForEnding = delegate.postDelayed(new Runnable() {
				// Counts re-posts; after 10 re-checks the watch gives up and clears its handle
				// without firing.
				private int repeats = 0;
				@Override
				public void run() {
					// A paused or stopped player ends the watch; resuming needs a new
					// watchForEnding call to watch again.
					if (!delegate.isPlaying(player)) {
						playerState.watchForEnding = null;
						return;
					} else if (delegate.isEnding(player)) {
						playerState.watchForEnding = null;
						EventUtil.fireEvent(
								PlaybackEvent.player_ending(Collections.singleton(playerState.whichPlayer)),
								bus, TAG, "watchForEnding");
					} else {
						// Not yet ending: check again closer to the expected end, a limited number of times
						long recheckDelay = duration - delegate.getCurrentPosition(player) - PlayerConfig.CROSSFADE_DURATION;
						Development.log(TAG, "Delay crossfade " + recheckDelay);
						// A recheck delay of zero or less means the expected end has passed
						// without isEnding turning true, so the watch ends.
						if (0 < recheckDelay && 10 > repeats) {
							repeats++;
							// Re-posting returns a new handle, stored so that unpost cancels
							// this re-check.
							playerState.watchForEnding = delegate.postDelayed(this, recheckDelay);
							return;
						}
						playerState.watchForEnding = null;
					}
				}

				@Override
				public String toString() {
					return "Runnable (watchForEnding) [duration=" + duration + ", delay=" + delay + ", repeats=" + repeats + "]";
				}
			}, delay);
		}
	}


	@Override
	public Object pause(final WhichPlayer... player) {
		// The state is recorded for every player, not only the ones being paused, so unpause later
		// applies each player's own recorded value.
		final Map<WhichPlayer,Boolean> pausedState =new HashMap<>();

		for(WhichPlayer which: WhichPlayer.values()){
			final PerPlayerState<PlayerType> playerState = getPerPlayerState(which);
			pausedState.put(which,delegate.unpausedState(playerState.player));
		}

		delegate.post(new Runnable() {
			@Override
			public void run() {
				Development.trace(TAG, String.format("pause requested: %s", Arrays.toString(player)));
				for (WhichPlayer which : player) {
					// Uses the same ordinal index as getPerPlayerState.
					PerPlayerState<PlayerType> playerState = players.get(which.ordinal());
					delegate.pause(playerState.player);
				}
			}
		});
		// An opaque token to pass to unpause; it is read when pause is called, before the posted
		// pause runs.
		return pausedState;
	}


	@Override
	public void unpause(final Object pausedState) {

		delegate.post(new Runnable() {
			@Override
			public void run() {
				Development.trace(TAG, String.format("unpause requested: %s", pausedState));

				// Only a map returned by pause is valid here; any other object fails the cast when
				// the runnable runs.
				Map<WhichPlayer, Boolean> pausedPlayersMap = (Map<WhichPlayer, Boolean>) pausedState;
				for(WhichPlayer which : pausedPlayersMap.keySet()){
					boolean unpausedState = pausedPlayersMap.get(which);
					PerPlayerState<PlayerType> thisPlayer = players.get(which.ordinal());
					delegate.unpause(thisPlayer.player,  unpausedState);
				}
			}
		});

	}


	@Override
	public void stop(final WhichPlayer... player) {
		for (final WhichPlayer which : player) {
			final PerPlayerState<PlayerType> playerState = getPerPlayerState(which);
			if (null != playerState.watchForEnding) {
				delegate.unpost(playerState.watchForEnding);
			}
			// Cleared whether or not a watch was pending, so a later play or stop does not unpost
			// a stale handle.
			playerState.watchForEnding = null;
			// Cancels pending fade, fullVolume and volumeOff steps for this player before the stop
			// runs.
			playerState.volumeAdjustmentState.incrementAndGet();
			delegate.post(new Runnable() {
				@Override
				public void run() {
					Development.trace(TAG, String.format("stop requested: %s", which));
					delegate.stop(playerState.player);
				}
			});
		}
	}

	@Override
	public float getFullVolume() {
		return fullVolume;
	}


	@Override
	public Object fadeOut(final WhichPlayer... player) {
		Development.trace(TAG, String.format("fadeOut: %s", Arrays.toString(player)));
		// A snapshot of the target volume; every step for every player in this call uses the same
		// value.
		float fullVolume = getFullVolume();
		for (final WhichPlayer which : player) {
			final PerPlayerState<PlayerType> playerState = getPerPlayerState(which);
			// The counter is bumped before the media type check, so even a player that is not
			// faded still has its older pending steps cancelled.
			final int volumeAdjustmentState = playerState.volumeAdjustmentState.incrementAndGet();
			if (null != playerState.lastPlayRequested && !"song".equals(playerState.lastPlayRequested.getMetadata().getType())) {
				break;
			}
			final PlayerType nativePlayer = playerState.player;
			// The fade has 11 steps spaced by CROSSFADE_DURATION_INCREMENT, starting with no
			// delay; for example, with full volume 1 each step lowers the volume by about 0.0909.
			final float volumeIncrement = fullVolume/11;
			for (long i = 0; i < 11; i ++) {
				final long delay = i * PlayerConfig.CROSSFADE_DURATION_INCREMENT;
				final boolean lastChance = 10 == i;
				final boolean firstBump = 0 == i;
				delegate.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (volumeAdjustmentState != playerState.volumeAdjustmentState.get()) {
							return;
						}
						// Each step works from the player's current volume, not a precomputed
						// level, so a fade that starts below full volume reaches zero early and
						// the later steps do nothing until the last.
						float volume = delegate.getVolume(nativePlayer) - volumeIncrement;
						// The eleventh step always forces silence, even if rounding or skipped
						// steps left some volume.
						if (lastChance) {
							delegate.setVolume(nativePlayer, 0f);
							Development.log(TAG, String.format("Set volume (%s): %s", which, 0));
						} else if (0f < volume){
							delegate.setVolume(nativePlayer, volume);
							if (firstBump) {
								Development.log(TAG, String.format("Fade out: %s", which));
							}
						}
					}
				}, delay);
			}
		}
		// Returns the volume snapshot taken at the start as an Object.
		return fullVolume;
	}

	@Override
	public void fadeIn(final WhichPlayer... player) {
		Development.trace(TAG, String.format("fadeIn: %s", Arrays.toString(player)));
		final float fullVolume = getFullVolume();
		for (final WhichPlayer which : player) {
			final PerPlayerState<PlayerType> playerState = getPerPlayerState(which);
			final int volumeAdjustmentState = playerState.volumeAdjustmentState.incrementAndGet();
			if (null != playerState.lastPlayRequested && !"song".equals(playerState.lastPlayRequested.getMetadata().getType())) {
				// Media whose type is not "song" jump straight to full volume instead of fading
				// in.
				fullVolume(which);
				break;
			}
			final PlayerType nativePlayer = playerState.player;
			final float volumeIncrement = fullVolume/11;
			for (long i = 0; i < 11; i ++) {
				final long delay = i * PlayerConfig.CROSSFADE_DURATION_INCREMENT;
				final boolean lastChance = 10 == i;
				final boolean firstBump = 0 == i;
				delegate.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (volumeAdjustmentState != playerState.volumeAdjustmentState.get()) {
							return;
						}
						// For example, with full volume 0.5 and a start at 0, step i sets about
						// 0.0455 times (i+1).
						float volume = delegate.getVolume(nativePlayer) + volumeIncrement;
						if (lastChance) {
							float f = getFullVolume();
							delegate.setVolume(nativePlayer, f);
							Development.log(TAG, String.format("Set volume (%s): %s", which, f));
						} else if (fullVolume > volume) {
							delegate.setVolume(nativePlayer, volume);
							if (firstBump) {
								Development.log(TAG, String.format("Fade in: %s", which));
							}
						}
					}
				}, delay);
			}
		}

	}


	/**
	 * Sets each given player to the full volume read when the posted step runs, unless a later
	 * volume request has bumped the counter first.
	 */
	@Override
	public void fullVolume(final WhichPlayer... player) {
		for (final WhichPlayer which : player) {
			final PerPlayerState<PlayerType> playerState = getPerPlayerState(which);
			final int volumeAdjustmentState = playerState.volumeAdjustmentState.incrementAndGet();
			final PlayerType nativePlayer = playerState.player;
			delegate.post(new Runnable() {
				@Override
				public void run() {
					if (volumeAdjustmentState != playerState.volumeAdjustmentState.get()) {
						Development.trace(TAG, String.format("fullVolume (ignored): %s", which));
						return;
					}
					Development.trace(TAG, String.format("fullVolume: %s", which));
					float f = getFullVolume();
					delegate.setVolume(nativePlayer, f);
					Development.log(TAG, String.format("Set full volume (%s): %s", which, f));
				}
			});
		}

	}


	/**
	 * Mutes each given player through a posted step; a newer volume request made before it runs
	 * cancels it.
	 */
	@Override
	public void volumeOff(final WhichPlayer... player) {
		for (final WhichPlayer which : player) {
			final PerPlayerState<PlayerType> playerState = getPerPlayerState(which);
			final int volumeAdjustmentState = playerState.volumeAdjustmentState.incrementAndGet();
			final PlayerType nativePlayer = playerState.player;
			delegate.post(new Runnable() {
				@Override
				public void run() {
					if (volumeAdjustmentState != playerState.volumeAdjustmentState.get()) {
						Development.trace(TAG, String.format("volumeOff (ignored): %s", which));
						return;
					}
					Development.trace(TAG, String.format("volumeOff: %s", which));
					delegate.setVolume(nativePlayer, 0);
					Development.log(TAG, String.format("Set volume off (%s): %s", nativePlayer, 0));
				}
			});
		}

	}


	/**
	 * Queries the delegate at once on the calling thread, unlike the posted commands, so it may
	 * not yet reflect queued play, pause or stop calls.
	 */
	@Override
	public boolean isPlaying(final WhichPlayer player) {
		return delegate.isPlaying(getPerPlayerState(player).player);
	}



	@Override
	public boolean isEnding(final WhichPlayer player) {
		return delegate.isEnding(getPerPlayerState(player).player);
	}


	@Override
	public boolean isEnded(final WhichPlayer player) {
		return delegate.isEnded(getPerPlayerState(player).player);
	}


	@Override
	public boolean isStopped(final WhichPlayer player) {
		return delegate.isStopped(getPerPlayerState(player).player);
	}


	/**
	 * Cancels every player's end watch and pending volume steps, then posts stop followed by
	 * release for each native player.
	 */
	@Override
	public void abort() {

		for (final PerPlayerState<PlayerType> playerState : players) {
			if (null != playerState.watchForEnding) {
				delegate.unpost(playerState.watchForEnding);
			}
			playerState.volumeAdjustmentState.incrementAndGet();
			delegate.post(new Runnable() {
				@Override
				public void run() {
					Development.trace(TAG, String.format("abort requested: %s", playerState.whichPlayer));
					delegate.stop(playerState.player);
					delegate.release(playerState.player);
				}
			});
		}

	}


	/**
	 * Clamps instead of rejecting a result outside 0 to 1; for example, full volume 0.8 plus 0.3
	 * gives 1, and 0.3 minus 0.5 gives 0.
	 */
	@Override
	public float adjustVolume(final float volumeIncrement) {
		if (-1 > volumeIncrement || 1 < volumeIncrement) {
			throw new IllegalArgumentException(String.format("Invalid volume increment (%s), must be between -1 and 1 inclusive", volumeIncrement));
		}
		float volume = 0 > volumeIncrement //
				? Math.max(0f, fullVolume + volumeIncrement) //
						: Math.min(1f, fullVolume + volumeIncrement);
				setFullVolume(volume);
				return volume;
	}


	/**
	 * Updates the target at once and posts a step that sets every player to it. The counter is not
	 * bumped, so fade steps already queued keep running from the new level.
	 */
	@Override
	public void setFullVolume(final float volume) {
		if (0 > volume || 1 < volume) {
			throw new IllegalArgumentException(String.format("Invalid volume (%s), must be between 0 and 1 inclusive", volume));
		}
		fullVolume = volume;
		delegate.post(new Runnable() {
			@Override
			public void run() {
				for (final PerPlayerState<PlayerType> playerState : players) {
					delegate.setVolume(playerState.player,volume);
				}
				Development.trace(TAG, String.format("Set full volume: %f", volume));
			}
		});

	}

	@Override
	public Float getDevPlaybackSpeed() {
		return devPlaybackSpeed;
	}


	/**
	 * Factors of zero or less are rejected; the factor is stored at once and applied to each
	 * player by a separate posted step.
	 */
	@Override
	public void setDevPlaybackSpeed(final float factor) {
		if (0 >= factor) {
			throw new IllegalArgumentException(String.format("Playback speed factor must be greater than 0: %s", factor));
		}
		devPlaybackSpeed = factor;
		for(final PerPlayerState<PlayerType> playerState : players) {
			delegate.post(new Runnable() {
				@Override
				public void run() {
					delegate.setPlaybackSpeed(playerState.player,factor);
				}});
		}
	}


	@Override
	public void setNormalPlaybackSpeed() {
		devPlaybackSpeed = null;
		for(final PerPlayerState<PlayerType> playerState : players) {
			delegate.post(new Runnable() {
				@Override
				public void run() {
					delegate.setNormalPlaybackSpeed(playerState.player);
				}});
		}
	}


	@Override
	public Integer getDevSongLength() {
		return devPlaybackLengthSeconds;
	}


	/**
	 * Zero is allowed and negative values are rejected; the length is stored at once and applied
	 * to each player by a posted step.
	 */
	@Override
	public void setDevSongLength(final int seconds) {
		if (0 > seconds) {
			throw new IllegalArgumentException(String.format("Playback song length must be greater than or equal to 0: %s", seconds));
		}
		devPlaybackLengthSeconds = seconds;
		for(final PerPlayerState<PlayerType> playerState : players) {
			delegate.post(new Runnable() {
				@Override
				public void run() {
					delegate.setSongLength(playerState.player,seconds);
				}});
		}
	}


	@Override
	public void setNormalSongLength() {
		devPlaybackLengthSeconds = null;
		for(final PerPlayerState<PlayerType> playerState : players) {
			delegate.post(new Runnable() {
				@Override
				public void run() {
					delegate.setNormalSongLength(playerState.player);
				}});
		}
	}


	/**
	 * Relies on the constructor having stored each player at its ordinal.
	 */
	public PerPlayerState<PlayerType> getPerPlayerState(final WhichPlayer which) {
		return players.get(which.ordinal());
	}


	/**
	 * @return the cache
	 */
	public IMediaCache<KeyType, ContentType, MediaType> getMediaCache() {
		return cache;
	}

	public Delegate<KeyType, PlayerType> getDelegate() {
		return this.delegate;
	}

	@Override
	public String toString() {
		return new StringBuilder("AbstractPlayerManager [") //
				.append("fullVolume=").append(fullVolume) //
				.append(", devPlaybackSpeed=").append(devPlaybackSpeed) //
				.append(", devPlaybackLengthSeconds=").append(devPlaybackLengthSeconds) //
				.append(", players=").append(null != players ? players.subList(0, Math.min(players.size(), 15)) : null) //
				.append(", cache=").append(cache) //
				.append("]") //
				.toString();
	}


	public NativePlayerManager(final IMediaCache<KeyType, ContentType, MediaType> cache, final NativePlayerFactory<PlayerType> playerFactory, final Delegate<KeyType, PlayerType> delegate, final Bus bus) {
		super();
		this.cache = cache;
		this.delegate = delegate;
		// Players are added in WhichPlayer.values() order, so each ordinal equals the current size
		// and add(index, ...) never shifts entries.
		final List<PerPlayerState<PlayerType>> players = new ArrayList<>(WhichPlayer.values().length);
		for (WhichPlayer which : WhichPlayer.values()) {
			players.add(which.ordinal(), new PerPlayerState<>(playerFactory.createPlayer(bus,which), which));
		}
		this.players = Collections.unmodifiableList(players);

		// Logs the identity hash so each constructed instance can be told apart in the lifecycle
		// log.
		Development.log("Lifecycle", String.format("Constructed instance %s@%s: %s", getClass().getSimpleName(), System.identityHashCode(this), this));

	}


}
