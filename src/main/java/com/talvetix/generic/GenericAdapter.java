/*
 * Binds a list of items to rows of one layout, filling each row's views from a field-to-view map:
 * text fields go to TextViews, the item's drawable goes to ImageViews and HTML text goes to
 * WebViews. Rows are reused when the list passes back a convertView. Each row carries its position
 * as a tag, so the one shared touch listener can tell which item was tapped. Touch down and cancel
 * only toggle the selected highlight, and touch up reports the item and its position to the
 * listener given to setListener.
 */
package com.talvetix.generic;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GenericAdapter extends ArrayAdapter<GenericItem> {

	final ArrayList<GenericItem> items;
	final int _textViewResourceId;
	private final LayoutInflater mInflater;
	GenericContentMap contentMap;
	static final String TAG = "GenericAdapter";

	@Override
	public GenericItem getItem(int pos) {
		// Returns null when no list was supplied; a position outside the list still throws from
		// get.
		return (items != null) ? items.get(pos) : null;
	}

	public GenericAdapter(Context context, int textViewResourceId,
			ArrayList<GenericItem> arr, GenericContentMap contentMap) {
		super(context, textViewResourceId, arr);
		this.items = arr;
		this._textViewResourceId = textViewResourceId;
		this.mInflater = LayoutInflater.from(context);
		this.contentMap = contentMap;
	}

	public GenericAdapter setListener(Listener listen) {
		this.listener = listen;
		return this;
	}

	/**
	 * One instance serves every row and reads the position from the row's tag. It returns true for
	 * every event, so the row's own onTouchEvent, and with it any normal click handling, is not
	 * reached.
	 */
	final View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		static final String TAG = "GenericAdapter.OnTouchListener";

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setSelected(true);
				break;

			case MotionEvent.ACTION_CANCEL:
				v.setSelected(false);
				break;

			case MotionEvent.ACTION_UP:
				v.setSelected(false);
				Integer pos;
				try {
					// A missing tag or a failed cast is caught below and only logged, so that tap
					// is dropped.
					pos = (Integer) v.getTag();
					if (listener != null && pos != null) {
						listener.onAdapterClick(getItem(pos), pos);
					}
				} catch (Exception e) {
					if (e != null) {
						Log.e(TAG, "" + e.getMessage());
					}
				}
				break;
			}
			return true;
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		if (item == null) {
			item = mInflater.inflate(_textViewResourceId, null);
			// Attached only when a row is first inflated; recycled rows already carry it.
			item.setOnTouchListener(rowTouchListener);
		}
		// Set on every call, including for recycled rows, so the touch listener always sees the
		// row's current position.
		item.setTag(position);
		for (String key : contentMap.viewMap.keySet()) {
			// Each field is bound in its own try, so a missing view id or a wrong view class only
			// logs, and the remaining fields are still filled. An image-type key binds the item's
			// single image whatever the key is, because the key is only used to look up text.
			try {
				if (contentMap.viewMap.get(key).type == GenericContentMap.TYPE_TEXTVIEW) {

					((TextView) item.findViewById(contentMap.viewMap.get(key).id))
							.setText(items.get(position).map.get(key));
				} else if (contentMap.viewMap.get(key).type == GenericContentMap.TYPE_IMAGEVIEW) {
					((ImageView) item.findViewById(contentMap.viewMap.get(key).id))
							.setImageDrawable(items.get(position).image);

				} else if (contentMap.viewMap.get(key).type == GenericContentMap.TYPE_WEBVIEW_TEXT) {
					((WebView) item.findViewById(contentMap.viewMap
							.get(key).id)).loadDataWithBaseURL(null,
							items.get(position).map.get(key), "text/html",
							"UTF-8", null);
				}

			} catch (Exception e) {
				if (e != null) {
					Log.e(TAG, "" + e.getMessage());
				}
			}
		}
		return item;
	}

	/**
	 * Set through setListener; while it is null, taps only change the highlight.
	 */
	Listener listener;

	public interface Listener {
		public void onAdapterClick(GenericItem clicked, Integer pos);
	}

}
