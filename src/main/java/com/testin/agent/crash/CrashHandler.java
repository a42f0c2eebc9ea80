/*
 * Catches uncaught exceptions for the process, sends a JSON crash report to a remote endpoint or
 * stores it as a row in the local "crashtable", then passes the exception on to the handler that
 * was default when init ran. The stored preference "uploadType" picks the path: 0, also used when
 * the key is missing, sends the report, and 1 caches it. A send that gets a non-200 status, a
 * nonzero "en" code or any exception falls back to the database. The crashing thread polls the
 * volatile handled flag until the upload thread or the cache path sets it. getInstance and then
 * init must run before a crash arrives.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.testin.agent.base.AgentConstants;
import com.testin.agent.base.AgentContext;
import com.testin.agent.base.DatabaseHandler;
import com.testin.agent.common.HttpUploader;
import com.testin.agent.db.CrashRecord;
import com.testin.agent.entry.CrashInfo;
import com.testin.agent.entry.DeviceInfo;
import com.testin.agent.entry.NetworkInfo;
import com.testin.agent.utils.CommonUtils;
import com.testin.agent.utils.NetworkUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance = null;
	private Context mContext;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private HttpUploader uploader = null;
	/**
	 * Volatile so the crashing thread's polling loop sees the write made by the upload thread.
	 */
	private volatile boolean handled = false;
	private String crashTime = "";
	private static final int UPLOAD_TYPE_SEND  = 0;
	private static final int UPLOAD_TYPE_CACHE = 1;
	/**
	 * Kept in a field so the anonymous upload thread and every fallback save store the same
	 * throwable.
	 */
	private Throwable pendingThrowable ;
	
	private CrashHandler() {
       if( uploader == null ){
    	   uploader = new HttpUploader();
       }
	}

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}
        
    /** 
     * 初始化crashHandler，记录系统默认的异常处理器 
     * @param context 上下文 
     */  
	public final void init(Context context) {
		// mContext is read by uncaughtException and saveToDatabase, so it must be set before any
		// crash is delivered.
		mContext = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	final public void uncaughtException(final Thread thread, final Throwable throwable) {

		// Once a crash has been processed, any later crash ends the process at once without
		// reporting.
		if (handled) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else {
			pendingThrowable = throwable;	
			// Whole seconds since the epoch, for example 12345678 ms becomes "12345".
			crashTime = String.valueOf(System.currentTimeMillis() / 1000L);

		    //读取prefRead
			SharedPreferences prefRead = mContext.getSharedPreferences("TestinCrash",Context.MODE_PRIVATE);
			int uploadType = prefRead.getInt("uploadType", UPLOAD_TYPE_SEND);
			
			switch (uploadType) {
			//send
			case UPLOAD_TYPE_SEND:
				
				// With no network, handled is set first and the record is saved synchronously on
				// this thread, so the wait loop below exits at once.
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					handled = true;
					saveToDatabase(pendingThrowable,crashTime);
				} else {
					// The report is built here on the crashing thread, before the upload thread
					// starts, so the thread only posts a finished string.
					final String crashMsg = buildCrashReport(mContext, throwable);
					Thread uploadThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								HttpResponse response = uploader.upload(buildUrl("/cpi/crash"), crashMsg, "submit");
							    int statusCode = response.getStatusLine().getStatusCode();
							    if (statusCode == 200) {
								   String resultMsg = EntityUtils.toString(response.getEntity());
								   JSONObject resultObj = new JSONObject(resultMsg);
								   // An "en" of 0 means the server accepted the report; any other
								   // value keeps a local copy.
								   int resultCode = resultObj.getInt("en");
								   switch (resultCode) {
								   case 0:
								   	     break;
								    default:
							         	    //If upload failed, we need to store it temperally in database											
												saveToDatabase(pendingThrowable,crashTime);											
										 break;
									}
							    } else {
								    //If upload failed, we need to store it temperally in database
									saveToDatabase(pendingThrowable,crashTime);
							    }
							} catch (Exception e) {
								// Catches network failures and body or JSON parse errors alike,
								// and stores the crash instead.
								saveToDatabase(pendingThrowable,crashTime);
								Log.i("TestAgent", "Java code Crash info upload failled");
							} finally {
								// Runs on every outcome, which releases the crashing thread from
								// its wait loop.
								handled = true;
							}
						}  
					});
				
					uploadThread.start();
				}
				
				break;
			case UPLOAD_TYPE_CACHE:
				try {		
					// The cache path runs on the crashing thread; a failed insert is only logged.
					saveToDatabase(pendingThrowable,crashTime);
				} catch (Exception e) {
					    Log.i("TestAgent", "Java code Crash info cache failled");
				} finally {
					 handled = true;
				}
				break;
        default:
			break;
		    }
					
			// wait until the crash has been uploaded or cached
			while (!handled) {
				  try {
					  Thread.sleep(1);
				  } catch (InterruptedException e) {	
					  // keep waiting
				  }
		     }
			
			// Forwarding keeps the previously installed handler's behaviour after the crash is
			// recorded.
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
	
	/**
	 * Fills a record from the device and network info held by AgentContext plus the stack trace,
	 * and inserts it with status 0, type "1" and action "submit". The error limit comes from the
	 * "maxErroNum" preference, or AgentConstants.MAX_ERROR_NUM when that key is missing.
	 */
	private void saveToDatabase(Throwable throwable,String crashTime) {
       DeviceInfo deviceInfo = AgentContext.getInstance().getDeviceInfo();
	   NetworkInfo networkInfo = AgentContext.getInstance().getNetworkInfo();
	   DatabaseHandler dataBaseHandler = new DatabaseHandler(mContext);
	   CrashRecord crashRecord = new CrashRecord();
	   crashRecord.setType("1");
	   crashRecord.setCrashTime(crashTime);
	   crashRecord.setAction("submit");
	   crashRecord.setDeviceId(deviceInfo.getDeviceId());
	   crashRecord.setOsVersion(deviceInfo.getOsVersion());
	   crashRecord.setModel(deviceInfo.getModel());
	   crashRecord.setManufacturer(deviceInfo.getManufacturer());
	   crashRecord.setScreenWidth(deviceInfo.getScreenWidth());
	   crashRecord.setScreenHeight(deviceInfo.getScreenHeight());
	   crashRecord.setLanguage(deviceInfo.getLanguage());
	   crashRecord.setCountry(deviceInfo.getCountry());
	   crashRecord.setNetworkType(networkInfo.getNetworkType());
	   crashRecord.setCarrier(networkInfo.getCarrier());
	   crashRecord.setAppKey(CommonUtils.getAppId(mContext));
	   crashRecord.setStackTrace(getStackTrace(throwable));
	   crashRecord.setOsInfo(CommonUtils.getOsInfo());
	   crashRecord.setUserInfo(buildUserInfoArray().toString());
	   crashRecord.setStatus(0);
	   SharedPreferences prefRead = mContext.getSharedPreferences("TestinCrash",Context.MODE_PRIVATE);
	   crashRecord.setMaxErrorNum(prefRead.getInt("maxErroNum", AgentConstants.MAX_ERROR_NUM));
	   dataBaseHandler.insert("crashtable", crashRecord);		
	}

	/**
	 * Build crash information as a JSON string
	 * @return String
	 */
    private String buildCrashReport(Context cont, Throwable thr) {
		// The report nests device info under "dei", network info under "nwt" and the crash details
		// under "data", with protocol tag "1.1".
		JSONObject jsonObj = new JSONObject();
		CrashInfo crashInfo = new CrashInfo();
		crashInfo.setAppKey(CommonUtils.getAppId(cont));
		crashInfo.setStackTrace(getStackTrace(thr));
		crashInfo.setOsInfo(CommonUtils.getOsInfo());
		crashInfo.setUserInfo(buildUserInfoArray());
		// This timestamp is taken again here, so it can differ by a second from the crashTime
		// field used for database rows.
		crashInfo.setCrashTime(String.valueOf(System.currentTimeMillis() / 1000L));
		try {
			jsonObj.put("pro", "1.1");
			jsonObj.put("dei", AgentContext.getInstance().getDeviceInfo().toJson());
			jsonObj.put("mach", null);
			jsonObj.put("nwt", AgentContext.getInstance().getNetworkInfo().toJson());
			jsonObj.put("data", crashInfo.toJson());			
		} catch (JSONException e) {
			// On a JSONException the partly filled object is still returned.
			e.printStackTrace();
		}
        return jsonObj.toString();
	}
	
	/**
	 * Get StackTrace and convert to string
	 * @param throwable
	 * @return String
	 */
	private static String getStackTrace(Throwable throwable) {
		// printStackTrace writes the whole trace, including causes, into the string buffer.
		Writer crashWriter = new StringWriter();
		PrintWriter temp = new PrintWriter(crashWriter);
		throwable.printStackTrace(temp);
		temp.close();
		return crashWriter.toString();
	}
	
	private static String buildUrl(String resource) {
		// Appends the resource path, such as "/cpi/crash", to a fixed HTTPS base.
		return "https://crash-upload.example:443" + resource;
	}

	/**
	 * Returns a one-element array holding {"une": userName}; if building it throws, the array may
	 * still be empty.
	 */
	private static JSONArray buildUserInfoArray() {
		JSONArray userInfoArr = null;
		try {
			userInfoArr = new JSONArray();
			JSONObject userNameObj = new JSONObject();
			userNameObj.put("une", AgentContext.getInstance().userName);
			userInfoArr.put(userNameObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userInfoArr;
	}
}
