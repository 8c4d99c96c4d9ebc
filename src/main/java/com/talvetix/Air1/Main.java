/*
 * Activity that plays one radio stream through MediaService and shows its state, metadata and
 * rotating background panels. onResume starts and binds the service; mServiceConnection then
 * registers this activity as listener, passes the service to podcastView and dismisses the splash
 * dialog. togglePlay hands play or stop to the service's PlayMPTask or StopMPTask, and the service
 * reports back through the show* and metadataReceived methods. Shared state lives in static
 * MediaService fields (mPlayer, curr_MP_Stream, isCreate, isAlarm), which let a new activity
 * instance detect a stream that is already playing. Panel images and their links fill
 * xmlPanelHandler's lists, and mRotatePanels cycles through them on mHandler every 10 seconds.
 */
package com.talvetix.Air1;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.Localytics.android.LocalyticsSession;
import com.talvetix.alarm.AlarmClock;
import com.talvetix.generic.GenericGetImageTask;
import com.talvetix.view.PodcastView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Main extends Activity
implements View.OnClickListener, Runnable, MediaServiceListener {
  
static final String TAG = Main.class.getName();
static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_APP_KEY";
/**
 * Event names passed to localyticsSession.tagEvent by clicks and menu choices.
 */
static final String LOCALYTICS_FACEBOOK = "FACEBOOK";
static final String LOCALYTICS_WEB = "WEB";
static final String LOCALYTICS_TWITTER = "TWITTER";
static final String LOCALYTICS_MYSPACE = "MYSPACE";
static final String LOCALYTICS_SMS = "SMS";
static final String LOCALYTICS_EMAIL = "EMAIL";
static final String LOCALYTICS_CALL = "CALL";
static final String LOCALYTICS_ALARM = "ALARM";
static final String LOCALYTICS_LAST5 = "LAST5";
static final String LOCALYTICS_PANELS = "PANELS";
static final String LOCALYTICS_QUIT = "QUIT";
static final String LOCALYTICS_INFO = "INFO";
static final String LOCALYTICS_MENU = "MENU";

static final String LOCALYTICS_STREAM_PLAY = "STREAM_PLAY";
static final String LOCALYTICS_STREAM_STOP = "STREAM_STOP";

static final int NAV_MAIN = 0;
/**
 * Thirty spaces, used to pad status and metadata text.
 */
static final String SPACES = "                              ";
static final String SPACE = " ";
static final String XML = "xml";
/**
 * Indices into the stream resource array: STREAM_NAME is shown in the status text, STREAM_URL is
 * the default stream and STREAM_HIGH is chosen when isNetworkQuality returns true.
 */
static final int STREAM_NAME =  0;
public static final int STREAM_URL =   1;
static final int PARSE_CHAR =   4;
static final int STREAM_HIGH =   5;
private final ServiceConnection mServiceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.  Because we have bound to a explicit
        // service that we know is running in our own process, we can
        // cast its IBinder to a concrete class and directly access it.
            mMediaService = ((MediaService.LocalBinder)service).getService();
    		// Wrapping the listener in a WeakReference means the service's hold on it does not
    		// keep this activity reachable.
    		mMediaService.setMediaServiceListener(new WeakReference<MediaServiceListener>(Main.this));
    		if(podcastView!=null) {
    			podcastView.setMediaService(mMediaService);
        	}
    		// The splash closes 2.5 s after connecting; dismissSplash ignores a null dialog, so
    		// this is harmless when restoreState skipped the splash.
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				dismissSplash();
    			}
    		}, 2500);
    		// Shows the service's last metadata at once, padded like metadataReceived does,
    		// instead of waiting for the next update.
    		if(!mMediaService.lastMetaData.equals("")) {
    			statusText.setText(mMediaService.lastMetaData+SPACES);
    			statusText.invalidate();
    		}
    	}
    	public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
    		mMediaService.removeMediaServiceListener();
    		if(podcastView!=null) podcastView.setMediaService(null);
            mMediaService = null;
    	}
	};
	
	
/**
 * Holds the parallel images and links lists; mRotatePanels reads both at the same index.
 */
XmlPanelHandler xmlPanelHandler;
String strStatus;
Dialog dialog;
String linkPanels;
ArrayList<GenericGetImageTask> imageTasks;
private LocalyticsSession localyticsSession;
/**
 * Tracks whether bindService succeeded, so unbindService is only called for a live binding.
 */
boolean mIsBound;
boolean blankStream;

