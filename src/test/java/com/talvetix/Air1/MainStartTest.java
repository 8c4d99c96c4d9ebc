/*
 * Starts Main against the station server and checks what the user sees first. One test holds back
 * background tasks to catch the screen before autoplay. The other plays the proxy's URL itself, as
 * a player would, and checks that titles from the stream reach the status line while only audio
 * bytes reach the reader.
 */
package com.talvetix.Air1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;

import com.talvetix.station.StationServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app's start: Main under Robolectric, playing the station stand-in's stream. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@Test
	public void mainOpensWithSplashIdleStatusBoundServiceAndMenu() throws Exception {
		// background tasks held back: the screen as it comes up, before the autoplay
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		// With tasks paused, only the synchronous start is seen: the splash showing and the idle
		// status.
		Main main = AppHost.launchMain().get();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertEquals(main.getString(R.string.statusIdle), main.statusText.getText().toString());
		// The bind is delivered on the main looper, so the test waits until the service's weak
		// listener points to this Main.
		AppHost.waitFor(() -> AppHost.service.listener != null && AppHost.service.listener.get() == main);
		// the framework calls onCreateOptionsMenu with the window's menu; RoboMenu stands for it
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		// Seven items, with the last one titled "Information".
		assertEquals(7, menu.size());
		assertEquals("Information", menu.getItem(6).getTitle());
	}

	@Test
	public void titlesFromTheStreamReachTheStatusLine() throws Exception {
		Main main = AppHost.launchMain().get();
		AppHost.waitPlaying(main);
		// The status while playing, which the line must return to when a break blanks the title.
		String playing = main.statusText.getText().toString();
		System.out.println("status line: " + playing);
		List<String> shown = new ArrayList<String>();
		// Records every text the status line gets, trimmed, because the line starts with SPACES.
		main.statusText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString().trim());
			}
		});
		// the player's part: read the proxy's URL
		HttpURLConnection player = (HttpURLConnection) new URL(AppHost.dataSources.get(AppHost.dataSources.size() - 1)).openConnection();
		player.setRequestProperty("User-Agent", "TestPlayer");
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream in = player.getInputStream()) {
				byte[] buf = new byte[512];
				int n;
				// Reads until six metadata intervals of audio arrive, or until the stream ends.
				while (audio.size() < 6 * StationServer.METAINT && (n = in.read(buf)) > 0)
					audio.write(buf, 0, n);
			} catch (Exception e) {
				// checked below
			}
		});
		reader.start();
		// "A~B~x" joins as "A - B", the break is blanked to the playing text, "%20" is decoded
		AppHost.waitFor(() -> shown.contains("First Artist - First Song") && shown.contains(playing.trim())
				&& shown.contains("Second Artist - Second Song"));
		System.out.println("status lines shown: " + shown);
		// Joined only after all three titles are seen, so the reader has kept the stream flowing
		// meanwhile.
		reader.join();

		Map<String, String> upstream = AppHost.station.requests.get(AppHost.station.requests.size() - 1);
		// The proxy asks upstream for metadata, and its User-Agent ends with "- TestPlayer", so
		// the client's agent is appended.
		assertEquals("1", upstream.get("icy-metadata"));
		assertTrue(upstream.get("user-agent"), upstream.get("user-agent").endsWith("- TestPlayer"));
		// only audio reaches the player: the stand-in's file, looped, with the metadata taken out
		byte[] wav = Files.readAllBytes(new File(AppHost.class.getResource("/station/stream.wav").toURI()).toPath());
		byte[] got = audio.toByteArray();
		// At least three intervals, so metadata removal is tested across several blocks.
		assertTrue(got.length >= 3 * StationServer.METAINT);
		// Byte i must equal wav[i % wav.length]: the file, looped, with no metadata bytes left in.
		for (int i = 0; i < got.length; i++)
			assertEquals("byte " + i, wav[i % wav.length], got[i]);
	}
}
