/*
 * Cordova plugin that answers the "selectDate" action with a dialog holding a date-only picker.
 * Confirming returns the formatted date through callbackContext.success, and the cancel button
 * reports "cancel" through callbackContext.error.
 */
package org.apache.cordova.date;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.zenvivio.app.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class DatePicker extends CordovaPlugin {
	private static final String TAG = "DatePlugin";
	// Date picker
	private static final String ACTION_SHOW_DATE_PICKER = "selectDate";
	
	@Override
	public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
		Log.v(TAG,"execute>>" + action);
		// Dialogs must be built on the UI thread; execute returns before the user chooses, and the
		// result arrives later through callbackContext.
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run(){
				// Only this action builds a dialog.
				if(action.equals(ACTION_SHOW_DATE_PICKER)){
					final DatePickerView dpv = new DatePickerView(cordova.getActivity());
					// Style "2" hides the time picker, so getDate yields the yyyy-MM-dd form.
					dpv.setStyle("2");
					AlertDialog dialog = new AlertDialog.Builder(cordova.getActivity())
							.setTitle(R.string.date_picker_title)
							.setView(dpv)
							.setNegativeButton(cordova.getActivity().getString(R.string.date_picker_btn_confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The confirm label sits in the negative button slot, and the
									// picked date is sent as the success result.
									callbackContext.success(dpv.getDate());
								}
							})
							.setNeutralButton(cordova.getActivity().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									callbackContext.error("cancel");
								}
							})
							.create();
					dialog.show();
				}
			}
		});
		return true;
	}
}
