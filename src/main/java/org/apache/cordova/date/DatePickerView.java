/*
 * LinearLayout that inflates a date picker plus a 24-hour time picker preset to the current time,
 * and turns their values into a string. setStyle("2") hides the time picker, and getDate then
 * formats only the date.
 */
package org.apache.cordova.date;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.zenvivio.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerView extends LinearLayout {
	private static final String TAG = "DatePickerView";
	private Context mContext = null;
	private Calendar mCalendar = null;
	private String mType = null;
	private android.widget.DatePicker mDatePicker;
	private TimePicker mTimePicker;
	
	public DatePickerView(Context context) {
		super(context);
		mContext = context;
		setupView();
	}
	
	private void setupView(){
		// The same Calendar supplies the initial hour and minute and is later overwritten by
		// getDate.
		mCalendar = Calendar.getInstance();
		View v = LayoutInflater.from(mContext).inflate(R.layout.view_date_picker, null);
		mDatePicker = (android.widget.DatePicker) v.findViewById(R.id.view_date_picker_mDatPicker);
		mTimePicker = (TimePicker) v.findViewById(R.id.view_date_picker_mTimePicker);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
		setGravity(Gravity.CENTER);
		addView(v);
	}
	
	/**
	 * Only "2" changes anything; null or any other value leaves both pickers visible.
	 */
	public void setStyle(String type){
		mType = type;
		if(mType == null){
			return ;
		}
		if(mType.equals("2")){
			mTimePicker.setVisibility(View.GONE);
		}
	}
	
	public String getDate(){
		int year = mDatePicker.getYear();
		// The month is zero-based, as Calendar expects, so passing it straight to Calendar.set is
		// correct, and the format prints it one higher: index 0 becomes "01".
		int month = mDatePicker.getMonth();
		int day = mDatePicker.getDayOfMonth();
		int hour = mTimePicker.getCurrentHour();
		int minute = mTimePicker.getCurrentMinute();
		// Seconds and milliseconds stay from when the calendar was created, but neither pattern
		// shows them.
		mCalendar.set(year, month, day, hour, minute);
		Log.v(TAG,"year>>" + year + ",month>>" + month + ",day>>" + day + ",hour>>" + hour + ",minute>>" + minute);
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		// A hidden time picker still holds an hour and minute; the shorter pattern just leaves
		// them out.
		if(mTimePicker.getVisibility() == View.VISIBLE){
			dateFormat.applyPattern("yyyy-MM-dd HH:mm");
		}else{
			dateFormat.applyPattern("yyyy-MM-dd");
		}
		return dateFormat.format(mCalendar.getTime());
	}
}
