/*
 * Wraps AlarmManager and NotificationManager around one PendingIntent broadcast to AlarmReceiver.
 * setAlarm and snooze schedule that broadcast with RTC_WAKEUP and post a persistent notification,
 * and turnAlarmOff cancels both. Each instance builds an equal intent with request code 0, so an
 * instance created by another screen can replace or cancel an alarm set by this one.
 */
package com.talvetix.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvetix.Air1.R;

import java.util.Calendar;

public class SetNotifications {

    AlarmManager mgrAlarm;
    NotificationManager mgrNote;
    Intent iAlarmResponse;
    Context context;
    Notification note;
    PendingIntent piAlarmFired;

    public SetNotifications(Context ctx){
        context = ctx;

        mgrNote = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgrAlarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        iAlarmResponse = new Intent(context, AlarmReceiver.class);
        iAlarmResponse.putExtra(AlarmClock.ALARM_SET, true);
        // Because the PendingIntent matches across instances, a new set replaces any earlier
        // pending alarm.
        piAlarmFired = PendingIntent.getBroadcast(context, 0, iAlarmResponse, 0);
        

    }

    public void setAlarm(Calendar cal){
    	// RTC_WAKEUP wakes the device at the wall-clock time held in cal.
    	mgrAlarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), piAlarmFired);
    	setNote("Alarm is Set");
    }
    
    public void setNote(String strNoteText){
    	Intent iNote = new Intent(context, AlarmClock.class);
    	Notification note = new Notification(R.drawable.icon, strNoteText, System.currentTimeMillis());
    	
    	PendingIntent piGoToAlarm;
    	piGoToAlarm = PendingIntent.getActivity(context, 0, iNote, 0);

    	note.setLatestEventInfo(context, context.getString(R.string.appName), "Go to Alarm Settings", piGoToAlarm);
    	// FLAG_NO_CLEAR keeps the notification through clear-all. The fixed alarmclock id lets
    	// turnAlarmOff cancel it and lets later calls replace its text.
    	note.flags |= Notification.FLAG_NO_CLEAR;
    	mgrNote.notify(R.layout.alarmclock, note);
    }
    
    public void turnAlarmOff(){
    	 mgrAlarm.cancel(piAlarmFired);
    	 mgrNote.cancel(R.layout.alarmclock);
    }
    
    public void snooze(){
    	// replaces the pending alarm with one ten minutes from now
    	mgrAlarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+600000, piAlarmFired);
    	// Uses the same notification id, so "Alarm is Set" is replaced by the snooze text.
    	setNote("Snooze is Set");
   }
}
