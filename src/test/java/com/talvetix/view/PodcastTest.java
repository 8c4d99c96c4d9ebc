/*
 * Drives PodcastView, inflated in a Robolectric activity, against a server at localhost:8934 that
 * must serve podcast.xml with three episodes whose enclosures end in episode=1, 2 and 3. setUp
 * attaches a new MediaService and waits for its static player. loadFeed starts a download and
 * waits for tempAdapter. The tests tap rows and press the play, next, previous and seek controls,
 * then poll MediaService and AppHost state through AppHost.waitFor.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talvetix.Air1.AppHost;
import com.talvetix.Air1.MediaService;
import com.talvetix.Air1.R;
import com.talvetix.generic.GenericAdapter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** PodcastView inflated from podcasts_show in an activity and joined to a MediaService. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	static final String FEED = "http://localhost:8934/podcast.xml";
	PodcastView view;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.podcasts_show);
		view = (PodcastView) activity.findViewById(R.id.podView);
		MediaService service = Robolectric.buildService(MediaService.class).create().get();
		view.setMediaService(service);
		// Later polls call MediaService.mPlayer directly, so they need the player to exist first.
		AppHost.waitFor(() -> MediaService.mPlayer != null);
	}

	void loadFeed() throws Exception {
		view.updatePodcasts(FEED);
		// The load is asynchronous, so the progress bar must already be visible before the wait.
		assertEquals(View.VISIBLE, view.mProgBar.getVisibility());
		AppHost.waitFor(() -> view.tempAdapter != null);
	}

	String title() {
		return view.mTitle.getText().toString();
	}

	@Test
	public void feedLoadsIntoTheListAndAFailedLoadKeepsIt() throws Exception {
		loadFeed();
		assertEquals(View.INVISIBLE, view.mProgBar.getVisibility());
		GenericAdapter adapter = view.tempAdapter;
		assertSame(adapter, view.mPodList.getAdapter());
		assertEquals(3, adapter.getCount());
		assertEquals("http://localhost:8934/stream.wav?episode=2", adapter.getItem(1).get("enclosure"));
		// The expected date is built from the same Instant and pattern in the local zone and
		// locale, so the test passes on any machine; in UTC with English it reads "Tue, 15 Dec
		// 2026 06:05 PM".
		assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a").format(Date.from(Instant.parse("2026-12-15T18:05:00Z"))),
				adapter.getItem(1).get("pubDate"));
		View row = adapter.getView(1, null, view.mPodList);
		assertEquals("Episode Two", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("The second episode", ((TextView) row.findViewById(R.id.desc)).getText().toString());

		// This URL is expected to fail. The only sign of failure is the "Uh" log line under
		// PodcastView.TAG, which ShadowLog collects, and the earlier adapter must stay in place
		// with its 3 rows.
		view.updatePodcasts("http://localhost:8934/missing.xml");
		AppHost.waitFor(() -> ShadowLog.getLogsForTag(PodcastView.TAG).stream().anyMatch(log -> log.msg.equals("Uh")));
		assertSame(adapter, view.mPodList.getAdapter());
		assertEquals(3, view.mPodList.getAdapter().getCount());
	}

	/**
	 * Sends a down event and then an up event at (0,0) to a freshly built row, so the row's touch
	 * handling sees a complete tap.
	 */
	void tapRow(int position) {
		View row = view.tempAdapter.getView(position, null, view.mPodList);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	void waitPlaying(int episode) throws Exception {
		// dataSources keeps every source that was set, so the last one tells which episode is
		// playing.
		AppHost.waitFor(() -> MediaService.mPlayer.isPlaying() && AppHost.dataSources.size() > 0
				&& AppHost.dataSources.get(AppHost.dataSources.size() - 1).endsWith("episode=" + episode));
	}

	@Test
	public void tapPlaysToggleSeekAndNavigation() throws Exception {
		// play before the feed has loaded does nothing
		view.mTogglePlayStop.performClick();
		assertFalse(view.mTogglePlayStop.isSelected());
		loadFeed();
		tapRow(0);
		assertEquals("Episode One", title());
		// The first row is selected, so there is no previous item.
		assertFalse(view.mPrevItem.isEnabled());
		waitPlaying(1);
		assertEquals(MediaService.TYPE_POD, MediaService.streamType);
		assertEquals("Episode One", title());
		assertTrue(view.mTogglePlayStop.isSelected());

		// time labels and seek bar follow the player; a seek goes to the service as a fraction
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(view.mCurrTime.getText().toString().matches("0:00:0[45]"));
		assertEquals("0:03:20", view.mMaxTime.getText().toString());
		assertEquals(2, view.mSeekBar.getProgress());
		view.onStartTrackingTouch(view.mSeekBar);
		// Progress 50 is half of 200,000 ms, which is 100,000 ms; 2 s more of playback gives about
		// 101,000 ms, allowed to be off by 1,000.
		view.mSeekBar.setProgress(50);
		view.onStopTrackingTouch(view.mSeekBar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(view.isTrackingTouch);
		assertEquals(101000, MediaService.mPlayer.getCurrentPosition(), 1000.0);

		// A first click pauses and a second resumes, and the button must show selected again.
		view.mTogglePlayStop.performClick();
		AppHost.waitFor(() -> !MediaService.mPlayer.isPlaying());
		view.mTogglePlayStop.performClick();
		AppHost.waitFor(() -> MediaService.mPlayer.isPlaying());
		assertTrue(view.mTogglePlayStop.isSelected());

		view.mNextItem.performClick();
		waitPlaying(2);
		assertTrue(view.mPrevItem.isEnabled() && view.mNextItem.isEnabled());
		view.mNextItem.performClick();
		waitPlaying(3);
		// Episode three is the last row, so next is disabled.
		assertFalse(view.mNextItem.isEnabled());
		assertEquals("Episode Three", title());
		view.mPrevItem.performClick();
		waitPlaying(2);
	}

	@Test
	public void errorAndNoConnectionShowAsTheCodeSays() throws Exception {
		loadFeed();
		tapRow(0);
		waitPlaying(1);
		// The shadow invokes the player's error listener directly, as if the media server had
		// died.
		shadowOf(MediaService.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals("Error try again in 10 seconds", title());
		assertFalse(view.mTogglePlayStop.isSelected());

		// With no network, the tap's result arrives asynchronously, so the title is polled rather
		// than read at once.
		AppHost.noNetwork();
		tapRow(1);
		AppHost.waitFor(() -> "No Connection".equals(title()));
	}

	@Test
	public void formatTimeIsHoursMinutesSecondsWrappingAtADay() {
		assertEquals("0:00:00", PodcastView.formatTime(0));
		// 3,723,000 ms is 3,723 s, which is 1 h 2 min 3 s.
		assertEquals("1:02:03", PodcastView.formatTime(3723000));
		// 25 h 10 min 59 s prints as 1:10:59, because hours wrap at 24.
		assertEquals("1:10:59", PodcastView.formatTime((25 * 3600 + 10 * 60 + 59) * 1000L));
	}
}
