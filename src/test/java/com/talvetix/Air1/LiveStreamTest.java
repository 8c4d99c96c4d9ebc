/*
 * Drives the live stream end to end under Robolectric. Each test resets AppHost, launches Main and
 * waits for the status line and the player. It then acts through the play button, the connectivity
 * or telephony shadows, or the player's error listener. lastUpstream unwraps the proxy URL the
 * player last got, to check which upstream stream was chosen. The checks cover status text, button
 * selection, the notification posted under id R.layout.main and analytics events.
 */
package com.talvetix.Air1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The live stream's jobs, from Main through MediaService, StreamProxy and the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

	Main main;
	NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		// The notification service, used to look up the playing notification by id R.layout.main.
		notifications = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	String status() {
		return main.statusText.getText().toString();
	}

	String lastUpstream() {
		// Takes the last source the player was given, which must be a proxy URL.
		String ds = AppHost.dataSources.get(AppHost.dataSources.size() - 1);
		assertTrue(ds, ds.startsWith(AppHost.PROXY));
		return ds.substring(ds.indexOf('/', AppHost.PROXY.length()) + 1);
	}

	@Test
	public void autoplaysFromPlaylistThenButtonStopsAndPlays() throws Exception {
		main = AppHost.launchMain().get();
		AppHost.waitPlaying(main);
		// Without wifi set up, the default stream is chosen.
		assertEquals("http://localhost:8934/stream", lastUpstream());
		assertTrue(main.butPlayStop0.isSelected());
		assertNotNull(shadowOf(notifications).getNotification(R.layout.main));

		main.butPlayStop0.performClick();
		// Stopping shows idle and cancels the notification at once; the player itself stops later,
		// so waitFor waits for it.
		assertEquals(main.getString(R.string.statusIdle), status());
		assertFalse(main.butPlayStop0.isSelected());
		assertNull(shadowOf(notifications).getNotification(R.layout.main));
		AppHost.waitFor(() -> !MediaService.mPlayer.isPlaying());

		main.butPlayStop0.performClick();
		// A play click shows buffering at once, before the stream is ready.
		assertEquals(main.getString(R.string.statusBuffering), status());
		AppHost.waitPlaying(main);
		assertEquals("http://localhost:8934/stream", lastUpstream());
		// Only positions 4 and 5 are checked, so four events must come before the stop and the
		// play.
		assertEquals(List.of("tagEvent STREAM_STOP", "tagEvent STREAM_PLAY"), AppHost.events().subList(4, 6));
	}

	@Test
	public void wifiPlaysHighQualityFromM3u() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With wifi connected and background data allowed, the test expects the play after the
		// stop to choose the high-quality stream.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setBackgroundDataSetting(true);
		main = AppHost.launchMain().get();
		AppHost.waitPlaying(main);
		main.butPlayStop0.performClick();
		AppHost.waitFor(() -> !MediaService.mPlayer.isPlaying());
		main.butPlayStop0.performClick();
		AppHost.waitPlaying(main);
		assertEquals("http://localhost:8934/stream_hq", lastUpstream());
	}

	@Test
	public void noNetworkShowsNoConnectivityThenIdle() throws Exception {
		AppHost.noNetwork();
		main = AppHost.launchMain().get();
		// The noConnectivity message comes from a background task, so the test waits for it.
		AppHost.waitFor(() -> main.getString(R.string.noConnectivity).equals(status()));
		assertFalse(main.butPlayStop0.isSelected());
		// back to idle on the 2.5 s timer, whichever of the task's two reports came last
		long shown = SystemClock.uptimeMillis();
		// Each pass moves the main looper's clock on by 100 ms, so the 2.5 s timer can fire. shown
		// is read after the message appears, so the elapsed time must reach the timer's delay.
		AppHost.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return main.getString(R.string.statusIdle).equals(status());
		});
		assertTrue(SystemClock.uptimeMillis() - shown >= 2500);
	}

	@Test
	public void unreachablePlaylistOrPlayerErrorShowsError() throws Exception {
		main = AppHost.launchMain().get();
		AppHost.waitPlaying(main);
		// A server-died error from the player must show the error status and unselect the button
		// at once.
		shadowOf(MediaService.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(main.getString(R.string.statusError), status());
		assertFalse(main.butPlayStop0.isSelected());

		// a playlist the station doesn't have leaves no stream to play
		main.arrayStream0[Main.STREAM_URL] = "http://localhost:8934/missing.pls";
		main.butPlayStop0.performClick();
		AppHost.waitFor(() -> main.getString(R.string.statusError).equals(status()));
		assertEquals("", MediaService.curr_MP_Stream);
	}

	@Test
	public void callStopsAndMutesThenResumesWithVolume() throws Exception {
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Music volume is set to 5 before launch, so the restore after the call can be checked.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		main = AppHost.launchMain().get();
		AppHost.waitPlaying(main);

		// A ringing call must stop the player, show idle and mute the music stream.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		AppHost.waitFor(() -> !MediaService.mPlayer.isPlaying());
		assertEquals(main.getString(R.string.statusIdle), status());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Back to idle, the stream plays again; the volume returns to 5 possibly later than
		// playing starts, hence its own waitFor.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		AppHost.waitPlaying(main);
		AppHost.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
	}
}
