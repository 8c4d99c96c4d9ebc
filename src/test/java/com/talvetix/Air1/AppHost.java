/*
 * Gives each test a known starting point and a running app. reset starts the station server once,
 * clears its request log and puts back the static state that MediaService and PodcastView keep.
 * launchMain builds Main and wires MediaService to it as the system would. waitFor drives the main
 * looper while background threads work. Tests call reset first, then launchMain, then waitFor or
 * waitPlaying; dataSources and events show what the player was given and what analytics logged.
 */
package com.talvetix.Air1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.talvetix.station.StationServer;
import com.talvetix.view.PodcastView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the station stand-in on the port that the app's URLs name, a fresh start for the
 * app's static state, and Main launched as the system does (the host binds MediaService).
 */
public final class AppHost {

	/**
	 * Static, so one server on the fixed port serves every test; it is started once and reused.
	 */
	public static StationServer station;
	/**
	 * Prefix of every URL the player gets through the proxy; the proxy's port follows it.
	 */
	public static final String PROXY = "http://127.0.0.1:";
	/** Every data source handed to a MediaPlayer, in order. */
	public static final List<String> dataSources = new ArrayList<String>();
	public static MediaService service;

	public static void reset() throws Exception {
		if (station == null) {
			// The folder is found through the test resources, so the server serves the files kept
			// beside titles.txt.
			File folder = new File(AppHost.class.getResource("/station/titles.txt").toURI()).getParentFile();
			station = new StationServer(folder, 8934, new File(folder, "stream.wav"),
					Files.readAllLines(new File(folder, "titles.txt").toPath(), StandardCharsets.UTF_8)).start();
		}
		station.requests.clear();
		ShadowLog.stream = System.out;
		// These values live in static fields, so each is put back here; otherwise one test's
		// player or stream would carry into the next.
		MediaService.mPlayer = null;
		MediaService.curr_MP_Stream = "";
		MediaService.isCreate = false;
		MediaService.isAlarm = false;
		MediaService.streamType = MediaService.TYPE_STREAM;
		PodcastView.podcast_last_url = "";
		service = null;
		dataSources.clear();
		// Every data source given to a shadow MediaPlayer passes through this provider, so
		// dataSources records each one in order; the URL is read from the DataSource's field by
		// reflection. A URL ending in "/" gets no media info, so preparing it fails; any other URL
		// gets a 200000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> {
			String url = ReflectionHelpers.getField(ds, "dataSource");
			dataSources.add(url);
			// the player can't open a proxy URL that names no stream
			return url.endsWith("/") ? null : new ShadowMediaPlayer.MediaInfo(200000, 0);
		});
	}

	/**
	 * Creates Main; the service that it started is created in the main looper's next turn, as the
	 * system does, and its binder is handed to Main's bind.
	 */
	public static ActivityController<Main> launchMain() {
		// Main is created, started and post-created first, so it has already started its service
		// before that service is built from the same intent.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create().start().postCreate(null);
		Application app = RuntimeEnvironment.getApplication();
		// This is the intent Main passed to startService; the service is built and bound with it.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<MediaService> serviceController = Robolectric.buildService(MediaService.class, started);
		service = serviceController.get();
		// The binder is registered before Main's bind is handled, so Main's connection receives
		// this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.onBind(started));
		// Posting, rather than calling create now, lets Main resume before the service's onCreate
		// runs, in the order the system uses.
		new Handler(Looper.getMainLooper()).post(() -> serviceController.create());
		return controller.resume().visible();
	}

	/** Runs the main looper and lets background tasks go on until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 15 s with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// idle runs the work posted to the main thread; the 10 ms sleep lets worker threads
			// progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	public static void waitPlaying(Main main) throws InterruptedException {
		// The expected text is SPACES, the active status, a space and the first element of
		// arrayStream0.
		String playing = Main.SPACES + main.getString(R.string.statusActive) + " " + main.arrayStream0[0];
		// Both the status line and the player's own state must say playing.
		waitFor(() -> playing.equals(main.statusText.getText().toString()) && MediaService.mPlayer.isPlaying());
	}

	/** What the analytics stand-in logged. */
	public static List<String> events() {
		List<String> events = new ArrayList<String>();
		// Collects the messages logged under the analytics tag, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalyticsSession"))
			events.add(item.msg);
		return events;
	}

	/** Host's part: every network reports itself unavailable. */
	public static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile and wifi are both set to disconnected and unavailable.
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
	}
}
