/*
 * Activity for choosing a wake time and switching a single alarm on or off. Settings are stored as
 * strings in Database: alarmTime as four digits HHMM, and alarmOnOff as "0" or "1".
 * fetchAlarmSettings seeds 0630 and off when reading fails. Moving the picker disarms the alarm,
 * so the button must be pressed again to arm the new time, which is scheduled from cal through
 * SetNotifications.
 */
package com.talvetix.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.talvetix.Air1.R;

import java.util.Calendar;

public class AlarmClock extends Activity
implements View.OnClickListener,
TimePicker.OnTimeChangedListener
{

	static final String STREAM = "STREAM";
	public static final String ALARM_SET = "ALARM_SET";
	SetNotifications setNotifications;
	TimePicker tpkAlarm;
	String strHour;
	String strMinute;
	String strTime;
	Database db;
	Button butAlarmSet;
	String strAlarmOnOff;
	Calendar cal;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmclock);

		setNotifications = new SetNotifications(getApplicationContext());

		tpkAlarm = (TimePicker)findViewById(R.id.tpkAlarm);

		db = new Database(this);
		db.open();

		fetchAlarmSettings();
		
		// Splits HHMM: "0630" gives hour "06" and minute "30", which parse to 6 and 30 for the
		// picker.
		strHour = strTime.substring(0, 2);
		strMinute = strTime.substring(2);
		
		strTime = strHour.concat(strMinute);
		
		tpkAlarm.setCurrentHour(Integer.parseInt(strHour));
		tpkAlarm.setCurrentMinute(Integer.parseInt(strMinute));
		tpkAlarm.setOnTimeChangedListener(this);
		
		butAlarmSet = (Button)findViewById(R.id.butAlarmSet);
		butAlarmSet.setOnClickListener(this);
		
		if (strAlarmOnOff.equals("0")){
			butAlarmSet.setText("Turn Alarm On");
		}
		else{
			butAlarmSet.setText("Turn Alarm Off");
		}
		cal = Calendar.getInstance();
		// cal starts as today at the picker's time with zero seconds; only arming moves it forward
		// a day.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), tpkAlarm.getCurrentHour(), tpkAlarm.getCurrentMinute(), 0);
	};

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Zero-padding keeps strTime four digits, so 7:05 becomes "0705", which matches the split
		// in onCreate.
		strHour = String.format("%02d", hourOfDay);
		strMinute = String.format("%02d", minute);

		strTime = strHour.concat(strMinute);
		
		Calendar tmpCal = Calendar.getInstance();
		cal.set(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
		
		setNotifications.turnAlarmOff();
		butAlarmSet.setText("Turn Alarm On");
		db.updateSetting("alarmOnOff", "0");
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.butAlarmSet:
			// Re-reads the stored flag so the button toggles from what the database holds, not
			// from its label.
			fetchAlarmSettings();
			if (strAlarmOnOff.equals("0")){
				butAlarmSet.setText("Turn Alarm Off");
				db.updateSetting("alarmTime", strHour.concat(strMinute));
				db.updateSetting("alarmOnOff", "1");
				// Calendar.compareTo gives -1 when cal is before now: choosing 06:30 at 08:00
				// schedules 06:30 tomorrow, while a later time today is kept.
				switch (cal.compareTo(Calendar.getInstance())){
				case -1:
				cal.add(Calendar.DAY_OF_MONTH, 1);
					break;
				}
				setNotifications.setAlarm(cal);
			}
			else{
				butAlarmSet.setText("Turn Alarm On");
				db.updateSetting("alarmOnOff", "0");
				setNotifications.turnAlarmOff();
			}
			break;
		
		}
		
	}

	public void fetchAlarmSettings(){
		try{
		strTime = db.fetchSetting("alarmTime");
		strAlarmOnOff = db.fetchSetting("alarmOnOff");
		}
		catch (Exception e){
			db.createSetting("alarmTime", "0630");
			db.createSetting("alarmOnOff", "0");
			strTime = "0630";
			strAlarmOnOff = "0";
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown = true;
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back closes this screen and reports the key as handled.
			this.finish();
			break;
		default:
			isDown =  super.onKeyDown(keyCode, event);
			break;
		}
		return isDown;
	}

}
