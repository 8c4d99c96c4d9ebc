/*
 * Tests the alarm clock from setting to waking. The AlarmManager shadow shows what is scheduled,
 * and its PendingIntent is sent by hand as the system would. Main's looper is idled so
 * AlarmReceiver runs, and AlarmHeard is then built from the intent it started. Settings go through
 * Database, whose alarmTime and alarmOnOff values drive AlarmClock, AlarmHeard and the boot
 * receiver. next() computes expected trigger times from the wall clock.
 */
package com.talvetix.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import com.talvetix.Air1.AppHost;
import com.talvetix.Air1.Main;
import com.talvetix.Air1.MediaService;
import com.talvetix.Air1.R;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The alarm clock: set, fire, wake to the stream, snooze, reset, off, and after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	Application app;
	ShadowAlarmManager alarms;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		app = RuntimeEnvironment.getApplication();
		// Shadow of the alarm manager, to read and fire scheduled alarms.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The next time the clock shows hh:mm, to the second. */
	static long next(int hour, int minute) {
		// Today at hh:mm with zero seconds, moved to tomorrow if that time has passed: at 07:00,
		// next(6, 30) gives tomorrow 06:30.
		LocalDateTime at = LocalDate.now().atTime(hour, minute);
		if (at.isBefore(LocalDateTime.now()))
			at = at.plusDays(1);
		return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	void assertArmedAt(long when) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger time may differ from the expected one by under a second.
		assertEquals(when, alarm.triggerAtTime, 999.0);
		// The PendingIntent must target AlarmReceiver.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	String noteText() {
		// Ticker text of the notification posted under id R.layout.alarmclock.
		return shadowOf(notifications).getNotification(R.layout.alarmclock).tickerText.toString();
	}

	@Test
	public void alarmClockShowsDefaultThenTurnsOnAndOffAndATimeChangeDisarms() {
		// With no stored time, the picker shows 06:30 and "0630" is stored.
		AlarmClock clock = Robolectric.buildActivity(AlarmClock.class).setup().get();
		assertEquals(6, (int) clock.tpkAlarm.getCurrentHour());
		assertEquals(30, (int) clock.tpkAlarm.getCurrentMinute());
		assertEquals("Turn Alarm On", clock.butAlarmSet.getText().toString());
		assertEquals("0630", clock.db.fetchSetting("alarmTime"));

		clock.butAlarmSet.performClick();
		assertEquals("Turn Alarm Off", clock.butAlarmSet.getText().toString());
		assertEquals("1", clock.db.fetchSetting("alarmOnOff"));
		// Turning the alarm on arms an RTC_WAKEUP alarm and posts a notification.
		assertArmedAt(next(6, 30));
		assertEquals("Alarm is Set", noteText());

		clock.butAlarmSet.performClick();
		assertEquals("0", clock.db.fetchSetting("alarmOnOff"));
		// Turning it off cancels both the alarm and the notification.
		assertNull(alarms.peekNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(R.layout.alarmclock));

		// a time that has just passed today is armed for tomorrow; a new time disarms it first
		clock.butAlarmSet.performClick();
		// A minute before now; next() then moves it to tomorrow. Changing the picker while armed
		// must turn the alarm off first.
		LocalTime past = LocalTime.now().minusMinutes(1);
		clock.tpkAlarm.setCurrentHour(past.getHour());
		clock.tpkAlarm.setCurrentMinute(past.getMinute());
		assertEquals("Turn Alarm On", clock.butAlarmSet.getText().toString());
		assertEquals("0", clock.db.fetchSetting("alarmOnOff"));
		assertNull(alarms.peekNextScheduledAlarm());
		clock.butAlarmSet.performClick();
		// Stored as zero-padded hours and minutes, so 9:05 becomes "0905".
		assertEquals(String.format("%02d%02d", past.getHour(), past.getMinute()), clock.db.fetchSetting("alarmTime"));
		assertArmedAt(next(past.getHour(), past.getMinute()));
	}

	/** Arms the stored time from the alarm screen, then fires it as the system does. */
	AlarmHeard fire() throws Exception {
		// A click toggles the alarm, so it is forced off first and the click below turns it on.
		new Database(app).open().updateSetting("alarmOnOff", "0");
		Robolectric.buildActivity(AlarmClock.class).setup().get().butAlarmSet.performClick();
		// Sends the PendingIntent as the system would; idling the looper delivers the broadcast to
		// AlarmReceiver.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent heard = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmHeard.class.getName(), heard.getComponent().getClassName());
		// The receiver holds the wake lock before AlarmHeard runs.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		return Robolectric.buildActivity(AlarmHeard.class, heard).setup().get();
	}

	@Test
	public void firingWakesToTheSavedStreamOrTheStationsAndReleasesTheLock() throws Exception {
		fire();
		assertTrue(MediaService.mPlayer.isPlaying());
		// With no saved stream, the station's playlist URL is played directly, not through the
		// proxy.
		assertEquals("http://localhost:8934/listen.pls", AppHost.dataSources.get(0));
		// The lock is released once AlarmHeard has tried to play.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(MediaService.isAlarm);

		MediaService.mPlayer.stop();
		// The player is stopped and the current stream cleared, so the second firing starts again
		// and uses the saved CURR_STREAM.
		MediaService.curr_MP_Stream = "";
		app.getSharedPreferences(app.getString(R.string.appName), Context.MODE_PRIVATE).edit()
				.putString("CURR_STREAM", "http://localhost:8934/stream").commit();
		fire();
		assertEquals("http://localhost:8934/stream", AppHost.dataSources.get(1));
		assertTrue(MediaService.mPlayer.isPlaying());
	}

	@Test
	public void anUnplayableStreamWakesWithTheAlarmSound() throws Exception {
		// A URL ending in "/" makes the shadow player fail, so the default alarm ringtone must be
		// the second source played.
		app.getSharedPreferences(app.getString(R.string.appName), Context.MODE_PRIVATE).edit()
				.putString("CURR_STREAM", "http://localhost:8934/").commit();
		fire();
		assertTrue(MediaService.mPlayer.isPlaying());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(), AppHost.dataSources.get(1));
	}

	@Test
	public void offResetAndSnoozeStopThePlayerAndReturnToMain() throws Exception {
		// Off must release the player, cancel the alarm and start Main.
		fire().findViewById(R.id.butAlarmOff).performClick();
		assertNull(MediaService.mPlayer);
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		AlarmHeard heard = fire();
		// Reset must keep the alarm on, arm it for the next 06:30 and finish the screen.
		heard.findViewById(R.id.butAlarmReset).performClick();
		assertEquals("1", heard.db.fetchSetting("alarmOnOff"));
		assertArmedAt(next(6, 30));
		assertTrue(heard.isFinishing());

		long now = System.currentTimeMillis();
		// Snooze must arm about 600000 ms ahead, within 5 s, post "Snooze is Set" and release the
		// player.
		fire().findViewById(R.id.butAlarmSnooze).performClick();
		assertEquals(now + 600000, alarms.peekNextScheduledAlarm().triggerAtTime, 5000.0);
		assertEquals("Snooze is Set", noteText());
		assertNull(MediaService.mPlayer);
	}

	@Test
	public void rebootRearmsAnAlarmThatIsOnOnly() {
		Database db = new Database(app).open();
		db.createSetting("alarmTime", "0715");
		db.createSetting("alarmOnOff", "0");
		// A boot broadcast while the alarm is off must schedule nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.peekNextScheduledAlarm());

		// Once the alarm is on, the boot broadcast must arm the next 07:15.
		db.updateSetting("alarmOnOff", "1");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertArmedAt(next(7, 15));
	}

	@Test
	public void databaseStoresFetchesUpdatesDeletesAndThrowsForAMissingName() {
		Database db = new Database(app).open();
		// createSetting returns a non-negative row id; updating a missing name returns false, and
		// fetching a deleted name throws.
		assertTrue(db.createSetting("volume", "3") >= 0);
		assertTrue(db.updateSetting("volume", "4"));
		assertEquals("4", db.fetchSetting("volume"));
		assertFalse(db.updateSetting("missing", "1"));
		assertTrue(db.deleteSetting("volume"));
		try {
			db.fetchSetting("volume");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
