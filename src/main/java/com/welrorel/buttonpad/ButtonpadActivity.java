/*
 * Shows a screen of buttons that drive a remote slide show: each click or hardware key becomes a
 * RemoteCommander call, preceded by a click sound and a 30 ms vibration. Its decisions read the
 * shared static flags in PresentationStatus, and the start button's label is reset from
 * mSlideState on every resume. onCreate must run first, because it finds the buttons, attaches the
 * one shared listener and fetches the audio and vibrator services the handlers use.
 */
package com.welrorel.buttonpad;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.welrorel.R;
import com.welrorel.common.ContextManager;
import com.welrorel.common.PresentationStatus;
import com.welrorel.common.ServiceOption;
import com.welrorel.common.TouchpadDialog;
import com.welrorel.message.SetPointerMessage;
import com.welrorel.setting.Preferences;
import com.welrorel.transport.RemoteCommander;

public class ButtonpadActivity extends Activity{	
	private static final String TAG = "ButtonpadActivity";
	private static final boolean DEBUG = true;
	
	private Button mButtonPreviousSlide;
	private Button mButtonNextSlide;
	private Button mButtonLaserPen;
	private Button mButtonStart;
	private Button mButtonDrawPen;
	private Button mButtonEraseDrawPen;
	private Button mButtonBlackScreen;
	private Context mContext;
	/**
	 * Replaced by a new dialog on each showTouchpad call.
	 */
	private TouchpadDialog mTouchpadDialog;

	 private AudioManager mAudioManager;
	 private Vibrator mVibrator;	
	 /**
	  * Time of the last back press that showed the exit hint, in milliseconds since the epoch; 0
	  * means none yet, so the first press only shows the hint.
	  */
	 private long mKeyTime = 0;
	 
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(DEBUG){ Log.d(TAG, "onCreate()");}
        // The layout must be set before findViewById, or every lookup below returns null.
        setContentView(R.layout.buttonpad_activity);
        
        mContext = this;
        
		mButtonPreviousSlide = (Button)findViewById(R.id.previous_slide);
        mButtonNextSlide = (Button)findViewById(R.id.next_slide);
        mButtonLaserPen = (Button)findViewById(R.id.laser_pen);
        mButtonStart = (Button)findViewById(R.id.show_from_current_slide);
        mButtonDrawPen = (Button)findViewById(R.id.draw_pen);
        mButtonEraseDrawPen = (Button)findViewById(R.id.erase_pen);
        mButtonBlackScreen = (Button)findViewById(R.id.black_screen);
        
        // Needs the button fields filled in above; the listener is a field initializer, so it
        // already exists by now.
        bindClickListeners();
        
