/*
 * Shows a full-screen view that turns finger movement into relative mouse moves, sent to the PC
 * through RemoteCommander, and echoes the finger position on that view. While the draw pen is not
 * closed, a press and a release also send left button down and up, so the moves in between drag on
 * the PC. Stopping the dialog switches the red spot off if it is on and restores the arrow pointer
 * if the pen was active.
 */
package com.welrorel.common;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.welrorel.message.MouseMessage;
import com.welrorel.message.SetPointerMessage;
import com.welrorel.setting.Preferences;
import com.welrorel.touchpad.MousePointerView;
import com.welrorel.transport.RemoteCommander;

/**
 * A touchpad that moves the PC's pointer, and draws or erases while the draw pen or eraser is on.
 */
public class TouchpadDialog extends Dialog implements View.OnTouchListener {

	private MousePointerView mMousePointerView;
	private float mLastX;
	private float mLastY;

	public TouchpadDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
	}

	/**
	 * Must run before the dialog takes touches, because onTouch uses the view created here.
	 */
	public void init() {
		mMousePointerView = new MousePointerView(getContext());
		mMousePointerView.setOnTouchListener(this);
		setContentView(mMousePointerView);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean penOn = PresentationStatus.mDrawPenState != PresentationStatus.DRAW_PEN_CLOSED;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			if (penOn) {
				sendMouse(MouseMessage.MOUSEEVENTF_LEFTDOWN, 0, 0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// 50 is the default sensitivity: the pointer moves as far as the finger
			float scale = Preferences.getMouseSensitivity() / 50f;
			sendMouse(MouseMessage.MOUSEEVENTF_MOVE,
					Math.round((event.getX() - mLastX) * scale), Math.round((event.getY() - mLastY) * scale));
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (penOn) {
				sendMouse(MouseMessage.MOUSEEVENTF_LEFTUP, 0, 0);
			}
			break;
		}
		mMousePointerView.setPositionXY(event.getX(), event.getY());
		mMousePointerView.invalidate();
		return true;
	}

	private void sendMouse(short flags, int dx, int dy) {
		RemoteCommander.sendMouseMessage(new MouseMessage(flags, (short) 0, (short) dx, (short) dy));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (PresentationStatus.mRedSpotState == PresentationStatus.RED_SPOT_ON) {
			RemoteCommander.redSpotOff();
		}
		if (PresentationStatus.mDrawPenState != PresentationStatus.DRAW_PEN_CLOSED) {
			RemoteCommander.sendSetPointerMessage(new SetPointerMessage(SetPointerMessage.POINTER_ARROW));
			// Resetting the state makes the next session's touches plain moves, without button
			// presses.
			PresentationStatus.mDrawPenState = PresentationStatus.DRAW_PEN_CLOSED;
		}
	}
}
