/*
 * Runs a background loop that calls a listener's onTimeout about once a minute until the thread is
 * interrupted. The callback runs on this thread, so a caller that updates views must hand the work
 * to its own thread, as NotepadActivity does by posting to its handler.
 */
package com.welrorel.notepad;

import android.util.Log;

import java.io.IOException;

public class TimerThread extends Thread {

    private static final boolean DEBUG = true;
    private static final String TAG = "TimerThread";

    // ===========================================================
    // Interfaces to implement.
    // ===========================================================
    public interface TimerThreadListener {
        public void onTimeout();
    }

    // ===========================================================
    // Member variables.
    // ===========================================================
    private TimerThreadListener mTimerThreadListener;

    // ===========================================================
    // Methods.
    // ===========================================================
    public TimerThread(TimerThreadListener listener) {
        // The listener is called without a null check, so a null listener fails at the first tick.
        mTimerThreadListener = listener;
    }

    // ===========================================================
    // Thread.
    // ===========================================================
    @Override
    public void run() {
        try {
            Timing();
        } catch (IOException e) {
            if (DEBUG) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Notifies the listener once every minute, until the thread is interrupted.
     * 
     * @throws IOException
     */
    private void Timing() throws IOException {
        while (true) {
            try {
                // Each sleep starts only after the previous callback returns, so the callback's
                // run time adds to every 60,000 ms period.
                Thread.sleep(1000 * 60);
            } catch (InterruptedException e) {
                if (DEBUG) {
                    Log.d(TAG, e.toString());
                }
                // Interruption ends run normally. If the thread is interrupted during a callback,
                // the flag stays set and the next sleep throws at once.
                return;
            }
            handleTimeout();

        }
    }


    /**
     * Notifies the listener that a timer period has elapsed.
     */
    private void handleTimeout() {
        mTimerThreadListener.onTimeout();
    }

}
