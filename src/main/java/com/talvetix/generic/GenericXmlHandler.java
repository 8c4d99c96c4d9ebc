/*
 * Turns a flat XML feed into GenericItem records: each element named root opens a record, and the
 * registered tags say which child elements or attributes to copy into it. Attribute values are
 * taken in startElement, element text is gathered in characters and taken in endElement, and a tag
 * keeps the first value it gets within a record. When the root element closes, date tags are
 * reformatted, each tag's value is added to the record under its element name, and the tags are
 * cleared for the next record.
 */
package com.talvetix.generic;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class GenericXmlHandler extends DefaultHandler {
		/**
		 * Cleared at each start tag inside a record, so at an end tag it holds only the text since
		 * the latest start tag. For example, with <item><title>A</title></item>, it holds "A" at
		 * </title>.
		 */
		final StringBuffer chars = new StringBuffer();
		boolean inRoot;
		/**
		 * Tags must be added before parsing starts; their result fields serve as per-record state.
		 */
		ArrayList<GenericTag> tags;
		GenericItem tempGenericItem;
		public ArrayList<GenericItem> items;
		String url, root, attrValue;
		static final String TAG = "GenericXmlHandler";
		static final String BLANK = "";
		
		
		public GenericTag addTag(String attribute){
			GenericTag temp = new GenericTag(attribute);
			tags.add(temp);
			return temp;
		}
		public GenericTag addTag(String attribute, String qnameAttribute){
			GenericTag temp = new GenericTag(attribute, qnameAttribute);
			tags.add(temp);
			return temp;
		}
		public GenericTag addDateTag(String attribute, String qnameAttribute, String format){
			GenericTag temp = new GenericTag(attribute, qnameAttribute, true, format);
			tags.add(temp);
			return temp;
		}
		public GenericTag addDateTag(String attribute, String qnameAttribute){
			GenericTag temp = new GenericTag(attribute, qnameAttribute, true);
			tags.add(temp);
			return temp;
		}
		public GenericTag addDateTag(String attribute){
			GenericTag temp = new GenericTag(attribute, BLANK, true);
			tags.add(temp);
			return temp;
		}
		
		public GenericXmlHandler() {
			this(BLANK, BLANK);
		}
		public GenericXmlHandler(String url) {
			this(url, BLANK);
		}
		
		public GenericXmlHandler(String url, String root) {
			this.url = url;
			this.root = root;
			this.inRoot = false;
			this.attrValue = BLANK;
			tags = new ArrayList<GenericTag>();
			items = new ArrayList<GenericItem>();
		}

		@Override
		public void startDocument() throws SAXException {
			if (chars.length()>0) {
				chars.delete(0, chars.length());
			}
		}

		@Override
		public void startElement(String nsURI, String strippedName, String tagName,
				Attributes attributes) throws SAXException {
			if (this.root.equals(strippedName)) {
				inRoot = true;
				// A nested element with the root's name starts a fresh record, and the one in
				// progress is never added.
				this.tempGenericItem = new GenericItem();
			}
			if (inRoot) {
				for (GenericTag tag : tags) {
					try {
						// Only tags that name an attribute are read here; text-only tags are
						// filled in endElement.
						if (!tag.qNameAttribute.equals(BLANK)
								&& tag.localName.equals(strippedName)) {
							String temp = attributes.getValue(tag.qNameAttribute);
							if (temp == null || temp.equals(BLANK)) {
								AttributesImpl newAtt = new AttributesImpl(
										attributes);
								temp = newAtt.getValue(tag.qNameAttribute);
							}

							// For example, with check "alternate" and desired "href", an element
							// whose attribute reads "alternate" yields its href value instead,
							// while any other value is kept as read.
							if (temp != null
									&& !tag.attributeValueCheck.equals(BLANK)) {
								if (temp.equals(tag.attributeValueCheck)) {
									temp = attributes
											.getValue(tag.attributeDesired);
								}
							}
							temp = (temp == null) ? BLANK : temp;
							// The first value within a record wins, and later matching elements
							// are ignored until the record is reset.
							if (tag.result.equals(BLANK)) {
								tag.result = temp;
							}
						}
					} catch (Exception e) {
						Log.i(TAG, ""+e.getMessage());
					}
				}

				if (chars.length() > 0) {
					chars.delete(0, chars.length());
				}
			}

		}

		@Override
		public void characters(char ch[], int start, int length) {
			if (inRoot) {
				chars.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName)
				{
			if (this.root.equals(localName)) {
				inRoot = false;
				for (GenericTag tempTag : tags) {
					if (tempTag.isDate) {
						tempTag.formatDate(tempTag.format);
					}
					
					// A tag that found nothing adds an empty string, so every record has a key for
					// every tag.
					this.tempGenericItem.add(tempTag.localName, tempTag.result);
					tempTag.result = BLANK;
				}
				this.items.add(this.tempGenericItem);
			}
			// inRoot has just been cleared when the root closes, so the root's own end tag never
			// fills a tag.
			if (inRoot) {
				for (GenericTag tempTag : tags) {
					try {
						if (tempTag.result.equals(BLANK)) {
							if (tempTag.localName.equals(localName)) {
								// For an element with children, this is only the text after its
								// last child's start tag.
								tempTag.result = chars.toString();
							}
						}
					} catch (Exception e) {
						Log.i(TAG, "Post "+e.getMessage());
					}
				}
			}
		}

		@Override
		public String toString() {
			return this.items.toString();
		}
	}
