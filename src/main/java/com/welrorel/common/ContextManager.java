/*
 * Keeps one static Context slot per activity, each with a plain getter and setter; the button
 * activity fills its slot in onCreate and sets it back to null in onDestroy. Slots are shared
 * across the whole process, and a getter returns null until its slot is set or after it is
 * cleared.
 */
package com.welrorel.common;

import android.content.Context;

/**
 * Holds the contexts of the app's activities.
 */
public class ContextManager {
	
	/**
	 * Each setter overwrites its slot, so a second instance of the same activity replaces the
	 * first.
	 */
	private static Context notepadActivityContext;
	private static Context buttonActivityContext;
	private static Context touchActivityContext;
	private static Context settingsActivityContext;
	
	public static Context getNotepadActivityContext() {
		return notepadActivityContext;
	}

	public static void setNotepadActivityContext(Context notepadActivityContext) {
		ContextManager.notepadActivityContext = notepadActivityContext;
	}
	
	public static Context getButtonActivityContext() {
		return buttonActivityContext;
	}

	public static void setButtonActivityContext(Context buttonActivityContext) {
		ContextManager.buttonActivityContext = buttonActivityContext;
	}
	
	public static Context getTouchActivityContext() {
		return touchActivityContext;
	}

	public static void setTouchActivityContext(Context touchActivityContext) {
		ContextManager.touchActivityContext = touchActivityContext;
	}
	
	public static Context getSettingsActivityContext() {
		return settingsActivityContext;
	}

	public static void setSettingsActivityContext(Context settingsActivityContext) {
		ContextManager.settingsActivityContext = settingsActivityContext;
	}
}
