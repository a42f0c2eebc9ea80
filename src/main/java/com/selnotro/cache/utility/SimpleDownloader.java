/*
 * Downloads a network path to a local file, using a new DefaultHttpClient for each call with
 * 30-second connect and read timeouts. downloadFile returns an error FileInfo at once when no
 * network is available; otherwise it passes the Netpath's URL, post values and extra data to
 * simpleDownload. The request is a GET when there are no post values and no file data, a
 * URL-encoded POST when there are only post values, and a multipart POST when the extra data is a
 * FilePair or a list of them. Results always come back as a FileInfo whose exception text and
 * error code mark failure, rather than as a thrown exception.
 */
package com.selnotro.cache.utility;

import android.content.Context;
import android.util.Log;

import com.selnotro.cache.AbsConfiguration;
import com.selnotro.cache.AbsDownloader;
import com.selnotro.cache.NetworkPath;
import com.selnotro.cache.network.FileInfo;
import com.selnotro.cache.network.FilePair;
import com.selnotro.cache.network.Netpath;
import com.selnotro.cache.network.upload.FilePart;
import com.selnotro.cache.network.upload.MultipartEntity;
import com.selnotro.cache.network.upload.Part;
import com.selnotro.cache.network.upload.StringPart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * <p>Простой загрузчик. Использует {@link DefaultHttpClient}.</p>
 * 
 */
public class SimpleDownloader extends AbsDownloader {
	/** Тэг для логов */
	private static final String LOG_TAG = "Cache.SimpleDownloader";
	
	/** Время, через которое соединение перестанет
	 * ждать ответа (в миллисекундах) */
	private static final int TIME_OUT = 1000 * 30;
		
	/**
	 * The context the superclass keeps here is used in downloadFile for the network-availability
	 * check.
	 */
	public SimpleDownloader(Context context, AbsConfiguration configuration) {
		super(context, configuration);
	}

	@Override
	public FileInfo downloadFile(NetworkPath path, File file) {
		if(!NetworkHelpers.isNetworkAvailable(mContext)) {
			Log.d(LOG_TAG, "Network is not available. not start download " + path);
			return new FileInfo(file, path.getUrl(), path.getPostValues(), "Network is not available");
		}
		// The cast requires every path given to this downloader to be a Netpath; it sits outside
		// simpleDownload's catch, so any other type throws to the caller.
		Netpath np = (Netpath)path;
		Log.d(LOG_TAG, "Download file from " + path);
		return simpleDownload(path.getUrl(), path.getPostValues(), np.getType(), np.getExtraData(), file);
	}

	/**
	 * Простая загрузка из сети
	 */
	private FileInfo simpleDownload(String url, List<NameValuePair> postValues, int type,  Object data, File file) {
		// Результат загрузки
		FileInfo errorMessage = new FileInfo(file, url, postValues, null);
		OutputStream output = null;
		InputStream input = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIME_OUT);
		// Starts at 400, so a failure before any response arrives, such as a connection timeout,
		// is reported with code 400.
		int responseCode = 400;
		// Set only just before the file is opened for writing, so a failure earlier never deletes
		// a file that already existed.
		File fileToDelete = null;
		try {
	
			HttpUriRequest request = null;

			FilePair pair = null;
			ArrayList<FilePair> files = null;
			// A FilePair means a single upload, an ArrayList is taken as a list of FilePairs, and
			// extra data of any other type is ignored, leaving a GET or a form POST.
			if(data != null && data instanceof FilePair) {
				pair = (FilePair)data;
			}
			if(data != null && data instanceof ArrayList) {
				files = (ArrayList<FilePair>)data;
			}
			if(postValues == null && pair == null && files == null) {
				request = new HttpGet(url);
			} 
			else {
				HttpEntity entity;

				// Example: post values [name=a] with no file data give a UTF-8 form body "name=a".
				if (pair == null && files == null) {
					// only post values
					entity = new UrlEncodedFormEntity(postValues, "UTF-8");
				}
				else {
					// multipart: files and post values
					ArrayList<Part> list = new ArrayList<Part>();
					// When both are somehow present the list wins; pair is reused as the loop
					// variable.
					if(files != null) {
						for (int i = 0; i < files.size(); i++) {
							pair = files.get(i);
							// Every file is labelled image/jpg whatever its real content.
							FilePart part = new FilePart(pair.getKey(), pair.getFile(),
									"image/jpg", "UTF-8");
							list.add(part);
						}
					} else {
						FilePart filePart = new FilePart(pair.getKey(), pair.getFile(),
								"image/jpg", "UTF-8");
						list.add(filePart);
					}
											
					// String fields are added after all file parts, so the body lists files first.
					if (postValues != null) {
						for (NameValuePair pairs : postValues) {
							StringPart strPart = new StringPart(pairs.getName(),
									pairs.getValue(), "UTF-8");
							list.add(strPart);
						}
					}
					 						
					Part[] parts = new Part[list.size()];										
					entity = new MultipartEntity(list.toArray(parts));
				}

				HttpPost post = new HttpPost(url);
				// The entity's content type carries the multipart boundary, so it is set as a
				// request header as well.
				post.addHeader(entity.getContentType());				
				post.setEntity(entity);						
				request = post;											
			}
						    	    
			
			HttpResponse response = httpClient.execute(request);
			responseCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = null;
			
			if(response != null) {
				entity = response.getEntity();
			}
			
			if(entity != null) {
				input = entity.getContent();
			}
			// An error status is a failed download: its body is not saved.
			if (responseCode < 200 || responseCode >= 300) {
				throw new IOException("HTTP status " + responseCode);
			}
			
			if(input != null) {
				fileToDelete = file;
				// FileOutputStream truncates an existing file, so the old content is gone once
				// writing starts.
				output = new FileOutputStream(file);
				byte[] bytes = new byte[1024];
				int len;
				
				// Copies in 1024-byte chunks until read returns 0 or -1.
				while ((len = input.read(bytes)) > 0) {
					output.write(bytes, 0, len);				}
			}
			
			// On success the FileInfo built at the start is returned unchanged, with no exception
			// text or error code set.
			return errorMessage;
		} catch (Exception e) {
			// Example: a 404 reply gives "java.io.IOException: HTTP status 404" with error code
			// 404, while a timeout keeps code 400.
			errorMessage.setException(e.toString());		
			errorMessage.setErrorCode(responseCode);
			Log.e(LOG_TAG, "Failed download file from URL=" + url, e);
			if(fileToDelete != null) {
				// Removes the partly written file so that a failed download leaves no truncated
				// copy.
				fileToDelete.delete();
			}
			return errorMessage;

		} finally {			
			// Either stream may still be null if the failure came before it was opened; any
			// exception from close is ignored, so cleanup always goes on to the shutdown.
			try {
				output.close();
			} catch (Exception e) {				
			}
			try {
				input.close();
			} catch (Exception e) { 
			}
			// Releases the connections of the client created for this call.
			httpClient.getConnectionManager().shutdown();
		} 
	}
}
