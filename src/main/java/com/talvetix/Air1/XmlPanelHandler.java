/*
 * SAX handler that pairs image text with the url text that follows it and gives each pair to
 * Main's GetDrawableTask as two strings. startDocument empties both lists, and endDocument appends
 * the bckmain drawable with an empty link. The finished flag is raised when url text arrives, and
 * the next end tag sends the pair.
 */
package com.talvetix.Air1;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlPanelHandler extends DefaultHandler {

	final ArrayList<Drawable> images = new ArrayList<Drawable>();
	StringBuffer _imageUrl;
	StringBuffer _link;
	final ArrayList<String> links = new ArrayList<String>();
	private boolean finished;
	Main main;
	private boolean isImageUrl;
	private boolean isLink;

	int count;

	public XmlPanelHandler(Main m) {
		super();
		
		main = m;
	}

	@Override
	public void startDocument() throws SAXException {
		isLink = false;
		isImageUrl = false;
		count = 0;
		images.removeAll(images);
		links.removeAll(links);
		count++;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("image")) {
			_imageUrl = new StringBuffer();
			isImageUrl = true;
		}
		else if (localName.equals("url")) {
			_link = new StringBuffer();
			isLink = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Every characters() chunk up to the closing image or url tag is kept, since the parser may
		// hand on one text in several pieces.
		if (isImageUrl) {
			_imageUrl.append(ch, start, length);
		}
		else if (isLink) {
			_link.append(ch, start, length);
			// Flags a complete pair; the pair is sent at the next end tag, which comes after all
			// of the url's text chunks.
			finished = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		// Any end tag stops capture, so text after a nested or closing tag is not added.
		isImageUrl = false;
		isLink = false;
		if (finished) {
			// Starts one asynchronous task per pair, with the image URL first and the link second;
			// main.new binds the task to this Main instance.
			main.new GetDrawableTask().execute(new String[]{_imageUrl.toString(), _link.toString()});
			finished = false;
		}
	}

	@Override
	public void endDocument() throws SAXException {
		// The images and links lists each gain one entry, so two lists of equal length stay
		// index-aligned.
		images.add(main.getResources().getDrawable(R.drawable.bckmain));
		links.add("");
	}
}
