/*
 * Stores notification settings in the app's default SharedPreferences: a bell switch and a
 * vibrator switch, both true until set, and a quiet-time mode that isTip turns into a yes/no for
 * alerting right now. The setters commit synchronously.
 */
package com.lanvenix.myxmppdemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;

public class MsgSetting {

	public static void setBell(Context context, boolean isBell) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("msg_setting_bell", isBell);
		editor.commit();
	}

	public static void setVibrator(Context context, boolean isVibrator) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("msg_setting_vibrator", isVibrator);
		editor.commit();
	}

	public static boolean isBell(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("msg_setting_bell", true);
	}

	public static boolean isVibrator(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("msg_setting_vibrator", true);
	}



    public static void setOffTime(Context context,String timemode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("msg_setting_offtime", timemode);
        editor.commit();
    }

    /**
     * "on" always suppresses alerts; "night" suppresses them from 23:00 to 07:59 local time; any
     * other value, including the default "off" or an empty string, allows them.
     */
    public static boolean isTip(Context context) {
        boolean isTip=true;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String timeMode = sp.getString("msg_setting_offtime", "off");
        if (!TextUtils.isEmpty(timeMode)) {
            if (timeMode.equals("on")) {
                isTip=false;
            } else if (timeMode.equals("night")) {
               Calendar mCalendar=Calendar.getInstance();
                int currentHour=mCalendar.get(Calendar.HOUR_OF_DAY);
                // Hour 22 is not greater than 22, so 22:30 still alerts; 23:05 and 07:59 do not,
                // and 08:00 does.
                if (currentHour>22||currentHour<8) {
                    isTip=false;
                }
            }
        }

        return isTip;
    }
}