ImageView backgroundImage;
PodcastView podcastView;

Vibrator vbrAlarm;
ConnectivityManager mConnectivityManager;

/**
 * Station in use; onClick compares it by reference with arrayStream0 to detect a station change.
 */
String[] arrayCurStream;
String[] arrayStream0;

TextView statusText;
ImageButton butCurrPlayStop, butPlayStop0, butInfo, butMenu, butQuit;
ViewFlipper flipperNav;

SharedPreferences mSharedPreferences;
	
private MediaService mMediaService;
@Override protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.screens_holder);
	// Preferences named after the app; saveState and restoreState keep CURR_BUTTON and CURR_STREAM
	// here.
	mSharedPreferences = getSharedPreferences(getString(R.string.appName), MODE_PRIVATE);

	arrayStream0 = getResources().getStringArray(R.array.stream0);
	arrayCurStream = arrayStream0;

	statusText = (TextView) findViewById(R.id.statusText);
	butPlayStop0 = (ImageButton) findViewById(R.id.butPlayStop0);
	butCurrPlayStop = butPlayStop0;
	flipperNav = (ViewFlipper) findViewById(R.id.flipperNav);
	setupRotatingPanels();
	
	// mPlayer is static, so it survives recreation of the activity; a playing stream gets its UI
	// restored instead of a splash.
	if(MediaService.mPlayer!=null && MediaService.mPlayer.isPlaying())
		restoreState();
	else {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.splash_screen);
		dialog.show();
		MediaService.isCreate = true;
		// Seeds the service with the default-quality URL before it starts.
		MediaService.curr_MP_Stream = arrayCurStream[STREAM_URL];
		}
	// Started, not only bound, so the service can keep running after onPause unbinds.
	startService(new Intent(getApplicationContext(), MediaService.class));

	localyticsSession = new LocalyticsSession(getApplicationContext(), LOCALYTICS_KEY);
	localyticsSession.open();
	localyticsSession.upload();
	}
@Override protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	//reattach if playing
	if(MediaService.mPlayer!=null && MediaService.mPlayer.isPlaying())
		restoreState();
	}
@Override protected void onPause() {
	// Stops panel rotation while hidden; onResume posts it again.
	mHandler.removeCallbacks(mRotatePanels);
	// The service is stopped only when nothing is playing, so playback continues in the
	// background.
	if(MediaService.mPlayer==null || !MediaService.mPlayer.isPlaying()) {
		stopService(new Intent(this, MediaService.class));
	localyticsSession.close();
		}
	// State is saved before unbinding while butCurrPlayStop still names the active button.
	saveState();
	doUnbindService();
	super.onPause();
	}
@Override protected void onResume() {
	mHandler.postDelayed(mRotatePanels, 5000);
	// Opens again the session that onPause closed.
	localyticsSession.open();
	// Clears a stale playing look left from before the pause.
	if(MediaService.mPlayer==null || !MediaService.mPlayer.isPlaying())
		showStopped();
	doBindService();
	super.onResume();
	}
@Override protected void onDestroy() {
	super.onDestroy();
	}
static final int META_XML= 2;
static final int META_INT_METHOD= 3;

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// The request code matches startActivityForResult in the alarm menu item; any result from the
	// alarm screen sets isAlarm, whatever resultCode is.
	if(requestCode==R.layout.main)
		MediaService.isAlarm = true;
	}


// high quality only on a connected Wi-Fi network with background data allowed
private boolean isNetworkQuality() {
	// The manager is looked up once and cached.
	if(mConnectivityManager==null)
		mConnectivityManager = (ConnectivityManager)
			getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo netInfo = 
		mConnectivityManager.getActiveNetworkInfo();
	if (netInfo != null &&
		mConnectivityManager.getBackgroundDataSetting()) {
		// A type other than Wi-Fi or mobile also falls through to false.
		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return netInfo.isConnected(); 
		else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			return false;
		}
	return false;
	}
/**
 * The selected state of the current button serves as the play state: selected means playing or
 * buffering.
 */
void togglePlay() {
	if(butCurrPlayStop.isSelected()) {
		if(mMediaService!=null) {
			mMediaService.isCancelled = true;
			mMediaService.new StopMPTask().execute();
		localyticsSession.tagEvent(LOCALYTICS_STREAM_STOP);
			}
		}
	else {
		showBuffering();
		if(mMediaService!=null) {
			mMediaService.isCancelled = false;
			// For example, on a connected Wi-Fi network index 5 is streamed, otherwise index 1.
			MediaService.curr_MP_Stream = 
				(isNetworkQuality()?arrayCurStream[STREAM_HIGH]:arrayCurStream[STREAM_URL]);
        	mMediaService.new PlayMPTask().execute();
		localyticsSession.tagEvent(LOCALYTICS_STREAM_PLAY);
        	}
		}
	}
