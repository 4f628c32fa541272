/*
 * Sets up Preferences with the application context when the process starts, then stores the app's
 * private files directory, ending in a separator, as the install path.
 */
package com.welrorel;

import android.app.Application;

import com.welrorel.setting.Preferences;

import java.io.File;

public class WelroRelApplication extends Application {

	private boolean mLoginShowed = false;

	@Override
	public void onCreate() {
		super.onCreate();

		Preferences.init(this);
		// slide images from the PC are stored here
		Preferences.setInstallDirPath(getFilesDir().getAbsolutePath() + File.separator);
	}

	public void setLoginShowed(boolean loginShowed) {
		mLoginShowed = loginShowed;
	}
}
