/*
 * Wraps the JVM's default SAX factory, made namespace-aware in the constructor, so handlers that
 * read local names get them on the JVM as on Android. Parser creation and feature calls all go to
 * the wrapped factory.
 */
package com.talvetix.Air1;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host's part: Android's platform SAX parser reports elements' local names by default; the JVM's
 * does only when namespace-aware. Registered for the tests in META-INF/services.
 */
public class PlatformSaxParserFactory extends SAXParserFactory {

	/**
	 * newDefaultInstance skips the service lookup, so it cannot return this class again and
	 * recurse.
	 */
	private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

	public PlatformSaxParserFactory() {
		jvm.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jvm.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		// Forwarded, so features apply to the parsers the wrapped factory creates.
		jvm.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvm.getFeature(name);
	}
}