        // Records the button pad as the preferred mode and registers this activity in
        // ContextManager; onDestroy clears that registration.
        Preferences.setPresentationModePrefered(ServiceOption.PRESENTATION_MODE_BUTTONPAD);
        ContextManager.setButtonActivityContext(this);
        // The click and key handlers use both services, and input only arrives after onCreate
        // returns, so fetching them here is early enough.
        mAudioManager = (AudioManager) mContext
		.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) mContext
		.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	if(DEBUG){Log.d(TAG, "onStart()");}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if(DEBUG){Log.d(TAG, "onResume()");}
    	
    	// The show may have started or stopped while paused, so the label comes from shared state
    	// rather than from the last click.
    	if(PresentationStatus.mSlideState == PresentationStatus.SLIDE_SHOW_STARTED){
    		mButtonStart.setText(R.string.escape_from_show);
    	}else{
    		mButtonStart.setText(R.string.start_show_from_current_slide);
    	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    	if(DEBUG){Log.d(TAG, "onPause()");}
    }

    @Override
    public void onStop() {
    	super.onStop();
    	if(DEBUG){Log.d(TAG, "onStop()");}
    }

    @Override
    public void onRestart() {
    	super.onRestart();
    	if(DEBUG){Log.d(TAG, "onRestart()");}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(DEBUG){Log.d(TAG, "onDestroy()");}
    	// After this, getButtonActivityContext returns null until a new instance registers.
    	ContextManager.setButtonActivityContext(null);
    }
    
    private void bindClickListeners(){
    	mButtonPreviousSlide.setOnClickListener(mButtonClickListener);
    	mButtonNextSlide.setOnClickListener(mButtonClickListener);
    	mButtonLaserPen.setOnClickListener(mButtonClickListener);
    	mButtonStart.setOnClickListener(mButtonClickListener);
    	mButtonDrawPen.setOnClickListener(mButtonClickListener);
    	mButtonEraseDrawPen.setOnClickListener(mButtonClickListener);
    	mButtonBlackScreen.setOnClickListener(mButtonClickListener);
    }
    
    /**
     * One listener serves all seven buttons and tells them apart by comparing the clicked view
     * with each stored button; a view matching none gets only the sound and vibration.
     */
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Feedback plays on every click, even when the action below is refused.
			mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        	mVibrator.vibrate(30);
        	if(v.equals(mButtonPreviousSlide)){
				RemoteCommander.showPreviousSlide();
			}else if(v.equals(mButtonNextSlide)){
				RemoteCommander.showNextSlide();
			}else if(v.equals(mButtonLaserPen)){
				// The laser pen only opens when the spot is off and a show is running; this method
				// does not change mRedSpotState itself.
				if(PresentationStatus.mRedSpotState == PresentationStatus.RED_SPOT_OFF){
					if(isSlideStarted()){
						RemoteCommander.redSpotOn();
						showTouchpad();
					}
				}
			}else if(v.equals(mButtonStart)){
				// Any state other than not-started counts as running, so the click escapes; the
				// label flips at once, without waiting for mSlideState to change.
				if(PresentationStatus.mSlideState == PresentationStatus.SLIDE_SHOW_NOT_START){
					RemoteCommander.showFromCurrentSlide();
					mButtonStart.setText(R.string.escape_from_show);
				}else{
					RemoteCommander.escapeSlideShow();
					mButtonStart.setText(R.string.start_show_from_current_slide);
				}
			}else if(v.equals(mButtonDrawPen)){
				// Drawing needs a closed pen and a running show; the pen pointer is sent after the
				// show command, then the state becomes opened, so further clicks do nothing until
				// something sets it back to closed.
				if(PresentationStatus.mDrawPenState == PresentationStatus.DRAW_PEN_CLOSED){
					if(isSlideStarted()){
						// Restart the show from the current slide before opening the draw pen
						RemoteCommander.showFromCurrentSlide();
						SetPointerMessage msg = new SetPointerMessage(SetPointerMessage.POINTER_PEN);
						RemoteCommander.sendSetPointerMessage(msg);
						PresentationStatus.mDrawPenState = PresentationStatus.DRAW_PEN_OPENED;
						showTouchpad();
					}
				}
			}else if(v.equals(mButtonEraseDrawPen)){
				// Erase has no pen-state check; each click during a running show sends the eraser
				// pointer and marks the pen as erased.
				if(isSlideStarted()){
					SetPointerMessage msg = new SetPointerMessage(SetPointerMessage.POINTER_ERASER);
					RemoteCommander.sendSetPointerMessage(msg);
					PresentationStatus.mDrawPenState = PresentationStatus.DRAW_PEN_ERASED;
					showTouchpad();
				}
			}else if(v.equals(mButtonBlackScreen)){
				// The command is sent on every click; the label toggles by matching its current
				// text against the two strings, and text matching neither is left unchanged.
				RemoteCommander.blackScreen();
				String text = mButtonBlackScreen.getText().toString();
				if(text.equals(getResources().getString(R.string.black_screen))){
					mButtonBlackScreen.setText(R.string.restore_screen);
				}else if(text.equals(getResources().getString(R.string.restore_screen))){
					mButtonBlackScreen.setText(R.string.black_screen);
				}
			}

			
		}
	};
	
	/**
	 * Returns true for any slide state except SLIDE_SHOW_NOT_START; on false it also shows a short
	 * toast, so callers need not warn again.
	 */
	private boolean isSlideStarted(){
		boolean started = false;
		if(PresentationStatus.mSlideState == PresentationStatus.SLIDE_SHOW_NOT_START){
			Toast.makeText(mContext, getResources().getText(R.string.not_start_slide_show), Toast.LENGTH_SHORT).show();
		}else{
			started = true;
		}
		return started;
	}
	
	private void showTouchpad(){
		// A fresh dialog is built each time; init must run before show.
		mTouchpadDialog = new TouchpadDialog(this);
		mTouchpadDialog.init();
		mTouchpadDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Sound and vibration fire for every key, including those passed on to the default
		// handler.
		mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
       	mVibrator.vibrate(30);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Two back presses within 2000 ms exit. Example: with mKeyTime 0, a press at 10000
			// gives 10000 > 2000, so the time is stored and the hint shown; a press at 11500 gives
			// 1500, so the app closes.
			if(System.currentTimeMillis() - mKeyTime > 2000){
				mKeyTime = System.currentTimeMillis();
				Toast.makeText(this, this.getResources().getString(R.string.press_twice_exit_app), Toast.LENGTH_LONG).show();
			}else{
				
				// A running show is sent an escape before the process ends.
				if(PresentationStatus.mSlideState == PresentationStatus.SLIDE_SHOW_STARTED){
				    RemoteCommander.escapeSlideShow();
				}
				finish();
				System.exit(0);
			}
			break;
		// Volume keys page through the slides; returning true consumes them, so the system volume
		// does not change.
		case KeyEvent.KEYCODE_VOLUME_UP:
			RemoteCommander.showPreviousSlide();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			RemoteCommander.showNextSlide();
			break;
		default:
			// Other keys keep the platform's behaviour and its return value.
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
}
