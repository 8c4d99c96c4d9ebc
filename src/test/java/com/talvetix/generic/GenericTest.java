/*
 * Tests two parts of the generic package under Robolectric. The first test covers
 * GenericGetImageTask: it must join Main's imageTasks list when it is built, load images for the
 * items, notify the adapter's observers once and leave that list when it is done. The second feeds
 * an inline XML string to GenericXmlHandler through parse() and checks what each record keeps from
 * its tags, attribute tags, attribute checks and date tags.
 */
package com.talvetix.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;

import com.talvetix.Air1.AppHost;
import com.talvetix.Air1.Main;
import com.talvetix.Air1.R;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;

/** GenericGetImageTask and the rules of GenericXmlHandler. */
@RunWith(RobolectricTestRunner.class)
public class GenericTest {

	/**
	 * Builds an item whose only key is "image", the key name the task is given below.
	 */
	static GenericItem item(String image) {
		GenericItem item = new GenericItem();
		item.add("image", image);
		return item;
	}

	@Test
	public void imageTaskSetsEachImageRefreshesAndDeregisters() throws Exception {
		AppHost.reset();
		Main main = Robolectric.buildActivity(Main.class).create().get();
		ArrayList<GenericItem> items = new ArrayList<GenericItem>();
		// an address that is no URI is passed over
		items.add(item("http://localhost:8934/panel 1.png"));
		items.add(item("http://localhost:8934/panel1.png"));
		GenericAdapter adapter = new GenericAdapter(main, R.layout.pod_view, items, null);
		AtomicInteger refreshes = new AtomicInteger();
		// Counts onChanged calls, so the test can require one refresh for the whole list rather
		// than one per item.
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				refreshes.incrementAndGet();
			}
		});
		GenericGetImageTask task = new GenericGetImageTask(new WeakReference<Main>(main), adapter, "image");
		// Reads Main's field imageTasks by reflection; the task must already be in it once it is
		// constructed, before execute.
		ArrayList<GenericGetImageTask> registered = ReflectionHelpers.getField(main, "imageTasks");
		assertTrue(registered.contains(task));
		task.execute(items);
		// The task counts as finished when it has removed itself from that list.
		AppHost.waitFor(() -> registered.isEmpty());
		// Only the second item is checked, because the first URL contains a space and that item is
		// expected to be passed over.
		assertNotNull(items.get(1).image);
		assertEquals(1, refreshes.get());
	}

	static GenericXmlHandler parse(GenericXmlHandler handler, String xml) throws Exception {
		// Runs the JDK's default SAX parser with the handler receiving the events; the
		// single-quoted attributes in the test XML are valid XML.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		return handler;
	}

	@Test
	public void recordsUnderTheRootWithAttributeTagsFirstValuesAndDates() throws Exception {
		GenericXmlHandler handler = new GenericXmlHandler("", "item");
		handler.addTag("title");
		// Expected result: a link whose href is "alternate" yields its title attribute ("Chosen"),
		// and any other link yields the href itself ("plain").
		handler.addTag("link", "href").setCheckAndDesired("alternate", "title");
		handler.addTag("media", "url");
		handler.addDateTag("updated", "", "yyyy-MM-dd");
		parse(handler, "<feed><title>Feed title</title>"
				+ "<item><title>One</title><title>Ignored</title><link href='alternate' title='Chosen'/>"
				+ "<media url='m1'/><media url='m2'/>"
				+ "<updated>not a date</updated></item>"
				+ "<item><link href='plain'/><updated>Tue, 15 Dec 2026 18:05:00 GMT</updated></item></feed>");
		// The feed-level title sits outside any item, and the expected count is 2, so it starts no
		// record.
		assertEquals(2, handler.items.size());
		GenericItem first = handler.items.get(0);
		assertEquals("One", first.get("title"));
		assertEquals("Chosen", first.get("link"));
		// When a tag repeats inside one record, the first value is kept: "One" and not "Ignored",
		// "m1" and not "m2".
		assertEquals("m1", first.get("media"));
		// A date that does not parse is kept as the raw text.
		assertEquals("not a date", first.get("updated"));
		// each record starts empty; text outside the records is never taken
		GenericItem second = handler.items.get(1);
		assertEquals("", second.get("title"));
		assertEquals("plain", second.get("link"));
		assertEquals("", second.get("media"));
		// 18:05 GMT falls on the 15th or the 16th depending on the local zone, so only the prefix
		// "2026-12-1" is checked.
		assertTrue(second.get("updated").startsWith("2026-12-1"));
	}
}
