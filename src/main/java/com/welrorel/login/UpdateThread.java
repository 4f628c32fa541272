/*
 * Checks a web server for a newer app build and, if the listener agrees, downloads the package to
 * external storage. run() fetches a JSON array and passes the first entry's versionName and
 * versionCode to UpdateListener.onVersionFound. A true result triggers downloadFile, which reports
 * onDownloadStarted and then either onDownloadFinished or onDownloadFailed. Every callback runs on
 * this worker thread, not on the thread that started it.
 */
package com.welrorel.login;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welrorel.util.WebTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateThread extends Thread {
	
	private final static String TAG = "UpdateThread";
	private final static boolean DEBUG = true;
	private Context mContext;
	private UpdateListener mUpdateListener;
	
	/**
	 * The callbacks come in the order the thread reaches them, and the return value of
	 * onVersionFound decides whether a download happens.
	 */
	public interface UpdateListener{
		
		public boolean onVersionFound(String versionName, int versionCode);
		public void onDownloadStarted();
		public void onDownloadFinished();
		public void onDownloadFailed();
	}
	
	public UpdateThread(Context context, UpdateListener l){
		mContext = context;
		mUpdateListener = l;
	}

	@Override
	public void run() {
		
		getLatestAppVersionFromWebServer();		
	}
	
	private boolean getLatestAppVersionFromWebServer(){
		
		boolean success = false;
		
		try {
			String verjson = WebTool.getContent("http://updates.example/apk/androidversion.json");
			JSONArray json = new JSONArray(verjson);
		    // An empty array skips the version check and still counts as success.
		    if (json.length() > 0) {  
		    	JSONObject jobj = json.getJSONObject(0);
		    	try{
		    		// versionCode is read as a string and then parsed, so a missing key or text
		    		// such as "12a" lands in the catch below: it is logged, false is returned and
		    		// nothing is downloaded.
		    		int latestVersionCode = Integer.parseInt(jobj.getString("versionCode"));
			    	String latestVersionName = jobj.getString("versionName");
			    	boolean isUpdateNeeded = mUpdateListener.onVersionFound(latestVersionName, latestVersionCode);
			    	if(isUpdateNeeded)
			    		downloadFile("http://updates.example/apk/app.apk");
		    	}catch(Exception e){
		    		Log.e(TAG, e.toString());
		    		return false;
		    	}
		    }
		    success = true;
	    } catch (Exception e) {
	    	Log.e(TAG, e.toString());
	    }
		
		return success;
	}
	
	private void downloadFile(String url) {  
		
		if(DEBUG) Log.d(TAG,"downloadFile");
		
		mUpdateListener.onDownloadStarted();
		
		HttpClient client = new DefaultHttpClient();	
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			entity.getContentLength();
			InputStream is = entity.getContent();
			FileOutputStream fos = null;
			int current = 0;
			if(is != null){
				// The file name is fixed, so each download overwrites the previous file, because
				// FileOutputStream truncates when not appending.
				File file = new File(Environment.getExternalStorageDirectory(), "updatepptmobile.apk");
			    fos = new FileOutputStream(file);
			    byte[] buffer = new byte[1024];
			    int ch = 0;
			    current = 0;
			    // read returns at most 1024 bytes per call and -1 at end of stream, and only the
			    // ch bytes actually read are written.
			    while ((ch = is.read(buffer)) != -1) {
			    	fos.write(buffer, 0, ch);
			    	current += ch;
			    }
			}
			if(fos != null){
			    fos.flush();
			    fos.close();
			    fos = null;
			}
			
			handleDownloadFinished();
			
		} catch (ClientProtocolException e) {
			handleDownloadFailed();
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			handleDownloadFailed();
			Log.e(TAG, e.toString());
		} finally {
			// This runs on success and on both failure paths, and releases the HTTP connection.
			client.getConnectionManager().shutdown();
		}
	}
	
	private void handleDownloadFinished(){
		mUpdateListener.onDownloadFinished();
	}
	
	private void handleDownloadFailed(){
		mUpdateListener.onDownloadFailed();
	}
}
