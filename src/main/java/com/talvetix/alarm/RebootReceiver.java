/*
 * Re-arms the stored alarm when a broadcast arrives. If alarmOnOff is "1", it turns the HHMM
 * alarmTime into today's time, moves that to tomorrow if it has already passed, and schedules it
 * with a notification. Alarms set through AlarmManager do not survive a device reboot.
 */
package com.talvetix.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class RebootReceiver extends BroadcastReceiver {
	Database db;
	String strHour;
	String strMinute;
	String strTime;
	String strAlarmOnOff;
	SetNotifications setNotifications;
	Calendar cal;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		setNotifications = new SetNotifications(context.getApplicationContext());
		      
		db = new Database(context);
		db.open();

		try{
			strTime = db.fetchSetting("alarmTime");
			strAlarmOnOff = db.fetchSetting("alarmOnOff");
			if (strAlarmOnOff.equals("1")){
				strHour = strTime.substring(0, 2);
				strMinute = strTime.substring(2);
				cal = Calendar.getInstance();
				// For example, "2215" sets today at 22:15:00.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), Integer.parseInt(strHour), Integer.parseInt(strMinute), 0);
				switch (cal.compareTo(Calendar.getInstance())){
				case -1:
				cal.add(Calendar.DAY_OF_MONTH, 1);
					break;
				}
				setNotifications.setAlarm(cal);
				setNotifications.setNote("Alarm is Set");
			}
		} catch (Exception e){
			Log.d("Test", e.getMessage());
		}
		db.close();


	}

}
