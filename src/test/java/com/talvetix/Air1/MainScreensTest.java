/*
 * Checks Main's screens and menu through views, shadows and the launched app. Tests reset AppHost,
 * launch Main and then click views or menu items by index, reading the next started activity to
 * see which intent each action sent. The panel tests wait for XmlPanelHandler to hold its images,
 * and the state test pauses and rebuilds Main to check what SharedPreferences and the
 * still-playing static player carry over.
 */
package com.talvetix.Air1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.talvetix.alarm.AlarmClock;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.xml.sax.InputSource;

/** Main's panels, info screen, menu, saved state and analytics events. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

	Main main;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	Intent nextStarted() {
		// Returns the next activity Main started, or null; each call consumes one.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void panelsRotateEveryTenSecondsAndATapOpensTheShownLink() throws Exception {
		main = AppHost.launchMain().get();
		// Panels are ready when the handler holds three images: the fallback and both panels.
		AppHost.waitFor(() -> main.xmlPanelHandler != null && main.xmlPanelHandler.images.size() == 3);
		List<Object> tags = new ArrayList<Object>();
		for (int i = 0; i < 3; i++) {
			// Each 10 s jump of the main looper's clock shows the next background.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			tags.add(main.backgroundImage.getTag());
			main.backgroundImage.performClick();
			Intent opened = nextStarted();
			// Only the events panel carries a link; the tags "" and " " must start nothing.
			if ("http://localhost:8934/events.html".equals(main.backgroundImage.getTag())) {
				assertEquals(Intent.ACTION_VIEW, opened.getAction());
				assertEquals(Uri.parse("http://localhost:8934/events.html"), opened.getData());
			} else {
				assertNull(opened);
			}
		}
		// the fallback background (no link) and both panels of the list, in turn
		assertTrue(tags.toString(), tags.containsAll(List.of("", "http://localhost:8934/events.html", " ")));
		assertTrue(AppHost.events().contains("tagEvent PANELS"));
	}

	@Test
	public void panelHandlerPairsEachImageWithItsLinkAfterTheFallback() throws Exception {
		main = AppHost.launchMain().get();
		AppHost.waitFor(() -> main.xmlPanelHandler != null && main.xmlPanelHandler.images.size() == 3);
		// A new handler replaces Main's, so only this XML feeds it; links must begin with the
		// fallback's "".
		XmlPanelHandler handler = new XmlPanelHandler(main);
		main.xmlPanelHandler = handler;
		// a link that the parser hands on in pieces, around an escaped ampersand
		String xml = "<panels><panel><image>http://localhost:8934/panel2.png</image><url>L2?a=1&amp;b=2</url></panel>"
				+ "<panel><image>http://localhost:8934/panel1.png</image><url></url></panel></panels>";
		// newInstance returns the factory registered for tests, so element names arrive as they do
		// on Android.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		// a panel whose link is empty starts no download
		AppHost.waitFor(() -> handler.images.size() == 2);
		// The pause and idle give any download that started by mistake time to finish and be
		// delivered, so the size checks would catch it.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// The link pieces are joined and "&amp;" arrives as "&"; the panel with an empty link adds
		// neither link nor image.
		assertEquals(List.of("", "L2?a=1&b=2"), handler.links);
		assertEquals(2, handler.images.size());
	}

	@Test
	public void infoScreenBackAndItsButtons() throws Exception {
		ActivityController<Main> controller = AppHost.launchMain();
		main = controller.get();
		// Menu item 6 opens the info screen, which is child 1 of flipperNav.
		shadowOf(main).clickMenuItem(6);
		assertEquals(1, main.flipperNav.getDisplayedChild());
		assertTrue(AppHost.events().contains("tagEvent INFO"));

		// The email button wraps a SENDTO intent in a chooser.
		main.findViewById(R.id.butJacEmail).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals(Uri.parse("mailto:apps@example.com"), email.getData());
		main.findViewById(R.id.butJacWebsite).performClick();
		assertEquals(Uri.parse("http://localhost:8934/apps.html"), nextStarted().getData());

		// The first back press returns to child 0 and keeps Main open; the second finishes it.
		pressBack();
		assertEquals(0, main.flipperNav.getDisplayedChild());
		assertFalse(main.isFinishing());
		pressBack();
		assertTrue(main.isFinishing());
	}

	void pressBack() {
		// A full key press needs both down and up events.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void menuItemsOpenTheirTargetsAndQuitStops() throws Exception {
		main = AppHost.launchMain().get();
		AppHost.waitPlaying(main);
		ShadowActivity shadow = shadowOf(main);

		// Item 0 opens AlarmClock for a result; even a cancelled result must leave isAlarm set.
		shadow.clickMenuItem(0);
		ShadowActivity.IntentForResult alarm = shadow.getNextStartedActivityForResult();
		assertEquals(AlarmClock.class.getName(), alarm.intent.getComponent().getClassName());
		shadow.receiveResult(alarm.intent, Activity.RESULT_CANCELED, null);
		assertTrue(MediaService.isAlarm);

		// Items 1 to 4, in order: the web page, two phone numbers and the last-five page.
		String[] targets = {"http://localhost:8934/index.html", "tel:5550100", "tel:5550101", "http://localhost:8934/last5.html"};
		for (int id = 1; id <= 4; id++) {
			shadow.clickMenuItem(id);
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(targets[id - 1]), view.getData());
		}

		// Item 5 quits: it shows idle, finishes Main and stops the player.
		shadow.clickMenuItem(5);
		assertEquals(main.getString(R.string.statusIdle), main.statusText.getText().toString());
		assertTrue(main.isFinishing());
		AppHost.waitFor(() -> !MediaService.mPlayer.isPlaying());
		assertTrue(AppHost.events().containsAll(List.of("tagEvent ALARM", "tagEvent WEB", "tagEvent CALL", "tagEvent LAST5", "tagEvent QUIT")));
	}

	@Test
	public void leavingSavesStateAndComingBackWhilePlayingShowsPlaying() throws Exception {
		ActivityController<Main> controller = AppHost.launchMain();
		main = controller.get();
		AppHost.waitPlaying(main);
		assertTrue(AppHost.events().containsAll(List.of("open", "upload")));
		// Pausing saves the current button id and stream under the preferences file named by
		// appName.
		controller.pause();
		SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.appName), Context.MODE_PRIVATE);
		assertEquals(R.id.butPlayStop0, prefs.getInt("CURR_BUTTON", 0));
		assertEquals("http://localhost:8934/stream", prefs.getString("CURR_STREAM", ""));
		// playing goes on in the background: the service stays and the session stays open
		assertNull(shadowOf(main.getApplication()).getNextStoppedService());
		assertFalse(AppHost.events().contains("close"));
		controller.stop().destroy();

		// a new Main while the stream still plays shows the playing state at once
		main = org.robolectric.Robolectric.buildActivity(Main.class).create().get();
		assertTrue(main.butPlayStop0.isSelected());
		// showStopped unselects the button, and onNewIntent must select it again from the player's
		// state.
		main.showStopped();
		main.onNewIntent(new Intent());
		assertTrue(main.butPlayStop0.isSelected());

		// left with nothing playing, the service is stopped and the session closed
		MediaService.mPlayer.stop();
		main.onPause();
		assertEquals(MediaService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(AppHost.events().contains("close"));
	}
}