/**
 * The list is created lazily on the first added task.
 */
public final void addTask(GenericGetImageTask imageTask) {
	if(imageTasks==null) imageTasks = new ArrayList<GenericGetImageTask>();
	imageTasks.add(imageTask);
	}
public final void removeTask(GenericGetImageTask imageTask) {
	if(imageTasks!=null) imageTasks.remove(imageTask);
	}
@Override
public boolean onKeyDown(int keycode, KeyEvent event) {
	boolean isHandled = false;
	switch(keycode) {
		case KeyEvent.KEYCODE_BACK:
			// Back leaves the info panel for the main panel first; only on the main panel does the
			// default handling run.
			if (flipperNav.getDisplayedChild() != NAV_MAIN) {
				flipperNav.showPrevious();
				isHandled = true;
				}
		}
	if (!isHandled) isHandled = super.onKeyDown(keycode, event);
	return isHandled;
	}
public void onClick(View v) {
	switch(v.getId()) {
		case R.id.butJacEmail: {
			Intent iJacEmail = new Intent(Intent.ACTION_SENDTO);
			iJacEmail.setData(Uri.parse("mailto:" + getString(R.string.jAppEmail)));
			startActivity(Intent.createChooser(iJacEmail, "Please pick your preferred email application:"));
			}
			break;
		case R.id.butJacWebsite:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+getString(R.string.jAppWebsite))));
			break;
		case R.id.background:
			try {
				// A missing or non-string tag throws here and the empty catch swallows it, so a
				// panel without a link does nothing.
				String temp = ((String) v.getTag()).trim();
				if(temp==null || "".equals(temp)) break;
				temp = temp.trim();
		localyticsSession.tagEvent(LOCALYTICS_PANELS);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(temp)));
				}
			catch(Exception e) {
				}
			break;
		case R.id.butPlayStop0:
			// Switching station resets the UI, the stream URL and the metadata; the button is now
			// deselected, so togglePlay then starts the new stream.
			if(arrayCurStream != arrayStream0) { //change station
			showStopped();
			arrayCurStream = arrayStream0;
			butCurrPlayStop = (ImageButton) v;
			MediaService.curr_MP_Stream = "";
			if(mMediaService!=null) mMediaService.resetMetaData();
			}
		togglePlay();
			break;
		}
	}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	String appName = getString(R.string.appName);
	// Item ids are the MENU_* constants declared below; onOptionsItemSelected switches on them.
	menu.add(Menu.NONE, MENU_ALARM, Menu.NONE,
		getString(R.string.menu_alarm_text)+SPACE+appName).setIcon(R.drawable.mnubutalarm);
	menu.add(Menu.NONE, MENU_WEB, Menu.NONE,
		appName+SPACE+getString(R.string.menu_web_text)).setIcon(R.drawable.mnubutweb);
	menu.add(Menu.NONE, MENU_CALL, Menu.NONE,
		getString(R.string.menu_call_text)).setIcon(R.drawable.mnubutphone);
	menu.add(Menu.NONE, MENU_CALL2, Menu.NONE,
		getString(R.string.menu_call_text2)).setIcon(R.drawable.mnubutphone);
	
	menu.add(Menu.NONE, MENU_LAST5, Menu.NONE,
		getString(R.string.menu_last5_text)).setIcon(R.drawable.mnubutweb);
	menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, "Quit").setIcon(R.drawable.butquit);
	menu.add(Menu.NONE, MENU_INFO, Menu.NONE, "Information").setIcon(R.drawable.butinfo);
	return true;
	}
