/*
 * Abstract description of which item field feeds which view of a row layout, and as what kind of
 * view. Subclasses fill it in mapFieldsToLayout, which runs from this constructor, before any
 * subclass field initializers.
 */
package com.talvetix.generic;

import java.util.HashMap;

public abstract class GenericContentMap {

	HashMap<String, TypeId> viewMap;
	String link, content;
	int position;
	static final String TAG = "GenericContentMap";

	/**
	 * The one-argument constructor leaves the view id at 0.
	 */
	class TypeId {
		int type, id;

		public TypeId(int type, int id) {
			this.type = type;
			this.id = id;
		}

		public TypeId(int type) {
			this(type, 0);
		}
	}

	protected GenericContentMap() {
		viewMap = new HashMap<String, TypeId>();
		link = "";
		content = "";
		mapFieldsToLayout();
	}

	/**
	 * Mapping the same field name twice keeps only the last mapping.
	 */
	final protected void mapFieldToView(String item, int type, int id) {
		viewMap.put(item, new TypeId(type, id));

	}

	final protected void mapFieldToView(String item, int type) {
		viewMap.put(item, new TypeId(type));
	}

	/**
	 * The adapter fills only these three kinds; any other type value leaves that view untouched.
	 */
	final static protected int TYPE_TEXTVIEW = -2;
	final static protected int TYPE_IMAGEVIEW = -3;
	final static protected int TYPE_WEBVIEW_TEXT = -4;

	protected abstract void mapFieldsToLayout();
}
