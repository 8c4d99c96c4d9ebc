/*
 * Wakes the app for an alarm broadcast: onReceive takes a partial CPU wake lock, kept in a static
 * field, and then starts AlarmHeard in a new task. The lock stays held until releaseCpuLock is
 * called, and another acquire while it is held does nothing.
 */
package com.talvetix.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Receives the alarm set by SetNotifications: it keeps the CPU awake and opens AlarmHeard, which
 * releases the lock once it has tried to play.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The lock is taken before the activity starts, so the CPU cannot sleep between the
		// broadcast and AlarmHeard's start.
		AlarmWakeLock.acquireCpuWakeLock(context);
		Intent iAlarmHeard = new Intent(context, AlarmHeard.class);
		// A receiver's context is not an activity, and Android requires NEW_TASK to start an
		// activity from such a context.
		iAlarmHeard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(iAlarmHeard);
	}

	public static class AlarmWakeLock {
		/**
		 * Null means no lock is held; at most one lock exists at a time.
		 */
		private static PowerManager.WakeLock sCpuWakeLock;

		static void acquireCpuWakeLock(Context context) {
			// A second alarm while the lock is held reuses it, so one release frees it.
			if (sCpuWakeLock != null) {
				return;
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AlarmWakeLock.class.getName());
			sCpuWakeLock.acquire();
		}

		public static void releaseCpuLock() {
			if (sCpuWakeLock != null) {
				sCpuWakeLock.release();
				// Set back to null so the next acquire creates and takes a fresh lock.
				sCpuWakeLock = null;
			}
		}
	}
}
