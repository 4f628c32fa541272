/*
 * Shows a presenter's view on the phone, with a slide thumbnail, an elapsed-time clock and
 * scrollable speaker notes, and turns gestures and hardware keys into slide commands sent through
 * RemoteCommander. Network events reach the inner listener class, which only posts numbered
 * messages to mHandler. The handler then takes the note text or slide image from its blocking
 * queue, or runs the password exchange (challenge, accept, reject). A TimerThread started in
 * onResume ticks once a minute and posts updateTimerView onto the handler. The password reply is
 * SHA-1 of the password and salt, hashed again with the server's random bytes.
 */
package com.welrorel.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorel.R;
import com.welrorel.common.ContextManager;
import com.welrorel.common.PresentationStatus;
import com.welrorel.common.ServiceOption;
import com.welrorel.common.TouchpadDialog;
import com.welrorel.message.ChallengeMessage;
import com.welrorel.message.PasswordMessage;
import com.welrorel.setting.Preferences;
import com.welrorel.transport.NoteTextBlockingQueue;
import com.welrorel.transport.RemoteCommander;
import com.welrorel.transport.SlideImageBlockingQueue;
import com.welrorel.transport.TransportServiceThread;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class NotepadActivity extends Activity implements
		View.OnTouchListener, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener {

	private static final String TAG = "NotepadActivity";
	private static final boolean DEBUG = true;

	/**
	 * Fling thresholds, in pixels and pixels per second. A fling counts as horizontal only if it
	 * moves more than 120 px sideways, drifts no more than 250 px vertically, and exceeds 200 px/s
	 * horizontally.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static final String SLIDE_IMAGE_FILENAME = "welrorel.slide.image.png";

	public static final String BROADCAST_NOTE_TEXT = "com.welrorel.notepad.intent.action.note_text";
	public static final String BROADCAST_SLIDE_IMAGE = "com.welrorel.notepad.intent.action.slide_image";

	private Context mContext;
	private GestureDetector mGestureDetector;

	private ImageView mImageViewSlideThumbnail;

	private TextView mTextViewSpeakerClock;
	private int mSpeakerClockHour = 0;
	private int mSpeakerClockMin = 0;

	private TextView mTextViewSpeakerNotes;

	private TimerThread mTimerThread;

	private TouchpadDialog mTouchpadDialog;

	/**
	 * Message codes for mHandler.what; each listener callback posts exactly one of these.
	 */
	public static final int BROADCAST_NOTE_TEXT_MSG = 1101;
	public static final int BROADCAST_SLIDE_IMAGE_MSG = 1102;
	public static final int BROADCAST_TCP_THREAD_RUN = 1109;
	public static final int CHALLENGE_MSG = 1110;
	public static final int ACCEPT_MSG = 1111;
	public static final int REJECT_MSG = 1112;
	public static final int SOCKET_READ_TIMEOUT_MSG = 1201;

	/**
	 * Holds the latest challenge's salt and random bytes. It is created lazily in the
	 * CHALLENGE_MSG case and read by the password dialog's OK handler, so that handler depends on
	 * a challenge having arrived first.
	 */
	ChallengeMessage mChallengeMsg;

	// Advances the speaker clock by one minute
	private void updateTimerView() {

		mSpeakerClockMin++;
		// Rolls minutes into hours, for example 00:59 becomes 60 minutes here and shows as 01:00;
		// hours have no upper limit.
		if (mSpeakerClockMin > 59) {
			mSpeakerClockHour++;
			mSpeakerClockMin = mSpeakerClockMin - 60;
		}

		String clock = String.format("%02d:%02d", mSpeakerClockHour,
				mSpeakerClockMin);
		mTextViewSpeakerClock.setText(clock);
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread constructing the activity, so
	 * every case below runs on that thread and may touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case BROADCAST_NOTE_TEXT_MSG:
				// The message carries no text; each message takes one entry from the queue, so
				// posts and queued entries must stay paired.
				String noteText = NoteTextBlockingQueue.take();
				mTextViewSpeakerNotes.setText(noteText);
				break;
			case SOCKET_READ_TIMEOUT_MSG:
				handleSocketTimeoutMsg();
				break;

			case BROADCAST_SLIDE_IMAGE_MSG:
				File imageFile = SlideImageBlockingQueue.take();
				// A missing file leaves the current thumbnail in place; either way the file is
				// marked for deletion when the VM exits.
				if (imageFile.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(imageFile
							.getAbsolutePath());
					mImageViewSlideThumbnail.setImageBitmap(myBitmap);
				}
				imageFile.deleteOnExit();
				break;

			case BROADCAST_TCP_THREAD_RUN:
				Toast.makeText(mContext, "TcpConnectionThread run.",
						Toast.LENGTH_LONG).show();
				break;

			case CHALLENGE_MSG:

				// Reused across challenges, so a new challenge simply overwrites the salt and
				// random bytes.
				if (mChallengeMsg == null) {
					mChallengeMsg = new ChallengeMessage();
				}

				// Keys "salt" and "random" must match those written in onChallenge.
				Bundle bundle = msg.getData();
				mChallengeMsg.setSalt(bundle.getByteArray("salt"));
				mChallengeMsg.setRandom(bundle.getByteArray("random"));

				handlePasswordRequired();
				break;

			case ACCEPT_MSG:
				handleAcceptMsg();
				break;

			case REJECT_MSG:
				handleRejectMsg();
				break;
			}
		}

	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive: " + intent);
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		setContentView(R.layout.notepad_activity);

		mContext = this;

		ContextManager.setNotepadActivityContext(this);

		mImageViewSlideThumbnail = (ImageView) findViewById(R.id.imageview_slide);
		mTextViewSpeakerClock = (TextView) findViewById(R.id.speaker_clock);
		mTextViewSpeakerNotes = (TextView) findViewById(R.id.speaker_note);

		// A Chinese default locale gets the Chinese placeholder slide; every other locale gets the
		// default one.
		if (Locale.getDefault().getLanguage().equals("zh")) {
			mImageViewSlideThumbnail.setImageResource(R.drawable.slide_cn);
		} else {
			mImageViewSlideThumbnail.setImageResource(R.drawable.slide);
		}

		mImageViewSlideThumbnail.setOnTouchListener(this);
		mTextViewSpeakerClock.setOnTouchListener(this);

		mImageViewSlideThumbnail.setLongClickable(true);
		mTextViewSpeakerClock.setLongClickable(true);

		// Make the speaker notes scrollable
		mTextViewSpeakerNotes.setMovementMethod(ScrollingMovementMethod
				.getInstance());

		// This constructor uses the activity as the gesture listener and, because it also
		// implements OnDoubleTapListener, for double taps as well.
		mGestureDetector = new GestureDetector(this);

		initUI();

		Preferences.setPresentationModePrefered(ServiceOption.PRESENTATION_MODE_NOTEPAD);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_NOTE_TEXT);
		filter.addAction(BROADCAST_SLIDE_IMAGE);
		registerReceiver(mBroadcastReceiver, filter);

		// Gesture and key handlers use these two services without null checks, so they rely on
		// onCreate having run.
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "onStart()");

	}

	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG, "onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.d(TAG, "onStop()");
	}

	@Override
	public void onRestart() {
		super.onRestart();

		Log.d(TAG, "onRestart()");
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume()");

		// onResume runs after every pause, and the null check keeps it to a single timer. The
		// thread is never cleared, so it keeps ticking while the activity is paused.
		if (mTimerThread == null) {
			mTimerThread = new TimerThread(new TimerThread.TimerThreadListener() {
				@Override
				public void onTimeout() {
					// onTimeout runs on the timer thread; posting to mHandler moves the view
					// update onto the handler's thread.
					mHandler.post(new Runnable() {
						public void run() {
							updateTimerView();
						}
					});
				}
			});

			mTimerThread.start();
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy()");

		unregisterReceiver(mBroadcastReceiver);
		if (mTimerThread != null) {
			// Interrupting breaks TimerThread out of its sleep, which ends its loop.
			mTimerThread.interrupt();
		}
	}

	/**
	 * Sizes the views from screen pixels. On a 480x800 screen, slideWidth = 480-10-16 = 454,
	 * slideHeight = 454*3/4 = 340, and the layout width = 480-10-8 = 462. With a 40 px clock text,
	 * the notes get 800-10-16-340-8-40-20-16 = 350 px; at 24 px note text that gives 350/(24+3) =
	 * 12 lines.
	 */
	void initUI() {

		// Get the screen width and height
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;

		// Get the width and height of slide image
		int speaker_screen_padding = 10;
		int speaker_panel_padding = 8;
		int slideWidth = screenWidth - speaker_screen_padding
				- speaker_panel_padding * 2;
		// 4:3 aspect ratio; integer division truncates.
		int slideHeight = slideWidth * 3 / 4;

		mImageViewSlideThumbnail.setMaxHeight(slideHeight);
		mImageViewSlideThumbnail.setMaxWidth(slideWidth);

		ViewGroup.LayoutParams par = mImageViewSlideThumbnail.getLayoutParams();
		par.height = slideHeight;
		par.width = screenWidth - speaker_screen_padding - speaker_panel_padding;
		mImageViewSlideThumbnail.setLayoutParams(par);

		// Get the size of Speaker Clock and Speaker Notes
		int speakerClockHeight = Math.round(mTextViewSpeakerClock.getTextSize());
		int speakerNotesContentPadding = 16;
		int speakerNotesRealHeight = screenHeight - speaker_screen_padding
				- speakerNotesContentPadding - slideHeight
				- speaker_panel_padding - speakerClockHeight - 20
				- speakerNotesContentPadding;
		int speakerNotesLineMargin = 3;
		int speakerNoteLinesNumber = speakerNotesRealHeight
				/ (Math.round(mTextViewSpeakerNotes.getTextSize()) + speakerNotesLineMargin);
		mTextViewSpeakerNotes.setMaxLines(speakerNoteLinesNumber);
		// Adds the underline flag while keeping the paint's existing flags.
		mTextViewSpeakerNotes.getPaint().setFlags(
				mTextViewSpeakerNotes.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	private void handlePasswordRequired() {

		showAndHandlePasswordDialog();
	}

	/**
	 * Builds a new dialog on every call, so each reject opens a fresh prompt.
	 */
	private void showAndHandlePasswordDialog() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Get input password view dialog
		View viewInputPassword = inflater.inflate(
				R.layout.input_password_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.input_password);

		builder.setView(viewInputPassword);

		final EditText edittextPassword = (EditText) viewInputPassword
				.findViewById(R.id.title);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				String password = edittextPassword.getText().toString().trim();
				// Blank input just closes the dialog and sends nothing. No prompt reappears until
				// the next challenge or reject.
				if (TextUtils.isEmpty(password)) {
					return;
				}

				byte[] salt = mChallengeMsg.getSalt();
				byte[] random = mChallengeMsg.getRandom();

				MessageDigest digester = null;
				MessageDigest digester2 = null;

				try {
					digester = MessageDigest.getInstance("SHA-1");
					digester2 = MessageDigest.getInstance("SHA-1");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					return;
				}

				// UTF-8 is a charset every Java platform must support, so this catch is not
				// expected to run.
				byte[] password_bytes = null;
				try {
					password_bytes = password.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (password_bytes == null || password_bytes.length <= 0) {
					return;
				}

				// Computes SHA-1(SHA-1(password bytes + salt) + random), giving a 20-byte reply
				// that changes with the random bytes of each challenge.
				digester.reset();
				digester.update(password_bytes, 0, password_bytes.length);
				digester.update(salt, 0, salt.length);

				byte[] passwordSalt1 = digester.digest();

				digester2.reset();
				digester2.update(passwordSalt1, 0, passwordSalt1.length);
				digester2.update(random, 0, random.length);

				byte[] hashPasswordSaltRandom1 = digester2.digest();

				PasswordMessage passwordMsg = new PasswordMessage(hashPasswordSaltRandom1);

				RemoteCommander.sendPasswordMessage(passwordMsg);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel ends the whole process, not just the dialog or activity.
				dialog.cancel();
				System.exit(0);
			}
		});

		builder.create();
		builder.show();
	}

	private void handleAcceptMsg() {
		Log.d(TAG, "Server accepts me.");
	}

	private void handleRejectMsg() {
		Log.d(TAG, "Server rejects me.");
		// Reopens the prompt. mChallengeMsg still holds the last salt and random bytes, so the
		// retry is hashed with those.
		handlePasswordRequired();
	}

	private void handleSocketTimeoutMsg() {
		Log.d(TAG, "handleSocketTimeoutMsg");

		Toast.makeText(
			mContext, 
			getResources().getText(R.string.network_error),
			Toast.LENGTH_LONG).show();
		// A read timeout ends the process right after queuing the toast.
		System.exit(0);
	}

	// touch event on the screen
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	// fling gestrue on the screen
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Any exception while reading the events is logged instead of crashing the UI.
		try {
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			// moving to the left
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Show next slide command
				Log.i(TAG, "left");

				mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
				mVibrator.vibrate(30);

				RemoteCommander.showNextSlide();

				// moving to the right
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Show previous slide command
				Log.i(TAG, "right");

				mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
				mVibrator.vibrate(30);

				RemoteCommander.showPreviousSlide();
			}
		} catch (Exception e) {
			Log.e(TAG, "onFling error", e);
		}
		// Always returns false, so the fling is never reported as consumed.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.d(TAG, "onDown");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.d(TAG, "onShowPress");
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.d(TAG, "onLongPress");

		// Acts only when the red spot is off: it turns the spot on, gives feedback and opens a new
		// touchpad dialog.
		if (PresentationStatus.mRedSpotState == PresentationStatus.RED_SPOT_OFF) {
			RemoteCommander.redSpotOn();

			mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
			mVibrator.vibrate(30);

			showTouchpad();
		}

	}

	private void showTouchpad() {
		mTouchpadDialog = new TouchpadDialog(this);
		mTouchpadDialog.init();
		mTouchpadDialog.show();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d(TAG, "onSingleTapUp");
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Log.i(TAG, "onDoubleTap");

		mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		mVibrator.vibrate(30);

		// Toggles the show: it starts from the current slide if not started; any other state
		// escapes the slideshow.
		if (PresentationStatus.mSlideState == PresentationStatus.SLIDE_SHOW_NOT_START) {
			RemoteCommander.showFromCurrentSlide();
		} else {
			RemoteCommander.escapeSlideShow();
		}

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.i(TAG, "onSingleTapConfirmed");
		return false;
	}

	private AudioManager mAudioManager;
	private Vibrator mVibrator;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled = true;

		// Click and vibration happen for every key, including keys passed on to super.
		mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
		mVibrator.vibrate(30);

		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back must be pressed twice within 2000 ms to exit. Because mKeyTime starts at 0,
				// the first press always shows the toast. A second press 1500 ms later exits; one
				// after 2500 ms shows the toast again.
				if (System.currentTimeMillis() - mKeyTime > 2000) {
					mKeyTime = System.currentTimeMillis();
					Toast.makeText(
						this, 
						this.getResources().getString(R.string.press_twice_exit_app), 
						Toast.LENGTH_LONG).show();
				} else {
					// Ends a running slideshow before quitting, so the remote show isn't left
					// open.
					if (PresentationStatus.mSlideState == PresentationStatus.SLIDE_SHOW_STARTED) {
						RemoteCommander.escapeSlideShow();
					}

					finish();
					System.exit(0);
				}
				break;
			 // Volume keys page through the slides; handled stays true, so the key is consumed and
			 // the system volume does not change.
			 case KeyEvent.KEYCODE_VOLUME_DOWN:
				RemoteCommander.showNextSlide();
				break;
			 case KeyEvent.KEYCODE_VOLUME_UP:
				RemoteCommander.showPreviousSlide();
				break;
			default:
				handled = super.onKeyDown(keyCode, keyEvent);
				break;
		}

		return handled;
	}

	private long mKeyTime = 0;

	/**
	 * A non-static inner class, so its callbacks can reach mHandler. Each callback only posts a
	 * message code, leaving the view work to the handler.
	 */
	public class NotepadActivityTcpConnectionListener implements
			TransportServiceThread.ServerConnectionListener {

		@Override
		public void onServerResponse(byte msgType, int payloadLength,
				byte[] payload) {

			switch (msgType) {
			}
		}

		@Override
		public void onSlideImageReceived(File file) {
			if (mHandler != null) {
				mHandler.obtainMessage(BROADCAST_SLIDE_IMAGE_MSG).sendToTarget();
			}
		}

		@Override
		public void onSlideNoteReceived() {
			if (mHandler != null) {				
				mHandler.obtainMessage(BROADCAST_NOTE_TEXT_MSG).sendToTarget();
			}
		}

		@Override
		public void onServerNotResponse() {

		}

		@Override
		public void onStartRun() {
		}

		@Override
		public void onAccept() {
			Log.d(TAG, "Server agrees client.");
			if (mHandler != null) {
				mHandler.obtainMessage(ACCEPT_MSG).sendToTarget();
			}
		}

		@Override
		public void onReject() {
			Log.d(TAG, "Server reject my password.");
			if (mHandler != null) {
				mHandler.obtainMessage(REJECT_MSG).sendToTarget();
			}
		}

		@Override
		public void onChallenge(int payloadLength, byte[] payload) {
			Log.d(TAG, "Server needs password.");

			// Payload: 5 bytes of salt followed by 5 random bytes
			byte[] salt = new byte[5];
			System.arraycopy(payload, 0, salt, 0, salt.length);

			byte[] random = new byte[5];
			// Random bytes come from payload offsets 5–9. payloadLength is not checked, so a
			// payload shorter than 10 bytes makes arraycopy throw.
			System.arraycopy(payload, salt.length, random, 0, random.length);

			if (mHandler != null) {
				Message message = mHandler.obtainMessage(CHALLENGE_MSG);

				// These keys must match those read in the CHALLENGE_MSG case.
				Bundle bundle = new Bundle();
				bundle.putByteArray("salt", salt);
				bundle.putByteArray("random", random);
				message.setData(bundle);

				message.sendToTarget();
			}
		}

		@Override
		public void onSocketReadTimeout() {
			Log.d(TAG, "Socket read timeout.");
			if (mHandler != null) {
				mHandler.obtainMessage(SOCKET_READ_TIMEOUT_MSG).sendToTarget();
			}
		}

	}
}
