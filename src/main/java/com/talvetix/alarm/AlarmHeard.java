/*
 * Screen shown when the alarm fires. It extends AlarmClock, so onCreate first runs AlarmClock's
 * setup (database, cal from the stored time) before switching to the alarmheard layout. It plays
 * the current stream through the shared static MediaService player and falls back to the looping
 * system alarm sound when the stream fails. Each button stops and releases the player, writes
 * alarmOnOff, and returns to Main.
 */
package com.talvetix.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.talvetix.Air1.Main;
import com.talvetix.Air1.MediaService;
import com.talvetix.Air1.R;

import java.util.Calendar;

public class AlarmHeard extends AlarmClock
implements View.OnClickListener
{


	/**
	 * Hides AlarmClock's field of the same name; onCreate gives each its own instance.
	 */
	SetNotifications setNotifications;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmheard);

		setNotifications = new SetNotifications(getApplicationContext());

		String[] arrayStream0 = getResources().getStringArray(R.array.stream0);	
		
		SharedPreferences mSharedPreferences = getSharedPreferences(getString(R.string.appName), Context.MODE_PRIVATE);

		// With no current stream, the saved CURR_STREAM is used, or else the stream0 entry at
		// Main.STREAM_URL.
		if (MediaService.curr_MP_Stream.equals(""))
		{
			String alarmStream = mSharedPreferences.getString("CURR_STREAM", "");
			if (alarmStream.equals("")){
				alarmStream = mSharedPreferences.getString("CURR_STREAM", "");
				if (alarmStream.equals("")){
					alarmStream = arrayStream0[Main.STREAM_URL];
				}
			}

			MediaService.curr_MP_Stream = alarmStream;
		}

		//Alarm Specific code
		if (MediaService.mPlayer == null)
		{//it is null so try to create one.
			// prepare() runs synchronously on the stream. On any failure the alarm sound plays
			// instead.
			try {
				MediaService.mPlayer = new MediaPlayer();
				MediaService.mPlayer.setDataSource(MediaService.curr_MP_Stream);
				MediaService.mPlayer.prepare();
				MediaService.mPlayer.start();
			} catch (Exception e){ playAlarmSound(); }
		}
		else if (MediaService.mPlayer != null && !MediaService.mPlayer.isPlaying())
		{//it is not playing so release it and create a new one.
			// A player exists but is silent: it is released first, ignoring errors, so a fresh one
			// can load the stream.
			try{
				if (MediaService.mPlayer != null) MediaService.mPlayer.release();
			} catch (Exception e){}
			try {
				MediaService.mPlayer = null;
				MediaService.mPlayer = new MediaPlayer();
				MediaService.mPlayer.setDataSource(MediaService.curr_MP_Stream);
				MediaService.mPlayer.prepare();
				MediaService.mPlayer.start();
			} catch (Exception e){ playAlarmSound(); }
		}
		// Marks the shared player state as alarm playback for MediaService.
		MediaService.isAlarm = true;
		
		// The receiver's CPU lock is released only after the playback setup above, which prepare()
		// runs synchronously.
		AlarmReceiver.AlarmWakeLock.releaseCpuLock();
	};

	/**
	 * Wakes the user with the system's alarm sound, in a loop, when the stream can't be played.
	 */
	void playAlarmSound() {
		try {
			// Returns the player to idle so the ringtone can be set as its new data source.
			MediaService.mPlayer.reset();
			MediaService.mPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			MediaService.mPlayer.setLooping(true);
			MediaService.mPlayer.prepare();
			MediaService.mPlayer.start();
		} catch (Exception e){
			Log.e("AlarmHeard", "Alarm sound" + e.getMessage());
		}
	}



	@Override
	public void onClick(View v) {

		// Sound stops before any button action; errors are ignored so the choice still takes
		// effect.
		try {
			if (MediaService.mPlayer != null){
				if (MediaService.mPlayer.isPlaying()) MediaService.mPlayer.stop();
				MediaService.mPlayer.release();
				MediaService.mPlayer = null;
			}
		} catch (Exception e){}


		switch (v.getId()){
		case R.id.butAlarmOff:
			db.updateSetting("alarmOnOff", "0");
			setNotifications.turnAlarmOff();
			setResult(R.layout.alarmheard, null);  
			break;
		case R.id.butAlarmReset:
			db.updateSetting("alarmOnOff", "1");
			// Re-arms at cal, the stored time for today, moving it to tomorrow when it has already
			// passed.
			switch (cal.compareTo(Calendar.getInstance())){
			case -1:
				cal.add(Calendar.DAY_OF_MONTH, 1);
				break;
			}
			setNotifications.setAlarm(cal);  
			setResult(R.layout.alarmheard, null);  
			break;
		case R.id.butAlarmSnooze:
			// Snooze stores the flag as off, while SetNotifications.snooze schedules the broadcast
			// ten minutes ahead.
			db.updateSetting("alarmOnOff", "0");
			setNotifications.snooze();
			setResult(R.layout.alarmheard, null);
			break;
		}
		// Every button returns to Main and closes this screen.
		Intent iGoBack = new Intent(this, Main.class);
		startActivity(iGoBack);
		this.finish();
	}

}
