/*
 * SAX handler that copies the text of the first title element and the first artist element into
 * two static buffers, which are emptied at every document start. Once the first artist element
 * closes, every later event is ignored, so a title that appears after that artist is not read.
 */
package com.talvetix.Air1;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLMetaHandler extends DefaultHandler{

	
	/**
	 * These buffers are static, so all handler instances share them and each new parse clears what
	 * the last one read.
	 */
	final static StringBuffer TITLE = new StringBuffer();
	final static StringBuffer ARTIST = new StringBuffer();
	ArrayList<String> arrImages;
	ArrayList<String> arrLinks;
	private boolean finished;
	
	String strCurrElement;
	private boolean isArtist;
	private boolean isTitle;
	
	@Override
	public void startDocument() throws SAXException {
		TITLE.delete(0, TITLE.length());
		ARTIST.delete(0, ARTIST.length());

		isArtist = false;
		isTitle = false;
		finished = false;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, 
	          Attributes atts) throws SAXException {
		if (!finished){
			if (localName.equals("title")) {
				isTitle = true;
			}
			else if (localName.equals("artist")) {
				isArtist = true;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!finished){
			if (isTitle) {
				TITLE.append(ch, start, length);
			}
			else if (isArtist) {
				ARTIST.append(ch, start, length);
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (!finished){
			if (localName.equals("title")) {
				isTitle = false;
			}
			else if (localName.equals("artist")) {
				isArtist = false;
				// Closing the first artist ends the capture for the rest of the document.
				finished = true;
			}
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
	}

}