private static final int MENU_ALARM = 0;
private static final int MENU_WEB = 1;
private static final int MENU_QUIT = 5;
private static final int MENU_INFO = 6;
private static final int MENU_CALL = 2;
private static final int MENU_CALL2 = 3;
private static final int MENU_LAST5 = 4;
public boolean onOptionsItemSelected(MenuItem item) {
	switch(item.getItemId()) {
		case MENU_ALARM:
			localyticsSession.tagEvent(LOCALYTICS_ALARM);
			// R.layout.main doubles as the request code that onActivityResult checks.
			startActivityForResult(new Intent(this, AlarmClock.class), R.layout.main);
			return true;
		case MENU_WEB:
			localyticsSession.tagEvent(LOCALYTICS_WEB);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_web_url))));
			return true;
		case MENU_CALL:
		localyticsSession.tagEvent(LOCALYTICS_CALL);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_call_num))));
			return true;
		case MENU_CALL2:
		localyticsSession.tagEvent(LOCALYTICS_CALL);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_call_num2))));
			return true;
		case MENU_LAST5:
		localyticsSession.tagEvent(LOCALYTICS_LAST5);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_last5_url))));
			return true;
		case MENU_QUIT:
		localyticsSession.tagEvent(LOCALYTICS_QUIT);
			// Stops the stream before finishing; otherwise onPause would see a playing player and
			// leave the service running.
			if(MediaService.mPlayer!=null) 
				mMediaService.new StopMPTask().execute();
			finish();
			break;
		case MENU_INFO:
		localyticsSession.tagEvent(LOCALYTICS_INFO);
			// Flips to the info panel; onKeyDown's back handling returns from it.
			flipperNav.showNext();
			break;
		}
	return false;
	}
private void setupRotatingPanels() {
	linkPanels = getString(R.string.link_panels);
	backgroundImage = (ImageView)findViewById(R.id.background);
	curr_backg = 0;
	// A link not ending in "xml" is a format pattern: String.format fills it with 1 through 5,
	// giving five image downloads that are appended as they finish.
	if(!linkPanels.endsWith(XML)) {
		if(xmlPanelHandler==null)
			xmlPanelHandler = new XmlPanelHandler(null);
		for(int i=1; i<=5; i++) {
			new GetDrawableTask().execute(String.format(linkPanels,i), "");
			}
		// Rotation starts after 10 s whether or not any download has finished; mRotatePanels copes
		// with an empty list.
		mHandler.postDelayed(mRotatePanels, 10000);
		}
	else {
		new XmlPanelsTask().execute();
		}
	}
/**
 * Created during field initialisation on the UI thread, so every posted Runnable runs there and
 * may touch views.
 */
final Handler mHandler = new Handler();
public void run() {
	mHandler.sendEmptyMessage(0);
	}
/**
 * Index of the panel now shown.
 */
volatile int curr_backg = 0;
private final Runnable mRotatePanels = new Runnable() {
	public void run() {
		// onResume and setupRotatingPanels each post this Runnable; removing pending copies first
		// keeps a single 10 s chain.
		mHandler.removeCallbacks(this);
		curr_backg++;
		try {
		// With three images, starting from 0, the index runs 1, 2, 0, 1 and so on; an empty list
		// makes get(0) throw, and the outer catch logs it.
		if(curr_backg>=(xmlPanelHandler.images.size()))
			curr_backg=0;
		Drawable temp = xmlPanelHandler.images.get(curr_backg);
		try {
		// A missing link is logged, and the image is still shown while the tag keeps its previous
		// value.
		String t = xmlPanelHandler.links.get(curr_backg);
		backgroundImage.setTag(t);
			} 
		catch(Exception e) {
			Log.i("NewPanel:", "Badlink");
			}
			backgroundImage.setBackgroundDrawable(temp);
		} 
		catch(Exception e) {
			Log.i("Panel:", "Error: on"+curr_backg);
			if (e != null) 
				Log.i("Panel:", "Error:"+e.getMessage());
			}
		// Rescheduled even after an error, so rotation resumes once images arrive.
		mHandler.postDelayed(this, 10000);
		}
	};
private void dismissSplash() {
	if(dialog!=null) {
		dialog.cancel();
		dialog = null;
		}
	}
public void showPlaying() {
	butCurrPlayStop.setSelected(true);
	// Leading padding places the station name after blank space in the status line.
	statusText.setText(SPACES + getString(R.string.statusActive)+SPACE+arrayCurStream[STREAM_NAME]);
	statusText.invalidate();
	}
public void showStopped() {
	butCurrPlayStop.setSelected(false);
	statusText.setText(getString(R.string.statusIdle));
	}
public void showError() {
	butCurrPlayStop.setSelected(false);
	statusText.setText(getString(R.string.statusError));
	}
public void showNoConnection() {
	butCurrPlayStop.setSelected(false);
	statusText.setText(getString(R.string.noConnectivity));
	// The no-connection message reverts to the idle text after 2.5 s.
	mHandler.postDelayed(new Runnable() {
		public void run() {
		showStopped();
		}}, 2500);
	}
