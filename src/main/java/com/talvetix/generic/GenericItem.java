/*
 * Holds one record as text fields in a map keyed by field name, plus an optional image; adding a
 * name again overwrites its earlier value.
 */
package com.talvetix.generic;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * One feed record: its named text fields and an optional image.
 */
public class GenericItem {

	public final HashMap<String, String> map = new HashMap<String, String>();
	public Drawable image;

	public void add(String name, String value) {
		map.put(name, value);
	}

	public String get(String name) {
		// Returns null for a name that was never added.
		return map.get(name);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
