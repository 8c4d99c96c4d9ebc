/*
 * Fetches the handler's URL on a background thread and feeds it to a SAX parser that sends its
 * events to the handler, so the handler's item list is filled when the work ends. The updater
 * hears of the start before the work begins, then of either failure or completion afterwards, both
 * on the UI thread. The updater is released after that one report.
 */
package com.talvetix.generic;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GenericTask extends AsyncTask<Void, Void, Void> {

	Updater mUpdater;
	GenericXmlHandler handler;
	boolean failed;
	final static String TAG = "GenericTask";
	
	public GenericTask(Updater mUpdater, GenericXmlHandler handler) {
		this.mUpdater = mUpdater;
		this.handler = handler;
	}
	
	public interface Updater{
		public void onTaskCompletion(GenericXmlHandler gxh);
		public void onTaskFailed(GenericXmlHandler gxh);
		public void onTaskStart(GenericXmlHandler gxh);
	}

	@Override
	protected void onPreExecute() {
		if(mUpdater != null){
			mUpdater.onTaskStart(handler);
		}
	}
	@Override
	protected Void doInBackground(Void... nothing) {
		// Any exception during setup, download or parsing sets this, and onPostExecute reads it
		// after the background work has ended.
		failed = false;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Don't resolve external entities from the remote feed
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Log.e(TAG, ""+e.getMessage());
			}
			xr.setContentHandler(handler);
			// The stream is closed on every path, parsed or not.
			try (InputStream in = new URL(handler.url).openStream()) {
				xr.parse(new InputSource(in));
			}
		} catch (Exception e) {
			Log.e(TAG, ""+e.getMessage());
			// Items parsed before the failure stay in the handler's list.
			failed = true;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void nothing) {
		if(failed && mUpdater != null){
			mUpdater.onTaskFailed(handler);
		} else if(mUpdater != null){
			mUpdater.onTaskCompletion(handler);
		}
		// Released so the task keeps no reference to its updater after it has reported.
		mUpdater = null;
	}
}
