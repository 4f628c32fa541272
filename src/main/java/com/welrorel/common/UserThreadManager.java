/*
 * Keeps one process-wide static reference to the discover thread, replaced by each setter call.
 */
package com.welrorel.common;

import com.welrorel.login.DiscoverThread;

/**
 * Holds the app's long-running user threads.
 */
public class UserThreadManager {

	private static DiscoverThread discoverThread;

	public static void setDiscoverThread(DiscoverThread discoverThread) {
		UserThreadManager.discoverThread = discoverThread;
	}
}
