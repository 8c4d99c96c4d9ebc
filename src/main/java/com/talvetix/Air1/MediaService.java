/*
 * Plays live streams and podcasts from a bound Android service, driving one shared static
 * MediaPlayer through a chain of AsyncTasks. onCreate builds the player with NewMPTask. PlayMPTask
 * turns a .pls or .m3u playlist URL into the stream it names, restarts a local StreamProxy, points
 * the player at the proxy's loopback address and prepares it asynchronously, and onPrepared then
 * starts playback. The stop, pause, resume and podcast tasks report to the weakly held stream or
 * podcast listener chosen by the static streamType, and they keep the ongoing notification in
 * step. A phone-state listener stops or pauses playback and mutes music during calls, then
 * restores both when the line goes idle, while stream titles are reposted through the service's
 * Handler to the stream listener.
 */
package com.talvetix.Air1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talvetix.view.PodcastServiceListener;
import com.talvetix.view.PodcastView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Map;

public class MediaService extends Service implements
							OnCompletionListener,
							OnPreparedListener,
							OnErrorListener,
							OnSeekCompleteListener,
							IMetadataListener {
	
	/**
	 * These are the values of streamType: TYPE_STREAM sends UI callbacks to listener and TYPE_POD
	 * sends them to podListener.
	 */
	final static int TYPE_STREAM = 1;
	public final static int TYPE_POD = 2;
	public static int streamType;
	static final String BLANK = ""; 
	
	// Alarm creation
	public static boolean isAlarm = false;
	/**
	 * Only NewMPTask.onPostExecute reads these flags. isCreate makes the new player start at once
	 * unless isAlarm is also set, and both flags are cleared afterwards.
	 */
	public static boolean isCreate = false;
	/**
	 * PlayMPTask tests curr_MP_Stream with endsWith against these suffixes to decide whether to
	 * resolve a playlist before playing.
	 */
	final static String PLS = "pls";
	final static String M3U = "m3u";
	final static String TAG = MediaService.class.getName();
	/**
	 * While true, PlayMPTask skips setting the data source and preparing, and onPrepared leaves
	 * the player unstarted. PodMPTask and PodResumeMPTask clear it.
	 */
	public boolean isCancelled;
	/**
	 * This flag is set while parsePls or parseM3U runs, so PlayMPTask does not begin a second
	 * parse of the same playlist.
	 */
	boolean isProcessing;
	/**
	 * These references may be null. Each UI call tests the reference before calling get().
	 */
	WeakReference<MediaServiceListener> listener;
	WeakReference<PodcastServiceListener> podListener;
	/**
	 * NewMPTask and PlayMPTask may build a new instance, and onDestroy releases it and sets it to
	 * null.
	 */
	volatile public static MediaPlayer mPlayer;
	/**
	 * parsePls and parseM3U overwrite this with the resolved stream URL, or with an empty string
	 * on failure, and PlayMPTask appends it to the proxy address.
	 */
	public static String curr_MP_Stream = "";
	volatile AudioManager mAudioManager;
	TelephonyManager mTelephonyManager;
	NotificationManager mNotificationManager;
	ConnectivityManager mConnectivityManager;
	/**
	 * This holds the last title sent to the stream listener. While it holds one, onPrepared skips
	 * showPlaying so the shown title stays.
	 */
	String lastMetaData;
	/**
	 * There is a single ongoing notification, posted and cancelled under the id R.layout.main.
	 */
	Notification notification;
	private StreamProxy proxy;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Android constructs the service on the main thread, so runnables posted here run there and
     * may touch views or start AsyncTasks.
     */
    private final Handler mHandler = new Handler();
    
	// LOCAL BINDER CLASS
	public class LocalBinder extends Binder {
        public MediaService getService() {
            // Return this instance of MediaService so clients can call public methods
            return MediaService.this;
        }
	}

	// CREATING SERVICE
	@Override
	public void onCreate() {
		// The listener is unregistered with LISTEN_NONE in onDestroy.
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// setup notification
		notification = new Notification(R.drawable.icon, getString(R.string.notifPlayerStart)+" "+getString(R.string.appName), System.currentTimeMillis());
		// Tapping the notification opens Main.
		Intent notificationIntent = new Intent(this, Main.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    String notifMsg = getString(R.string.notifPlayerMsg);
	    notification.setLatestEventInfo(getApplicationContext(), getString(R.string.appName), notifMsg, contentIntent);
	    // With FLAG_NO_CLEAR the user cannot clear the notification, so it goes away through the
	    // cancel(R.layout.main) calls.
	    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		isProcessing = false;
		streamType = TYPE_STREAM;
		lastMetaData = BLANK;
		// PlayMPTask stops this proxy and starts a new one before each playback.
		proxy = new StreamProxy(this);
		proxy.init();
		new NewMPTask().execute();
	}
	
	// CLASS TO SET UP NEW PLAYER
	public class NewMPTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Build errors set this flag, and onPostExecute then reports stopped to the stream
		 * listener.
		 */
		boolean failed = false;
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// Any existing player is released before a new one is built, so its native
				// resources are freed.
				if (mPlayer != null) {
					mPlayer.release();
					mPlayer = null;
				}
				mPlayer = new MediaPlayer();
				mPlayer.setOnErrorListener(MediaService.this);
				mPlayer.setOnCompletionListener(MediaService.this);
				mPlayer.setOnPreparedListener(MediaService.this);
				mPlayer.setOnSeekCompleteListener(MediaService.this);
				// A partial wake lock keeps the CPU running for playback while the screen is off.
				mPlayer.setWakeMode(MediaService.this, PowerManager.PARTIAL_WAKE_LOCK);
				failed = false;
			} catch (Exception e) {
				if (e != null) {
					Log.e("NewMPTask", "mPlayer: " + e.getMessage());
				}
				failed = true;
			}
			return(null);
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// isAlarm takes priority: with it set, nothing plays here. Both flags are cleared
			// either way, so they affect only this one creation.
			if (isAlarm) {
				//nothing
			} else if (isCreate) {
				if (listener != null) {
					listener.get().showBuffering();
				}
				new PlayMPTask().execute();				
			}
			isAlarm = false;
			isCreate = false;
			if (failed) {
				if (listener != null) {
					listener.get().showStopped();
				}
			}		
		}
	}

	// CLASS TO PLAY MP AFTER CREATION
	public class PlayMPTask extends AsyncTask<Integer, Void, Void> {
		boolean failed;
		boolean hasConn;
		/**
		 * Any one available network counts as a connection. If there is none, failed is set only
		 * when the matching listener exists. streamType here still holds the previous type,
		 * because the argument is applied only in doInBackground.
		 */
		protected void onPreExecute() {
			failed = false;
			hasConn = false;
			NetworkInfo[] info = mConnectivityManager.getAllNetworkInfo();
			for (NetworkInfo tNet : info) {
				if ((!hasConn) && tNet.isAvailable()) {
					hasConn = true;
				}
			}
			if ((!hasConn) && (streamType == TYPE_STREAM) && listener != null) {
				listener.get().showNoConnection();
				MediaService.this.mNotificationManager.cancel(R.layout.main);
				failed = true;
			}
			if ((!hasConn) && (streamType == TYPE_POD) && podListener != null) {
				podListener.get().showNoConnection();
				MediaService.this.mNotificationManager.cancel(R.layout.main);
				failed = true;
			}
		}
		@Override
		protected Void doInBackground(Integer... type) {
			synchronized(this) {
				// The optional argument switches the type, as with execute(TYPE_POD). A bare
				// execute() keeps the current type.
				if (type != null && type.length > 0 && type[0] != null) {
					streamType = type[0];
				}
				if (!failed) {
					// A playlist URL is replaced by the stream it names. If parsing fails,
					// curr_MP_Stream becomes empty and the data source is just the proxy root.
					if (curr_MP_Stream.endsWith(PLS)) {
						if (!isProcessing) {
							parsePls();
						}
					} else if (curr_MP_Stream.endsWith(M3U)) {
						if (!isProcessing) {
							parseM3U();
						}
					}
					if (!isCancelled) {
						try {
							// reset() returns an existing player to idle so a new data source can
							// be set. Otherwise a player with the same callbacks is built.
							if (mPlayer != null) {
								mPlayer.reset();
							} else {
								mPlayer = new MediaPlayer();
								mPlayer.setOnErrorListener(MediaService.this);
								mPlayer.setOnCompletionListener(MediaService.this);
								mPlayer.setOnPreparedListener(MediaService.this);
								mPlayer.setOnSeekCompleteListener(MediaService.this);
								mPlayer.setWakeMode(MediaService.this, PowerManager.PARTIAL_WAKE_LOCK);
							}
							// The previous proxy is stopped and a new one started, so the player
							// reads the stream through the loopback proxy rather than directly.
							if (proxy != null) {
								proxy.stop();
								proxy = null;							
							}
							proxy = new StreamProxy(MediaService.this);
							proxy.init();
							proxy.start();
							if (!isCancelled) {
								mPlayer.setDataSource(String.format("http://127.0.0.1:%d/%s", proxy.getPort(), curr_MP_Stream));
								mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							}
							if (!isCancelled) {
								// This call returns at once. onPrepared starts playback later, and
								// onError receives preparation failures.
								mPlayer.prepareAsync();								
							}
							failed = false;
							Log.i("PlayMPTask", "Asynch player");
						} catch (Exception e) {
							// After any failure the player is reset to idle so the next attempt
							// can set a data source again.
							try {
								if (mPlayer != null) {
									mPlayer.reset();
								}
							} catch (Exception e2) {
								if (e != null) {
									Log.e("Play...Exception", "What?" +e2.getMessage());
								}
							}
							if (e != null) {
								Log.e("PlayMPTask", "Unable to play mPlayer: " + e.getMessage());
							}
							failed = true;
						}
					}			
				}
				return(null);
			}
		}
		@Override
		protected void onPostExecute(Void unused) {
			// A missing connection takes precedence over a general failure, and only the listener
			// matching the current streamType is told.
			if ((!hasConn) && (streamType == TYPE_STREAM) && listener != null) {
				listener.get().showNoConnection();
			} else if (failed && (streamType == TYPE_STREAM) && listener != null) {
				listener.get().showError();
			}
			if ((!hasConn) && (streamType == TYPE_POD) && podListener != null) {
				podListener.get().showNoConnection();
			} else if (failed && (streamType == TYPE_POD) && podListener != null) {
				podListener.get().showError();
			}
		}
	}

	// CLASS TO STOP MP AND START A PODCAST
	public class PodMPTask extends AsyncTask <Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Both listeners show stopped and the notification is removed before the current
			// player stops.
			if (podListener != null) {
				podListener.get().showStopped();
			}
			if (listener != null) {
				listener.get().showStopped();
			}
			MediaService.this.mNotificationManager.cancel(R.layout.main);
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
			} catch (Exception e) {
				if (e != null) {
					Log.e("PodMPTask", "Error " + e.getMessage());
				}
			}
			return(null);
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// Clearing isCancelled lets the following PlayMPTask prepare and lets onPrepared start
			// playback. TYPE_POD sends its callbacks to podListener.
			isCancelled = false;
			if (podListener != null) {
				podListener.get().showBuffering();
			}
			new PlayMPTask().execute(TYPE_POD);
		}
	}

	// CLASS TO PAUSE MP
	public class PodPauseMPTask extends AsyncTask <Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (podListener != null) {
				podListener.get().showStopped();
			}
			if (listener != null) {
				listener.get().showStopped();
			}
			MediaService.this.mNotificationManager.cancel(R.layout.main);
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// pause() keeps the position, so PodResumeMPTask can continue with start().
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				}
			} catch (Exception e) {
				if (e != null) {
					Log.e("PodPauseMPTask", "Error " + e.getMessage());
				}
			}
			return(null);
		}
	}
	
	// CLASS TO STOP MP
	public class StopMPTask extends AsyncTask <Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (listener != null) {
				listener.get().showStopped();
			}
			if (podListener != null) {
				podListener.get().showStopped();
			}
			MediaService.this.mNotificationManager.cancel(R.layout.main);
		}
		
		@Override
		protected Void doInBackground(Integer... type) {
			try {
				// The optional argument sets streamType, as the phone listener does with
				// TYPE_STREAM.
				if (type != null && type.length > 0 && type[0] != null) {
					streamType = type[0];
				}
				// The proxy is stopped and the metadata cleared only when the player was actually
				// playing.
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
					if (proxy != null) {
						proxy.stop();
					}
					lastMetaData = BLANK;
				}
			} catch (Exception e) {
				if (e != null) {
					Log.e("StopMPTask", "Error " + e.getMessage());
				}
			}
			return(null);
		}
	}
	
	// CLASS TO RESUME MP
	public class PodResumeMPTask extends AsyncTask <Void, Void, Void> {
		boolean failed;
		boolean hasConn;

		@Override
		protected void onPreExecute() {
			failed = false;
			hasConn = false;
			NetworkInfo[] info = mConnectivityManager.getAllNetworkInfo();
			for (NetworkInfo tNet : info) {
				if ((!hasConn) && tNet.isAvailable()) {
					hasConn = true;
				}
			}
			// This no-connection check reports to podListener whatever streamType is.
			if ((!hasConn) && podListener != null) {
				podListener.get().showNoConnection();
				MediaService.this.mNotificationManager.cancel(R.layout.main);
				failed = true;
			}
			// When the last type was a live stream, resuming starts the podcast from scratch, so
			// isCancelled is cleared and buffering shown.
			if (streamType == TYPE_STREAM) {
				isCancelled = false;
				if (podListener != null) {
					podListener.get().showBuffering();
				}
			}
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// A paused podcast continues with start(). Otherwise a full PlayMPTask for
				// TYPE_POD is posted to the main thread.
				if (streamType == TYPE_POD) {
					mPlayer.start();
				} else {
					// Started on the main thread, where its onPreExecute touches the views.
					mHandler.post(new Runnable() {
						public void run() {
							new PlayMPTask().execute(TYPE_POD);
						}
					});
				}
				failed = false;
			} catch (Exception e) {
				if (e != null) {
					Log.e("PodResumeMPTask", "Error " + e.getMessage());
				}
				failed = true;
			}
			return(null);
		}
		
		@Override
		protected void onPostExecute (Void unused) {
			// Only when there is no connection problem and no error does the podcast view show
			// playing and the notification get posted.
			if ((!hasConn) && podListener != null) {
				podListener.get().showNoConnection();
			} else if (failed && podListener != null) {
				podListener.get().showError();
			} else if(!isCancelled) {
				if (podListener != null) {
					podListener.get().showPlaying();
				}
				MediaService.this.mNotificationManager.notify(R.layout.main, notification);
			}
		}
	}

	// DESTROYING SERVICE
	@Override
	public void onDestroy() {	
		// The static player is released and set to null, so other code sees that no player is
		// left.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (proxy != null) {
			proxy.stop();
			proxy = null;
		}
		mAudioManager = null;
		// This removes the call-state registration made in onCreate.
		mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		isAlarm = false;
		mNotificationManager.cancel(R.layout.main);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	// TELEPHONE HOOK
	private final PhoneStateListener mPhoneListener = new PhoneStateListener() {
        // This is set when a call interrupted playback. Only then does the idle state restart
        // playback and raise the volume.
        boolean isNeedPlayer;
        // It holds the music volume saved just before muting for a call.
        private int currVolume;
        
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // The call ended. Playback resumes the same way it was interrupted, and the volume
                // climbs back from zero.
                if ((mPlayer != null) && (isNeedPlayer)) {
                	if (streamType == TYPE_STREAM) {
						new PlayMPTask().execute(TYPE_STREAM);
					} else if (streamType == TYPE_POD) {
						new PodResumeMPTask().execute();
					}
					new VolUpTask().execute();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                // Only a playing player is interrupted. A call during silence leaves the volume
                // and isNeedPlayer untouched.
                if ((mPlayer != null) && (mPlayer.isPlaying())) {
					if (streamType == TYPE_STREAM) {
						new StopMPTask().execute(TYPE_STREAM);
					} else if (streamType == TYPE_POD) {
						new PodPauseMPTask().execute();
					}
					currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Music is muted so that a stream or podcast restarting in the background
					// stays silent during the call.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					isNeedPlayer = true;             	
                }
                break;
            default:
                Log.e("Phone", "Unknown phone state=" + state);
            }
        }
        // This raises the volume one step every 200 ms, posting each step to the main thread, then
        // sets the saved level exactly. For example, currVolume 5 gives five raises over about one
        // second, then setStreamVolume(5).
        class VolUpTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... unused) {
				try {
					int i = 0;
					while (i < currVolume) {
						Thread.sleep(200);
						mHandler.post(new Runnable() {					
							public void run() {						
								mAudioManager.adjustStreamVolume(
										AudioManager.STREAM_MUSIC,
										AudioManager.ADJUST_RAISE,
										AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);												
							}
						});
						i++;
					}
				} catch (InterruptedException e) {
					//nothing
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void unused) {
				// Setting the exact saved level covers step sizes that miss it. Clearing
				// isNeedPlayer makes the next idle state do nothing.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				isNeedPlayer = false;
			}
		}
    };
	
	// RESET METADATA
	void resetMetaData() {
		// Clearing the title lets the next onPrepared show the playing state again.
		lastMetaData = BLANK;
	}
	
	// IF ERROR
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion. The player is reset to idle for the next PlayMPTask.
		Log.e(TAG, "onError" + what + " + " + extra);
		if ((streamType == TYPE_STREAM) && listener != null) {
			listener.get().showError();
		}
		if ((streamType == TYPE_POD) && podListener != null) {
			podListener.get().showError();
		}
		if (mp != null) {
			mp.reset();
		}
		Log.e("onError", "unknown");
		return(true);
	}

	// IF STREAM ENDS
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e(TAG, "onCompletion");
		// For a live stream, completion means the feed ended, so it is reported as no connection,
		// while a podcast just shows stopped.
		if ((streamType == TYPE_STREAM) && listener != null) {
			listener.get().showNoConnection();
		}
		if ((streamType == TYPE_POD) && podListener != null) {
			podListener.get().showStopped();
		}
		if (mp != null) {
			mp.reset();
		}
	}

	// CONTINUE AFTER PREPARED
	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			// If isCancelled was set during preparation, the prepared player stays unstarted.
			if (!isCancelled) {
				Log.e("onPrepared", "Entering onPrepared");
				mp.start();
				Log.e("onPrepared", "Started player");
				if (streamType == TYPE_STREAM && listener != null) {
					PodcastView.podcast_last_url = BLANK;
					// If a title already arrived, showPlaying is skipped so the shown metadata is
					// not replaced.
					if (lastMetaData.equals(BLANK)) {
						listener.get().showPlaying();						
					}
				}
				if (streamType == TYPE_POD && podListener != null) {
					podListener.get().showPlaying();
				}
				mNotificationManager.notify(R.layout.main, notification);
			}
		} catch (Exception e) {
			if ((streamType == TYPE_STREAM) && listener != null) {
				listener.get().showError();
			}
			if ((streamType == TYPE_POD) && podListener != null) {
				podListener.get().showError();
			}
			// A failed start removes the notification and resets the player to idle.
			mNotificationManager.cancel(R.layout.main);
			if (mp != null) {
				mp.reset();
			}
			if (e != null) {
				Log.e("onPrepared", "mPlayer: " + e.getMessage());
			}			
		}		
	}
	
	// REMOVE MEDIA SERVICE LISTENER
	public void removeMediaServiceListener() {
		// After this, stream callbacks are dropped until a new listener is set.
		listener = null;
	}

	// SETUP MEDIA SERVICE LISTENER
	public void setMediaServiceListener(WeakReference<MediaServiceListener> list) {
		// The caller supplies the WeakReference, so the service does not keep the view reachable.
		listener = list;
	}

	// SETUP PODCAST SERVICE LISTENER
	public void setPodcastServiceListener(WeakReference<PodcastServiceListener> list) {
		podListener = list;

	}
	
	// PARSE M3U URLS
	private void parseM3U() {
		isProcessing = true;
		StringBuffer buffer = new StringBuffer();
		try {
			URL urlStream = new URL(curr_MP_Stream);
			URLConnection conn = urlStream.openConnection();
			conn.connect();
			InputStream inpStream = conn.getInputStream();
			boolean skip = false;
			buffer.delete(0, buffer.length());
			int ch;
			try {
				for (ch=inpStream.read(); ch != -1; ch = inpStream.read()) {
					if ((char) ch == '#') {
						skip = true;
					}
					if (!skip) {
						buffer.append((char) ch);
					}
					if ((char) ch == '\n') {
						skip = false;
					}
				}
			} finally {
				inpStream.close();
			}
		}
		catch (Exception e) {
			Log.e("getURl_Error", "M3U"+e.getMessage());
		}
		// A read failure or an empty playlist leaves curr_MP_Stream empty.
		if ((buffer != null) && (buffer.length() > 0)) {
			curr_MP_Stream = buffer.toString().trim();
		} else {
			curr_MP_Stream = "";
		}
		isProcessing = false;
	}
	
	// PARSE PLS URLS
	private void parsePls() {
		isProcessing = true;
		String temp = "";
		try {
			URL urlStream = new URL(curr_MP_Stream);
			URLConnection conn = urlStream.openConnection();
			conn.connect();
			InputStream inpStream = conn.getInputStream();
			StringBuffer buffer = new StringBuffer();
			int ch;
			try {
				for (ch=inpStream.read(); ch != -1; ch = inpStream.read()) {
					buffer.append((char) ch);
				}
			} finally {
				inpStream.close();
			}
		    temp = buffer.toString().split("File1=")[1].split("\n")[0].trim();	
		}
		catch (Exception e) {
			Log.e("ParsePlsTask", "PLS"+e.getMessage());
		}
		if ((temp != null) && (temp.length() > 0)) {
			curr_MP_Stream = temp;
		} else {
			curr_MP_Stream = "";
		}
		isProcessing = false;
	}

	// SEEK TO 
	public void seekTo(float f) {
		Log.i("SeekTo", "" + f);
		if (mPlayer != null) {
			try {
				// f is a fraction of the duration: 0.5 on a 60000 ms track seeks to 30000 ms.
				// onSeekComplete then tells podListener.
				mPlayer.seekTo((int)(mPlayer.getDuration()*f));
			} catch (Exception e) {
				if (e != null) {
					Log.e("Mplayer", "E:"+e.getMessage());
				}
			}
		}
	}
	
	// SEEK COMPLETE
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Seek completion is reported to the podcast listener whatever streamType is.
		if (podListener != null) {
			podListener.get().seekDone();
		}
	}

	/**
	 * The work is posted to the main thread because the listener updates views.
	 */
	@Override
	public void metadataReceived(final String title, Map<String, String> metadataSet) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					String tit = "";
					// 'artist~song' becomes 'artist - song', so 'A~B' gives 'A - B'. A title
					// without '~' passes through unchanged.
					String[] items = title.split("~");
					if (items != null && (items[0] != null) && items.length>1) {
						if (items[1] != null) {
							tit = items[0] + " - " + items[1];
						} else {
							tit = items[0];
						}
					}
					else {
						tit = title;
					}
					// Titles marking breaks or targeted segments are blanked. Other titles are
					// URL-decoded as UTF-8, so 'Hello+World' becomes 'Hello World'.
					if (tit.contains("BREAK -") ||
							tit.contains("TARGETED -") ||
							tit.contains("ENDBREAK -") ||
							tit.contains("TARGETSPOT -")||
							tit.contains("NORMAL -")) {
						tit = BLANK;
					} else {
						tit = URLDecoder.decode(tit, "UTF-8");
					}
					// A blank title or a missing listener leaves lastMetaData as it is. If the
					// player is playing, the listener is just told playing again.
					if (tit.equals(BLANK) || listener == null || listener.get() == null) {
						if (mPlayer != null && mPlayer.isPlaying() && listener != null && listener.get() != null) {
							listener.get().showPlaying();
						}
					} else {
						lastMetaData = tit;
						listener.get().metadataReceived(lastMetaData);
					}
				} catch (Exception e) {
					Log.e(TAG , "metadataReceived" + e.getMessage());
					lastMetaData = BLANK;
				}
			}
		});
	}
	}
