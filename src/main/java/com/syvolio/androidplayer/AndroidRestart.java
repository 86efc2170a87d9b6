/*
 * Relaunches the app by scheduling its launcher activity through AlarmManager and then ending the
 * process. restart sets the alarm for the current time. One second later, a runnable posted to the
 * given handler calls System.exit(0), and the alarm starts the activity again. If there is no
 * launch intent, it only logs.
 */
package com.syvolio.androidplayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.syvolio.client.logging.Development;

public class AndroidRestart {
  private static final String TAG = "AndroidRestart";

  public static void restart(final Context context, final Handler handler) {
    Development.trace(TAG, "Attempting hard restart.");
    try {
      // What launchIntent would launch if this app was launched from the Android launcher:
      final Intent launchIntent = context.getPackageManager().
          getLaunchIntentForPackage(context.getPackageName());
      if (null != launchIntent) {
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier matching pending intent, and FLAG_ONE_SHOT lets
        // this one be sent only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
        Development.trace(TAG, "Hard restart initiated.");
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            System.exit(0);
          }
        }, 1000);
      } else {
        Development.log(TAG, "Not restarting. No launch intent found.");
      }
    } catch (final Exception e) {
      Development.error(TAG, "Restart failed.", e);
    }
  }
}
