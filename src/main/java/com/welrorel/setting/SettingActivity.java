/*
 * Shows and edits the touch, scroll, sensor and button-visibility settings held in Preferences,
 * and offers a way to reconnect to the stored server. onCreate loads Preferences and fills the
 * controls from its cached values, and onPause and onStop write the controls back. When no
 * connection is marked, onResume swaps the status text for a repair button. That button's click
 * starts a ConnectServerThread, whose callbacks post messages to mHandler, and mHandler updates
 * the views and the connection flag. Two back presses within two seconds end the process.
 */
package com.welrorel.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorel.R;
import com.welrorel.common.ContextManager;
import com.welrorel.common.PresentationStatus;
import com.welrorel.login.ConnectServerThread;
import com.welrorel.transport.HostIpPort;
import com.welrorel.transport.RemoteCommander;

	/** configuration acitvity
	 */
	public class SettingActivity extends Activity{

	private static final String TAG = "SettingActivity";
	private static final boolean DEBUG = RunningMode.DEBUG;

	
	// some message codes used by the handler
	public static final int SOCKET_CONNECTED_MSG = 0x65;
	/**
	 * Codes posted by connectServer's listener and dispatched in mHandler.handleMessage.
	 */
	public static final int SOCKET_FAILED_MSG = 0x66;

	private TextView mTextViewConnectionStatus;
	private Button mButtonRepairConnection;

	private CheckBox mCheckBoxTapToClick;
	private SeekBar mSeekBarTapToSpeed;
	
	private Button mButtonShare;

	private SeekBar mSeekBarMouseSensitivity;
	private SeekBar mSeekBarScrollSensitivity;
	private CheckBox mCheckBoxScrollDirectionInverted;
	private CheckBox mCheckBoxSensorEnabled;
	private CheckBox mCheckBoxHideMouseButtonsEnabled;
	private Context mContext;
	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show it.
	 */
	private long mKeyTime = 0;	
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		
		// Must run before the getters below, which return the static fields that init fills.
		Preferences.init(getApplicationContext());

		setContentView(R.layout.setting_activity);
		mContext = this;
		
		mTextViewConnectionStatus = (TextView)findViewById(R.id.textview_connection_status);
		mButtonRepairConnection = (Button)findViewById(R.id.button_repair_connection);

		mCheckBoxTapToClick = (CheckBox)findViewById(R.id.tap_to_click);
		mSeekBarTapToSpeed = (SeekBar)findViewById(R.id.tap_speed);
		mSeekBarMouseSensitivity = (SeekBar)findViewById(R.id.mouse_sensitivity);
		mSeekBarScrollSensitivity = (SeekBar)findViewById(R.id.scroll_sensitivity);
		mCheckBoxScrollDirectionInverted = (CheckBox)findViewById(R.id.scroll_direction_inverted);
		mCheckBoxSensorEnabled = (CheckBox)findViewById(R.id.sensor_enabled);
		mCheckBoxHideMouseButtonsEnabled = (CheckBox)findViewById(R.id.checkbox_hide_mouse_buttons);

		mButtonShare = (Button)findViewById(R.id.button_share);
		// initialize setting controls
        mTextViewConnectionStatus.setText(connectionStatusToString());
		mCheckBoxTapToClick.setChecked(Preferences.getTapToClickEnabled());
		mSeekBarTapToSpeed.setProgress(Preferences.getTapSpeed());
		mSeekBarMouseSensitivity.setProgress(Preferences.getMouseSensitivity());
		mSeekBarScrollSensitivity.setProgress(Preferences.getScrollSensitivity());
		mCheckBoxScrollDirectionInverted.setChecked(Preferences.getScrollDirectionInverted());
		mCheckBoxSensorEnabled.setChecked(Preferences.getSensorEnabled());
		mCheckBoxHideMouseButtonsEnabled.setChecked(Preferences.getHideMouseButtons());

		/*
		 * set the share dialog to appear when the share button is pressed
		 */
		mButtonShare.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View view){
						// A plain-text ACTION_SEND wrapped in a chooser, so the user picks which
						// app shares the message.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT,
								getResources().getString(R.string.share_title));
						intent.putExtra(Intent.EXTRA_TEXT,
								getResources().getString(R.string.share_message));		
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser( intent,
								getResources().getString(R.string.share)));
					}
				} );
		
		// set the static contextmanager's context
		ContextManager.setSettingsActivityContext(this);
	}	
	
	/*
	 * utility function for converting connection info to string for display in 
	 * the activity
	 */
	private String connectionStatusToString(){
		// Yields label plus hostname, a newline, label plus IP, a newline, then label plus port,
		// with the short port appended as decimal digits.
		String connectionStatus;
		connectionStatus = getResources().getString(R.string.server_hostname);
		connectionStatus += Preferences.getServerHostname();
		connectionStatus += "\n";

		connectionStatus += getResources().getString(R.string.server_ip_address);
		connectionStatus += Preferences.getServerIpAddress();
		connectionStatus += "\n";

		connectionStatus += getResources().getString(R.string.server_port);
		connectionStatus += Preferences.getServerPort();
		
		return connectionStatus;
	}

	/**
	 * Each setter commits on its own, so this makes seven separate synchronous writes of whatever
	 * the controls show, changed or not.
	 */
	public void savePreferences(){
		Preferences.setTapToClickEnabled(mCheckBoxTapToClick.isChecked());
		Preferences.setTapSpeed(mSeekBarTapToSpeed.getProgress());	
		Preferences.setMouseSensitivity(mSeekBarMouseSensitivity.getProgress());
		Preferences.setScrollSensitivity(mSeekBarScrollSensitivity.getProgress());
		Preferences.setScrollDirectionInverted(mCheckBoxScrollDirectionInverted.isChecked());
		Preferences.setSensorEnabled(mCheckBoxSensorEnabled.isChecked());
		Preferences.setHideMouseButtons(mCheckBoxHideMouseButtonsEnabled.isChecked());
	}

	@Override
	public void onStart(){
		super.onStart();
		if(DEBUG) Log.d(TAG, "onStart()");
	}

	@Override
	public void onResume(){
		if(DEBUG) Log.d(TAG, "onResume()");
		super.onResume();
		// Only the disconnected case is handled here; the switch back to the status text happens
		// in mHandler after a successful connection.
		if( !Preferences.getConnectionStatus() ){
			mTextViewConnectionStatus.setVisibility(View.GONE);
			mButtonRepairConnection.setVisibility(View.VISIBLE);
			// whenever mButtonRepairConnection is clicked, trying connect server
			mButtonRepairConnection.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View view){
						// Built from the stored server values at click time, so a server chosen
						// after onResume is the one used.
						HostIpPort hostIpPort =
								new HostIpPort(Preferences.getServerHostname(),
										Preferences.getServerIpAddress(),
										Preferences.getServerPort());
					    connectServer(hostIpPort);
					}
				} );
		}
	}

	
	@Override 
	public void onPause() {        
		if(DEBUG) Log.d(TAG, "onPause()");
		super.onPause();
		// Also saved in onStop; the second call writes the same values again.
		savePreferences();
	}

	@Override 
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	@Override 
	public void onStop() {        
		if(DEBUG) Log.d(TAG, "onStop()");
		super.onStop();
		savePreferences();
	}

	@Override 
	public void onDestroy() {
		if(DEBUG) Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// Ends RemoteCommander, then clears ContextManager's reference so the static holder does
		// not keep this destroyed activity.
		RemoteCommander.end();
		ContextManager.setSettingsActivityContext(null);
	}
	
	private void connectServer(HostIpPort hostIpPort){
		try {
			// The callbacks only post messages, so all view changes happen in mHandler on the
			// thread that created it.
			ConnectServerThread connectServerThread = new ConnectServerThread(hostIpPort,
					new ConnectServerThread.ConnectServerListener() {			
				@Override
				public void onHaveFailedConnectingServer() {
					mHandler.obtainMessage(SOCKET_FAILED_MSG).sendToTarget();
				}
				
				@Override
				public void onHaveConnectedToServer() {
					mHandler.obtainMessage(SOCKET_CONNECTED_MSG).sendToTarget();			
				}
			});

			connectServerThread.start();
		} catch (Exception e) {
			// Reached only if building or starting the thread throws; a failure while connecting
			// arrives through onHaveFailedConnectingServer instead.
			Toast.makeText(mContext, getResources().getText(R.string.failed_connect_server),
					Toast.LENGTH_LONG).show();
			if(DEBUG) Log.d(TAG, e.toString());
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread constructing this activity, the
	 * main thread, so handleMessage may touch views.
	 */
	private Handler mHandler = new Handler() {   
		@Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
            case SOCKET_CONNECTED_MSG:
            	Preferences.setConnectionStatus(true);
        		mTextViewConnectionStatus.setVisibility(View.VISIBLE);
        		mTextViewConnectionStatus.setText(connectionStatusToString());
				mButtonRepairConnection.setVisibility(View.GONE);
				
				// Announces the successful connection, using the same string both as the action
				// and as the key of an int extra.
				Intent intent = new Intent("com.nortels.welrorel.intent.action.tab");
				Bundle bundle = new Bundle();
				bundle.putInt("com.nortels.welrorel.intent.action.tab", 9);
				intent.putExtras(bundle);
				sendBroadcast(intent);
				
				break;
			case SOCKET_FAILED_MSG:
				// The repair button stays visible, so the user can try again.
				Preferences.setConnectionStatus(false);
            	Toast.makeText(mContext, getResources().getString(R.string.connect_failed),
                		Toast.LENGTH_LONG).show();
				
				break;
            }                     
        }          
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning true marks the back key handled; only other keys reach the default handling.
		boolean result = true;
	
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:			
			// Exit needs two back presses within 2000 ms. Example: with mKeyTime at 0, a press at
			// T stores T and shows the hint. A press at T+1500 exits, while one at T+2500 shows
			// the hint again and restarts the window.
			if(System.currentTimeMillis() - mKeyTime > 2000) {
				mKeyTime = System.currentTimeMillis();
				Toast.makeText(this, getResources().getString(R.string.press_twice_exit_app),
						Toast.LENGTH_LONG).show();
			}else{
				// Leaves a running slide show first, because the process ends right after this.
				if(PresentationStatus.mSlideState == PresentationStatus.SLIDE_SHOW_STARTED){
					RemoteCommander.escapeSlideShow();
				}
				finish();					
				// Ends the process at once, so the lifecycle callbacks that finish would trigger
				// may not get to run.
				System.exit(0);
			}
			break;

		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
