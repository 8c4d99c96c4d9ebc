package com.talvetix.Air1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: Main under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@Test
	public void mainOpensWithSplashIdleStatusBoundServiceAndMenu() throws Exception {
		Main main = AppHost.launchMain().get();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertEquals(main.getString(R.string.statusIdle), main.statusText.getText().toString());
		AppHost.waitFor(() -> AppHost.service.listener != null && AppHost.service.listener.get() == main);
		// the framework calls onCreateOptionsMenu with the window's menu; RoboMenu stands for it
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(7, menu.size());
		assertEquals("Information", menu.getItem(6).getTitle());
	}
}
