/*
 * Describes one field to pull out of each XML record: the element name, an optional attribute to
 * read instead of the element's text, an optional check that swaps in another attribute when the
 * first has a given value, and whether the value is a date to reformat. result holds the value
 * found for the current record, and the handler fills and clears it.
 */
package com.talvetix.generic;

import android.util.Log;

import java.text.SimpleDateFormat;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class GenericTag {

	public static final String BLANK = "";

	String localName, attributeValueCheck, attributeDesired, result;
	String format;
	String qNameAttribute;
	boolean isDate;
	int adapterMapType;

	private GenericTag() {
	}

	public GenericTag(String localN) {
		this(localN, BLANK, false, DEFAULT_FORMAT);
	}

	public GenericTag(String localN, String qNameA) {
		this(localN, qNameA, false, DEFAULT_FORMAT);
	}

	public GenericTag(String localN, String qNameA, boolean isDate) {
		this(localN, qNameA, isDate, DEFAULT_FORMAT);
	}

	/**
	 * 'hh' with 'a' gives a 12-hour clock followed by an AM/PM marker.
	 */
	static final String DEFAULT_FORMAT = "EEE, dd MMM yyyy hh:mm a";
	static final String TAG = "GenericTag";

	public GenericTag(String localN, String qNameA, boolean isDate,
			String format) {
		this.localName = localN;
		this.qNameAttribute = qNameA;
		this.isDate = isDate;
		this.result = BLANK;
		this.attributeValueCheck = BLANK;
		this.format = format;
	}

	public GenericTag setFormat(String format) {
		this.format = format;
		return this;
	}

	/**
	 * When check is set, a qName attribute whose value equals check is replaced by the value of
	 * the desired attribute; see the handler's startElement.
	 */
	public GenericTag setCheckAndDesired(String check, String desired) {
		this.attributeValueCheck = check;
		this.attributeDesired = desired;
		return this;
	}

	public void formatDate() {
		formatDate(DEFAULT_FORMAT);
	}

	/**
	 * Parses result with the HTTP client's date parser, which accepts the usual HTTP date forms,
	 * and rewrites it in the given pattern using the device's default locale and time zone. If
	 * parsing fails, result keeps its raw text.
	 */
	public void formatDate(String format) {
		try {
			SimpleDateFormat pubDate = new SimpleDateFormat(format);
			result = pubDate.format(DateUtils.parseDate(result));
		} catch (DateParseException e) {
			Log.e(TAG, "" + e.getMessage());
		}
	}

	@Override
	public String toString() {
		return localName + " - " + result;
	}
}
