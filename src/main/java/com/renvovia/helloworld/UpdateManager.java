/*
 * Downloads an APK on a background thread into DataProvider's apk folder, updating a horizontal
 * progress dialog. After the download it hands the file to the system installer through
 * DataProvider's content URI. Every dialog update and the install run on the UI thread through
 * runOnUiThread; a failure dismisses the dialog and shows a toast.
 */
package com.renvovia.helloworld;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zenvivio.app.R;

import com.renvovia.helloworld.provider.DataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包(显示进度)，下载完成后打开安装程序。
 */
public class UpdateManager {
	private final Activity mActivity;
	private ProgressDialog mProgressDialog;

	public UpdateManager(Activity activity) {
		mActivity = activity;
	}

	public void checkUpdate(final String downloadUrl) {
		// A new dialog on each call; since it cannot be cancelled, it stays up until the download
		// succeeds or fails.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(mActivity.getString(R.string.update_downloading));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(downloadUrl);
			}
		}).start();
	}

	private void download(String downloadUrl) {
		// A fixed name, so each download overwrites the previous file; install builds its URI from
		// this same name.
		File apk = new File(DataProvider.getApkDir(mActivity), "update.apk");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
			// -1 when the server sends no length; progress then stays at 0.
			final int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buffer = new byte[8192];
				int total = 0;
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					total += n;
					// The long multiply keeps total*100 from overflowing int past about 21 MB. For
					// example, 500000 of 2000000 bytes gives 25.
					final int progress = length > 0 ? (int) (total * 100L / length) : 0;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.setProgress(progress);
						}
					});
				}
			} finally {
				in.close();
				out.close();
			}
			// Runs only after both streams are closed, so the installer sees the complete file.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
					install();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
					Toast.makeText(mActivity, R.string.update_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void install() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The last path segment must match the file name in download, because
		// DataProvider.openFile resolves only that segment inside the apk folder.
		intent.setDataAndType(Uri.parse("content://" + mActivity.getPackageName() + ".provider/apk/update.apk"),
				"application/vnd.android.package-archive");
		// The read grant lets the installer open the file through the provider.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
	}
}