public void showBuffering() {
	butCurrPlayStop.setSelected(true);
	statusText.setText(getString(R.string.statusBuffering));
	}
@Override
public void metadataReceived(String metaData) {
	String s = metaData;
	// Text under 40 characters gets 30 trailing spaces; longer text and null go to setText
	// unchanged.
	if(metaData!=null && metaData.length()<40)
	s = metaData+SPACES;
	statusText.setText(s);
	statusText.invalidate();
	}
private void doBindService() {
	if (!mIsBound) {
		startService(new Intent(getApplicationContext(), MediaService.class));
		// Flag 0 omits BIND_AUTO_CREATE, so binding relies on the startService call just before
		// it.
		if (bindService(new Intent(getApplicationContext(), MediaService.class), mServiceConnection, 0)) {
    		mIsBound = true;
    		}
    	}
	}
private void doUnbindService() {
	if (mIsBound) {
    // Detach our existing connection.
    	unbindService(mServiceConnection);
        mIsBound = false;
        }
	}

private void saveState() {
	SharedPreferences.Editor editor = mSharedPreferences.edit();
	editor.putInt("CURR_BUTTON", butCurrPlayStop.getId());
	editor.putString("CURR_STREAM", MediaService.curr_MP_Stream);
    // commit writes synchronously before onPause goes on to unbind.
    editor.commit();
	}
private void restoreState() {
	try {
		// Falls back to butPlayStop0 if the stored id does not refer to an ImageButton.
		butCurrPlayStop = (ImageButton) findViewById(mSharedPreferences.getInt("CURR_BUTTON", R.id.butPlayStop0));
		} 
	catch(Exception e) {
		butCurrPlayStop = butPlayStop0;
			}
	
	showPlaying();
	}
/**
 * params[0] is the image URL and params[1] the link stored with the image.
 */
class GetDrawableTask extends AsyncTask<String, Void, Void> {
	String imageUrl;
	String templink;
	@Override
	protected Void doInBackground(String... params) {
		templink = "";
		try {
			imageUrl = params[0];
			templink = params[1];
			HttpGet httpRequest = null;
			try {
				httpRequest = new HttpGet(new URL(params[0]).toURI());
				}
			catch (URISyntaxException e) {
                e.printStackTrace();
            	}
        	HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			// The whole body is buffered in memory, so it can still be read after the connection
			// manager is shut down on the next line.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			httpclient.getConnectionManager().shutdown();
			InputStream instream = bufHttpEntity.getContent();
			panelImage = Drawable.createFromStream(instream,"");
			instream.close();
			}
		catch (IOException e) 
       		{ Log.d("E", "E:"+e.getMessage()); }
		catch (Exception e) {
			if (e != null) Log.d("Panels", "E:"+e.getMessage());
			}
		return null;
		}
		Drawable panelImage;
		@Override
		protected void onPostExecute(Void result) {
		try {
		if(xmlPanelHandler!=null && panelImage!=null) {
			xmlPanelHandler.images.add(panelImage);
			xmlPanelHandler.links.add(templink);
			}
		}
		catch(Exception e) {
			}
	}
	}
/**
 * Downloads and parses the XML named by link_panels with a fresh XmlPanelHandler that fills the
 * images and links lists.
 */
private class XmlPanelsTask extends AsyncTask<Void, Void, Void> { 
	protected Void doInBackground(Void... unused) {
		try { 
			/** Handling XML **/ 
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// External entities are disabled, so the remote document cannot pull in further
			// resources.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlPanelHandler = new XmlPanelHandler(Main.this);
			xr.setContentHandler(xmlPanelHandler);
			// The stream is closed on every path, parsed or not.
			try (InputStream in = new URL(getString(R.string.link_panels)).openStream()) {
				xr.parse(new InputSource(in));
			}
		}
		catch(Exception e) { 
			Log.d("E", "XmlPanelHandler"+e.getMessage());
		}
		finally {
			// release the handler's reference to this activity
			if(xmlPanelHandler.main!=null)
				xmlPanelHandler.main = null; 
		}
	return null; 
	} 
	/**
	 * Rotation begins only after parsing ends, whether it succeeded or failed.
	 */
	@Override
	protected void onPostExecute(Void result) { 
		mHandler.postDelayed(mRotatePanels, 10000);
	} 
} 
}
