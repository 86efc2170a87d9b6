/*
 * Runs timed work on an Android Handler. Schedule events become alarms that fire a playback
 * interrupt into a Bus at each event's wall-clock time, plus a fetch-next-page event when the
 * schedule is paged. handleEventLater and runLater post one-off tasks grouped under a description
 * so cancel can drop them. Posted runnables are tracked in alarms or pending under the timer's
 * monitor, and each removes itself once run. On every activity resume the alarms are cancelled
 * without forgetting the schedule, then rebuilt from it.
 */
package com.syvolio.androidplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.syvolio.client.Bus;
import com.syvolio.client.Event;
import com.syvolio.client.EventUtil;
import com.syvolio.client.logging.Development;
import com.syvolio.player.PlayerConfig;
import com.syvolio.player.content.IPlayerTimer;
import com.syvolio.player.content.MetadataOnlyMedia;
import com.syvolio.player.content.Schedule;
import com.syvolio.player.content.ScheduleEvent;
import com.syvolio.player.playback.PlaybackEvent;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AndroidTimer implements IPlayerTimer {
  private static final String TAG = "AndroidTimer";
  /**
   * SimpleDateFormat is not thread-safe; this shared instance is used from both the handler thread
   * and callers, always under its own monitor.
   */
  private static final SimpleDateFormat LOCAL_DATE_FORMAT = new SimpleDateFormat();

  static {
    LOCAL_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
  }

  private final Handler handler;
  /**
   * Runnables posted for the current schedule, kept so cancelAlarms can remove them from the
   * handler.
   */
  private final List<Runnable> alarms;
  /**
   * Tasks from handleEventLater and runLater, keyed by description. A key stays in the map after
   * cancel empties its list.
   */
  private final Map<Object, List<Runnable>> pending;

  private Bus bus;
  /**
   * Null means there is nothing to rebuild on resume; it is set by setAlarms and cleared only by
   * the destructive cancel.
   */
  private Schedule schedule;

  public AndroidTimer(final Context applicationContext, final Handler handler) {
    this.handler = handler;
    this.alarms = new ArrayList<>();
    this.pending = new HashMap<>();
    this.schedule = null;

    ((Application) applicationContext.getApplicationContext()).registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityResumed(final Activity activity) {
            Development.traceNoisy(TAG, "onActivityResumed");
            // Cancel pre-existing alarms (which may be old and bad) and re-register them:
            cancelAlarms(false);
            setAlarms();
          }

          @Override
          public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {}

          @Override
          public void onActivityDestroyed(final Activity activity) {}

          @Override
          public void onActivityPaused(final Activity activity) {}

          @Override
          public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {}

          @Override
          public void onActivityStarted(final Activity activity) {}

          @Override
          public void onActivityStopped(final Activity activity) {}
        });
  }

  @Override
  public void cancelAlarms() {
    cancelAlarms(true);
  }

  /**
   * Destructive (the public cancelAlarms) also forgets the schedule so a later resume rebuilds
   * nothing. Non-destructive keeps it for setAlarms(). Tasks in pending are untouched.
   */
  private synchronized void cancelAlarms(final boolean isDestructive) {
    for (final Runnable r : alarms) {
      this.handler.removeCallbacks(r);
      Development.trace(TAG, String.format("Removed alarm: %s", r));
    }
    this.alarms.clear();

    if (isDestructive) {
      this.schedule = null;
    }
  }

  @Override
  public synchronized void setAlarms(final Bus bus, final Schedule schedule) {
    this.bus = bus;
    this.schedule = schedule;

    setAlarms();
  }

  private synchronized void setAlarms() {
    if (null != this.schedule) {
      final List<Schedule.Event> events = this.schedule.getEvents();

      for (final Schedule.Event e : events) {
        final MetadataOnlyMedia media = new MetadataOnlyMedia(e);
        final long delay = e.playAt - System.currentTimeMillis();
        // Only events still in the future are posted; an event due now or already past is skipped.
        if (0L < delay) {
          final Date date = new Date(e.playAt);
          synchronized (LOCAL_DATE_FORMAT) {
            Development.trace(TAG, String.format("Scheduling event for: %s, %s",
                LOCAL_DATE_FORMAT.format(date), e));
          }
          final long uptimeMillis = SystemClock.uptimeMillis();
          // The wall-clock delay is moved onto the handler's uptime clock. For example, playAt
          // 90000 ms ahead with uptime 1000000 posts at 1090000.
          scheduleEvent(this.bus, PlaybackEvent.interrupt(media), uptimeMillis + delay);
        }
      }

      // Relies on the last event in the list being the latest loaded one, and needs the list to be
      // non-empty.
      if (this.schedule.isPaged()) {
        //Schedule the fetch of the next page ten minutes
        //before the last loaded event plays.
        final Schedule.Event event = events.get(events.size() - 1);
        // Clamped to zero. With a 600000 ms headstart and the last event 300000 ms away,
        // max(-300000, 0) gives 0, so the fetch is posted immediately.
        final long delayForNextPage =
            Math.max(event.playAt - System.currentTimeMillis() - PlayerConfig.PAGING_HEADSTART, 0);

        final long uptimeMillis = SystemClock.uptimeMillis();
        scheduleEvent(this.bus, ScheduleEvent.fetch_next_page(),
            uptimeMillis + delayForNextPage);
      }
    }
  }

  private void scheduleEvent(final Bus bus, final Event<?> event, final long uptimeAlarmTime) {
    //This will throw the Event into the message queue
    //to be dispatched according to uptimeAlarmTime.
    final Runnable alarm = new Runnable() {

      @Override
      public void run() {
        EventUtil.fireEvent(event, bus, TAG, "scheduleEvent");
        handler.removeCallbacks(this);
        // run executes on the handler's thread, so removing itself from the shared list takes the
        // timer's monitor.
        synchronized (AndroidTimer.this) {
          alarms.remove(this);
        }
        Development.trace(TAG, String.format("Removed alarm: %s", this));
      }

      @Override
      public String toString() {
        // Recomputed on every call, so logged text shows the time remaining at logging; delay /
        // 1000 truncates to whole seconds.
        final long delay = uptimeAlarmTime - SystemClock.uptimeMillis();
        final Date date = new Date(System.currentTimeMillis() + delay);
        synchronized (LOCAL_DATE_FORMAT) {
          return String.format("Timer set for ~%s (%s seconds from now, %dms uptimeMillis), event: %s.",
              LOCAL_DATE_FORMAT.format(date), NumberFormat.getNumberInstance(Locale.US).format(delay / 1000),
              uptimeAlarmTime, event);
        }
      }
    };

    // Tracked before posting so a cancel from another thread can always find an alarm that might
    // fire.
    synchronized (this) {
      alarms.add(alarm);
    }

    handler.postAtTime(alarm, uptimeAlarmTime);
    Development.trace(TAG, String.format("Scheduled event: %s", alarm));
  }

  @Override
  public void handleEventLater(final Bus bus, final Event<?> event, final long delayInMillis,
      final String description) {

    final Runnable r = new Runnable() {
      @Override
      public void run() {
        EventUtil.fireEvent(event, bus, TAG, String.format("handleEventLater:%s", description));
        synchronized (AndroidTimer.this) {
          // The list was created before posting, and cancel only clears lists without removing
          // keys, so this lookup is non-null.
          pending.get(description).remove(this);
        }
      }
    };

    synchronized (this) {
      List<Runnable> runnables = this.pending.get(description);
      if (runnables == null) {
        runnables = new ArrayList<>();
        this.pending.put(description, runnables);
      }
      runnables.add(r);
    }

    this.handler.postDelayed(r, delayInMillis);
  }

  @Override
  public void runLater(final Runnable runnable, final long delayInMillis,
      final String description) {

    final Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          runnable.run();
        }
        finally {
          // The finally clears the entry even if the task throws; the exception still propagates
          // on the handler thread.
          synchronized (AndroidTimer.this) {
            pending.get(description).remove(this);
          }
        }
      }
    };

    synchronized (this) {
      List<Runnable> runnables = this.pending.get(description);

      if (runnables == null) {
        runnables = new ArrayList<>();
        this.pending.put(description, runnables);
      }

      runnables.add(r);
    }

    this.handler.postDelayed(r, delayInMillis);
  }

  @Override
  public synchronized void cancel(final String description) {
    final List<Runnable> runnables = this.pending.get(description);
    if (runnables != null) {
      for (final Runnable runnable : runnables) {
        this.handler.removeCallbacks(runnable);
      }
      runnables.clear();
    }
  }

  @Override
  public synchronized String toString() {
    return "AndroidTimer [alarms=" + alarms + ", pending=" + pending + ", schedule=" + schedule + "]";
  }
}
