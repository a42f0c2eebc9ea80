/* Stand-in for the Testin SDK (outside code): posts a crash report to the crash server. */
package com.testin.agent.common;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUploader {

	public HttpResponse upload(String url, String message, String action) throws IOException {
		HttpPost post = new HttpPost(url + "?action=" + action);
		post.setEntity(new StringEntity(message, "UTF-8"));
		post.setHeader("Content-Type", "application/json");
		return new DefaultHttpClient().execute(post);
	}
}
