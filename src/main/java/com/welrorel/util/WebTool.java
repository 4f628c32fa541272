package com.welrorel.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebTool {

	/**
	 * Gets the body of a URL as text.
	 */
	public static String getContent(String url) throws Exception {
		// Each call builds its own client, and the finally block shuts its connections down even
		// when execute or reading the body throws.
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
