/*
 * Builds the tabbed main screen, opening the tab that matches the preferred presentation mode, and
 * starts a sender thread and a service thread for the PC link. The same thread start runs again
 * whenever an ACTION_TAB broadcast arrives. The receiver for that broadcast is registered in
 * onCreate and unregistered in onDestroy. When the sender's socket closes, its listener marks the
 * connection as down in Preferences. The service thread reports to a listener owned by the notepad
 * activity.
 */
package com.welrorel;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.welrorel.buttonpad.ButtonpadActivity;
import com.welrorel.common.ContextManager;
import com.welrorel.common.ServiceOption;
import com.welrorel.notepad.NotepadActivity;
import com.welrorel.setting.Preferences;
import com.welrorel.setting.SettingActivity;
import com.welrorel.transport.TransportSenderThread;
import com.welrorel.transport.TransportServiceThread;

/**
 * The main screen: tabs for the notepad, the buttonpad and the settings, and the transport threads.
 */
public class MainActivity extends TabActivity {
	private static final String TAG = "MainActivity";

	// Broadcast by SettingActivity when it has repaired the connection.
	public static final String ACTION_TAB = "com.nortels.welrorel.intent.action.tab";

	private BroadcastReceiver mTabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive: " + intent);
			// Each broadcast creates and starts a new pair of threads.
			startTransportThreads();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "notepad", R.string.notepad, NotepadActivity.class);
		addTab(tabHost, "buttonpad", R.string.buttonpad, ButtonpadActivity.class);
		addTab(tabHost, "settings", R.string.settings, SettingActivity.class);
		// Tab indexes follow the addTab order above: 1 is the buttonpad and 0 the notepad, so
		// reordering those calls changes which tab opens.
		if (Preferences.getPresentationModePrefered() == ServiceOption.PRESENTATION_MODE_BUTTONPAD) {
			tabHost.setCurrentTab(1);
		} else {
			tabHost.setCurrentTab(0);
		}

		startTransportThreads();
		registerReceiver(mTabReceiver, new IntentFilter(ACTION_TAB));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate; without it the receiver would stay
		// registered on a destroyed activity.
		unregisterReceiver(mTabReceiver);
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(label))
				.setContent(new Intent(this, activity)));
	}

	private void startTransportThreads() {
		TransportSenderThread senderThread = new TransportSenderThread(new TransportSenderThread.TransportSenderListener() {
			@Override
			public void onSocketClosed() {
				Preferences.setConnectionStatus(false);
			}
		});
		senderThread.setName("TransportSenderThread");
		senderThread.start();

		// The cast needs ContextManager to hold the notepad activity's context by this point; the
		// listener is an inner-class instance bound to that activity.
		NotepadActivity notepad = (NotepadActivity) ContextManager.getNotepadActivityContext();
		TransportServiceThread serviceThread = new TransportServiceThread(notepad.new NotepadActivityTcpConnectionListener());
		serviceThread.setName("TransportServiceThread");
		serviceThread.start();
	}
}
