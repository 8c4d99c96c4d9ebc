/*
 * A compound view that loads a podcast feed into a list and drives podcast playback through
 * MediaService. updatePodcasts starts a GenericTask that parses the feed; its callbacks toggle the
 * progress bar and, on completion, fill the list and restore the last played item. Taps on the
 * list, Prev, Next and the play toggle put the chosen stream in static MediaService fields, start
 * service tasks, and post updateTime, a once-a-second loop that copies the player's position into
 * the time labels and seek bar. setMediaService must be called before playback or feed completion,
 * and a seek bar drag holds that loop until seekDone.
 */
package com.talvetix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvetix.Air1.MediaService;
import com.talvetix.Air1.R;
import com.talvetix.generic.GenericAdapter;
import com.talvetix.generic.GenericContentMap;
import com.talvetix.generic.GenericItem;
import com.talvetix.generic.GenericTask;
import com.talvetix.generic.GenericXmlHandler;

import java.lang.ref.WeakReference;

public class PodcastView extends RelativeLayout
		implements
			SeekBar.OnSeekBarChangeListener,
			PodcastServiceListener,
			GenericTask.Updater,
			GenericAdapter.Listener {

	/**
	 * Null until setMediaService is called; onAdapterClick, onTaskCompletion and the resume branch
	 * of the play toggle use it without a null check.
	 */
	MediaService mMediaService;

	ProgressBar mProgBar;
	TextView mTitle, mCurrTime, mMaxTime;

	ImageView mTogglePlayStop, mPrevItem, mNextItem;

	SeekBar mSeekBar;
	ListView mPodList;

	/**
	 * Index of the current list item; static, so every PodcastView shares it, but each constructor
	 * resets it to 0.
	 */
	static int _position;

	GenericXmlHandler mGenericXmlHandler;
	GenericAdapter tempAdapter;

	/**
	 * Title of the track last chosen for playback, static like _position; onTaskCompletion matches
	 * it against the new feed, and updateTime shows no times while it is BLANK.
	 */
	static String pod_curr_title = PodcastView.BLANK;

	/**
	 * True while the user drags the seek bar and, after a seek, until seekDone; while set,
	 * updateTime neither updates nor reschedules itself.
	 */
	boolean isTrackingTouch;

	/**
	 * Feed URL from the latest updatePodcasts call, kept static so a new instance starts with it
	 * as the title until a titleText attribute replaces it.
	 */
	public static String podcast_last_url = PodcastView.BLANK;

	public PodcastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_podcast, this);

		_position = 0;
		isTrackingTouch = false;

		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.PodcastView);

		mTitle = (TextView) findViewById(R.id.pod_Title);
		if (mTitle != null && podcast_last_url != null)
				mTitle.setText(podcast_last_url);
		mCurrTime = (TextView) findViewById(R.id.pod_CurrTime);
		mMaxTime = (TextView) findViewById(R.id.pod_MaxTime);

		mTogglePlayStop = (ImageView) findViewById(R.id.pod_PlayToggle);
		mTogglePlayStop.setOnClickListener(onClickListener);
		mPrevItem = (ImageView) findViewById(R.id.pod_Prev);
		mPrevItem.setOnClickListener(onClickListener);
		mNextItem = (ImageView) findViewById(R.id.pod_Next);
		mNextItem.setOnClickListener(onClickListener);
		mSeekBar = (SeekBar) findViewById(R.id.pod_seekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mPodList = (ListView) findViewById(R.id.pod_list);
		mProgBar = (ProgressBar) findViewById(R.id.pod_ProgBar);

		// set attrs
		String _text = null;

		if ((_text = attributes.getString(R.styleable.PodcastView_titleText)) != null)
			setTitle(_text);
		if ((_text = attributes
				.getString(R.styleable.PodcastView_maxTimeText)) != null)
			setMaxTime(_text);
		if ((_text = attributes
				.getString(R.styleable.PodcastView_currTimeText)) != null)
			setCurrTime(_text);

		int color = attributes.getColor(R.styleable.PodcastView_colorAllText,
				Color.BLACK);

		mTitle.setTextColor(color);
		mMaxTime.setTextColor(color);
		mCurrTime.setTextColor(color);

		int currSize = attributes.getDimensionPixelOffset(
				R.styleable.PodcastView_titleSize, 0);
		// A missing or zero size keeps the layout's size. The value is already in pixels.
		if (currSize > 0)
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, currSize);

		attributes.recycle();
	}

	public void setPrevImage(int _resId) {
		mPrevItem.setImageResource(_resId);
	}

	public void setTogglePlayStopImage(int _resId) {
		mTogglePlayStop.setImageResource(_resId);
	}

	public void setNextImage(int _resId) {
		mNextItem.setImageResource(_resId);
	}

	public void setTitle(String _title) {
		mTitle.setText(_title);
	}

	public void setCurrTime(String _title) {
		mCurrTime.setText(_title);
	}

	public void setMaxTime(String _title) {
		mMaxTime.setText(_title);
	}

	public void setMediaService(MediaService mediaService) {
		mMediaService = mediaService;
		// The service gets a WeakReference, so its hold on the listener does not by itself keep
		// this view reachable.
		mMediaService.setPodcastServiceListener(new WeakReference<PodcastServiceListener>(
				this));
	}

	public void onAdapterClick(GenericItem item, Integer position) {
		try {
			_position = position;

			// Items without an enclosure are ignored, so tapping one changes only _position.
			if (item.get(TAG_ENCLOSURE) != null) {
				// The stream is handed over through a static field because PodMPTask is executed
				// without arguments.
				MediaService.curr_MP_Stream = item.get(TAG_ENCLOSURE);

				mMediaService.isCancelled = true;
				pod_curr_title = item.get(TAG_TITLE);
				mTitle.setText(pod_curr_title);
				mMediaService.new PodMPTask().execute();
				adjustNav();
				post(updateTime);
			}
		} catch (Exception ex) {
			if (ex != null)
				Log.e(TAG, "" + ex.getMessage());
		}
	}

	public void updatePodcasts(String _url) {
		podcast_last_url = _url;
		// Each call replaces the handler; the task keeps its own reference and passes it back to
		// the callbacks.
		mGenericXmlHandler = new GenericXmlHandler(_url, TAG_ROOT);
		mGenericXmlHandler.addTag(TAG_TITLE);
		mGenericXmlHandler.addTag(TAG_ENCLOSURE, ATTR_URL);
		mGenericXmlHandler.addTag(TAG_DESCRIPTION);
		mGenericXmlHandler.addDateTag(TAG_PUBDATE);

		final GenericTask asyncTask = new GenericTask(this, mGenericXmlHandler);
		asyncTask.execute();
	}

	public void onTaskCompletion(GenericXmlHandler genericXmlHandler) {
		try {
			mProgBar.setVisibility(View.INVISIBLE);
			// Reads the parameter, the handler that this task filled, not one that a later
			// updatePodcasts call is still filling.
			for (GenericItem temp : genericXmlHandler.items) {
				Log.i(TAG, temp.toString());
			}
			// Needs setMediaService first, since the adapter takes the service's application
			// context; without it the exception goes to the catch below and no adapter is set.
			tempAdapter = new GenericAdapter(
					mMediaService.getApplicationContext(), R.layout.pod_view,
					genericXmlHandler.items, new podContentMap());

			tempAdapter.setListener(this);
			mPodList.setAdapter(tempAdapter);
			mPodList.invalidate();

			// iterate over result set and set index of last played track
			for (GenericItem temp : genericXmlHandler.items) {
				// If several items share the title, the last one sets _position; an item with no
				// title throws here, after the adapter is already in place.
				if (temp.get(TAG_TITLE).equals(pod_curr_title)) {
					_position = tempAdapter.getPosition(temp);
					mTogglePlayStop.setSelected(true);
					
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "ERR" + e.getMessage());
		}
	}

	public void onTaskFailed(GenericXmlHandler genericXmlHandler) {
		mProgBar.setVisibility(View.INVISIBLE);
		Log.e(TAG, "Uh");
	}

	public void onTaskStart(GenericXmlHandler genericXmlHandler) {
		mProgBar.setVisibility(View.VISIBLE);
	}

	final OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// get the View that's been pressed
			switch (v.getId()) {

				case R.id.pod_Prev :
					// At the first item Prev keeps index 0 and replays it; from 3 it goes to 2.
					_position = (_position == 0) ? 0 : _position - 1;
					mPodList.setSelection(_position);
					adjustNav();
					tryPlaying();
					break;
				case R.id.pod_Next :
					// At the last item the index stays put: with 5 items, 4 stays 4, while 2
					// becomes 3.
					_position = (_position == mPodList.getCount() - 1)
							? _position
							: _position + 1;
					mPodList.setSelection(_position);
					adjustNav();
					tryPlaying();
					break;

				case R.id.pod_PlayToggle :

					// The selected state stands for playing: selected pauses, unselected resumes
					// the item at _position.
					if (v.isSelected()) {

						v.setSelected(false);
						if (mMediaService != null)
							mMediaService.new PodPauseMPTask().execute();

					} else if (tempAdapter != null
							&& _position < tempAdapter.getCount()) {

						v.setSelected(true);
						// Only with the feed loaded and not empty; tempAdapter is null until
						// onTaskCompletion.
						MediaService.curr_MP_Stream = tempAdapter.getItem(
								_position).get(TAG_ENCLOSURE);

						pod_curr_title = tempAdapter.getItem(_position).get(
								TAG_TITLE);

						mMediaService.new PodResumeMPTask().execute();
						post(updateTime);

					}
					break;
			}
		}
	};

	void adjustNav() {
		// With one item, index 0 is both first and last; this first branch wins, so Next stays
		// enabled.
		if (_position == 0) {
			mPrevItem.setEnabled(false);
			mPrevItem.setFocusable(false);
			mNextItem.setEnabled(true);
			mNextItem.setFocusable(true);
		} else if (_position == mPodList.getCount() - 1) {
			mPrevItem.setEnabled(true);
			mNextItem.setEnabled(false);
			mPrevItem.setFocusable(true);
			mNextItem.setFocusable(false);
		} else {
			mPrevItem.setEnabled(true);
			mPrevItem.setFocusable(true);
			mNextItem.setEnabled(true);
			mNextItem.setFocusable(true);
		}
	}

	/**
	 * Any exception, such as a null tempAdapter before the feed loads, ends in the empty catch and
	 * nothing starts.
	 */
	void tryPlaying() {
		try {
			if (mMediaService != null) {
				mMediaService.isCancelled = true;
				MediaService.curr_MP_Stream = tempAdapter.getItem(_position)
						.get(TAG_ENCLOSURE);
				mMediaService.new PodMPTask().execute();
				pod_curr_title = tempAdapter.getItem(_position).get(
						TAG_TITLE);
				post(updateTime);
			}
		} catch (Exception ex) {}

	}

	public void showBuffering() {
		mTogglePlayStop.setSelected(true);
		mProgBar.setVisibility(View.VISIBLE);
		mTitle.setText("Buffering...");
	}

	/**
	 * Each show* method that ends playback also removes updateTime, stopping the refresh loop.
	 */
	public void showError() {
		removeCallbacks(updateTime);
		mTitle.setText("Error try again in 10 seconds");
		mTogglePlayStop.setSelected(false);
		mMaxTime.setText(BLANK);
		mCurrTime.setText(BLANK);
		mProgBar.setVisibility(View.INVISIBLE);
	}

	public void showNoConnection() {
		removeCallbacks(updateTime);
		mTitle.setText("No Connection");
		mTogglePlayStop.setSelected(false);
		mMaxTime.setText(BLANK);
		mCurrTime.setText(BLANK);
		mProgBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reposting is harmless when the loop already runs, because each run first removes pending
	 * copies.
	 */
	public void showPlaying() {
		post(updateTime);
		mTitle.setText(pod_curr_title);
		mTogglePlayStop.setSelected(true);
		mProgBar.setVisibility(View.INVISIBLE);
	}

	public void showStopped() {
		removeCallbacks(updateTime);
		mTogglePlayStop.setSelected(false);
		mProgBar.setVisibility(View.INVISIBLE);
	}

	final Runnable updateTime = new Runnable() {
		int curr, max;

		public void run() {

			// Clearing pending copies first keeps a single loop alive even though updateTime is
			// posted from several places.
			removeCallbacks(this);
			// While dragging, the run returns without reposting, so the loop stops until seekDone
			// posts it again.
			if (!isTrackingTouch) {
				// Times show only for a playing podcast stream with a title set; otherwise the
				// labels and bar are cleared.
				if (MediaService.mPlayer != null
						&& MediaService.mPlayer.isPlaying()
						&& !pod_curr_title.equals(BLANK)
						&& MediaService.streamType == MediaService.TYPE_POD) {
					curr = MediaService.mPlayer.getCurrentPosition();
					max = MediaService.mPlayer.getDuration();
					mCurrTime.setText(formatTime(curr));
					mMaxTime.setText(formatTime(max));
					// Progress is a percentage: curr 30000 of max 120000 gives 25. A zero duration
					// skips the update instead of dividing by zero.
					if (max != 0)
						mSeekBar.setProgress((int) (((float) curr / max) * 100));
				} else {
					mCurrTime.setText(BLANK);
					mMaxTime.setText(BLANK);
					mSeekBar.setProgress(0);
				}
				postDelayed(this, 1000);
			}
		}
	};

	// helper method for formatting time
	static String formatTime(long millis) {

		// Example: 3725000 ms is 3725 s, 62 min, 1 h; after the remainders, 5 s and 2 min give
		// "1:02:05". Hours are not padded and wrap at 24.
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		seconds = seconds % 60;
		minutes = minutes % 60;
		hours = hours % 24;

		String secondsD = String.valueOf(seconds);
		String minutesD = String.valueOf(minutes);
		String hoursD = String.valueOf(hours);

		if (seconds < 10)
			secondsD = "0" + seconds;
		if (minutes < 10)
			minutesD = "0" + minutes;

		return hoursD + ":" + minutesD + ":" + secondsD;
	}
	// --------------------------------------------------------------
	// listener methods for seek it moving and seeking finished.
	// --------------------------------------------------------------
	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		// set the playback time for the song
		if (fromuser && MediaService.mPlayer != null
				&& MediaService.mPlayer.isPlaying()) {
			// Previews the drag target without seeking: duration 200000 ms at progress 50 of max
			// 100 gives 100000 ms, shown as "0:01:40".
			mCurrTime.setText(formatTime((long) (MediaService.mPlayer
					.getDuration()
					* mSeekBar.getProgress() / (float) mSeekBar.getMax())));
		}
	}

	public void onStartTrackingTouch(SeekBar seekbar) {
		isTrackingTouch = true;
	}

	public void onStopTrackingTouch(SeekBar bar) {
		// set the seek on the music service
		if (mMediaService != null
				&& MediaService.mPlayer != null
				&& MediaService.mPlayer.isPlaying()
				&& MediaService.streamType == MediaService.TYPE_POD) {
			// The loop stops and isTrackingTouch stays true so nothing overwrites the labels until
			// seekDone; seekTo gets the fraction, so 50 of 100 is 0.5.
			removeCallbacks(updateTime);
			mCurrTime.setText(formatTime(MediaService.mPlayer
					.getCurrentPosition()));
			mMaxTime.setText(formatTime(MediaService.mPlayer.getDuration()));
			mMediaService.seekTo((float) mSeekBar.getProgress()
					/ (float) mSeekBar.getMax());
		} else {
			// No seek is made, so the flag is cleared at once; updateTime is not reposted here and
			// resumes only when another call posts it.
			isTrackingTouch = false;
		}
	}

	public void seekDone() {
		// called to indicate the seek is completed so the display and seekbar can be updated.
		postDelayed(updateTime, 1000);
		isTrackingTouch = false;
	}

	class podContentMap extends GenericContentMap {
		/**
		 * Binds each item's title and description to the title and desc TextViews of the pod_view
		 * row layout.
		 */
		protected void mapFieldsToLayout() {
			mapFieldToView(TAG_TITLE, TYPE_TEXTVIEW, R.id.title);
			mapFieldToView(TAG_DESCRIPTION, TYPE_TEXTVIEW, R.id.desc);
		}
	}

	static final String TAG = "PODCAST_VIEW";
	public static final String BLANK = "";

	static final String TAG_ROOT = "item";
	static final String TAG_TITLE = "title";
	static final String TAG_ENCLOSURE = "enclosure";
	static final String TAG_DESCRIPTION = "description";
	static final String TAG_PUBDATE = "pubDate";
	/**
	 * Passed with the enclosure tag; the value read for TAG_ENCLOSURE is used as the stream to
	 * play.
	 */
	static final String ATTR_URL = "url";

	/**
	 * Empty: metadata from the service is not shown by this view.
	 */
	public void metadataReceived(String metadata) {
	}

	
}
