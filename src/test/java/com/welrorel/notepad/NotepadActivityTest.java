package com.welrorel.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.AppTestBase;
import com.welrorel.R;
import com.welrorel.common.TouchpadDialog;
import com.welrorel.stubs.PcServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class NotepadActivityTest extends AppTestBase {

    private long mTime = SystemClock.uptimeMillis();

    /**
     * Each event comes `at` ms after the previous one, and its down time equals its own event
     * time. The y position is always 200.
     */
    private void touch(View view, int action, float x, long at) {
        mTime += at;
        view.dispatchTouchEvent(MotionEvent.obtain(mTime, mTime, action, x, 200, 0));
    }

    /**
     * A down, then a move to the midpoint 20 ms later, then the up 20 ms after that. For example,
     * swipe(400, 100) touches 400, 250 and 100. The 1000 ms gap before the down keeps the swipe
     * apart from any earlier gesture.
     */
    private void swipe(float fromX, float toX) {
        View slide = notepad.findViewById(R.id.imageview_slide);
        touch(slide, MotionEvent.ACTION_DOWN, fromX, 1000);
        touch(slide, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 20);
        touch(slide, MotionEvent.ACTION_UP, toX, 20);
    }

    /**
     * The second down comes 150 ms after the first, at the same x of 100.
     */
    private void doubleTap() {
        View slide = notepad.findViewById(R.id.imageview_slide);
        touch(slide, MotionEvent.ACTION_DOWN, 100, 1000);
        touch(slide, MotionEvent.ACTION_UP, 100, 50);
        touch(slide, MotionEvent.ACTION_DOWN, 100, 100);
        touch(slide, MotionEvent.ACTION_UP, 100, 50);
    }

    /**
     * Only the key-down is delivered, and it goes straight to the activity; no key-up follows.
     */
    private void key(int keyCode) {
        notepad.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void swipesAndVolumeKeysChangeSlides() throws Exception {
        openMain();
        PcServer pc = pcServers.get(0);
        swipe(400, 100);
        // PcServer takes 5 as a move to the next slide, and 15 and 14 as requests for the slide
        // image and the note.
        assertTrue(pc.awaitReceived("5", "15", "14"));
        swipe(100, 400);
        // Starting the pattern at the 14 of the first swipe makes the match fall after it, so the
        // 4 (previous slide) must come from this swipe.
        assertTrue(pc.awaitReceived("14", "4", "15", "14"));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        // Volume down acts as next and volume up as previous, so the slides go 2, 1, 2, 1 and the
        // show ends on slide 1.
        assertTrue(pc.awaitReceived("4", "15", "14", "5", "15", "14", "4", "15", "14"));
        assertEquals(1, pc.slide());
    }

    @Test
    public void doubleTapStartsAndEscapesTheShow() throws Exception {
        openMain();
        PcServer pc = pcServers.get(0);
        doubleTap();
        // Message 1 starts the show from the current slide; the second double tap sends 6, which
        // ends it.
        assertTrue(pc.awaitReceived("1", "15", "14"));
        assertTrue(pc.showRunning());
        doubleTap();
        assertTrue(pc.awaitReceived("6"));
        assertFalse(pc.showRunning());
    }

    @Test
    public void notesAndImageOfTheNewSlideAreShown() throws Exception {
        openMain();
        PcServer pc = pcServers.get(0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        TextView notes = notepad.findViewById(R.id.speaker_note);
        // Volume down moves PcServer to slide 2, whose note is "Note of slide 2" unless one was
        // set.
        await(() -> notes.getText().toString().equals(pc.note(2)));
        ImageView slide = notepad.findViewById(R.id.imageview_slide);
        // PcServer draws each slide 40 + slide pixels wide, so a width of 42 shows that the image
        // of slide 2 arrived.
        await(() -> slide.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) slide.getDrawable()).getBitmap().getWidth() == 42);
        assertTrue(List.of(notepad.getFilesDir().list()).stream().anyMatch(f -> f.endsWith(NotepadActivity.SLIDE_IMAGE_FILENAME)));
    }

    @Test
    public void speakerClockCountsMinutes() throws Exception {
        openMain();
        // These private fields are read by name through reflection, so renaming mTimerThread or
        // mTimerThreadListener makes this test throw NoSuchFieldException.
        Field timer = NotepadActivity.class.getDeclaredField("mTimerThread");
        timer.setAccessible(true);
        Field listener = TimerThread.class.getDeclaredField("mTimerThreadListener");
        listener.setAccessible(true);
        ((TimerThread.TimerThreadListener) listener.get(timer.get(notepad))).onTimeout(); // as when a minute has passed
        TextView clock = notepad.findViewById(R.id.speaker_clock);
        await(() -> clock.getText().toString().equals("00:01"));
    }

    @Test
    public void longPressTurnsTheLaserPenOnAndOpensTheTouchpad() throws Exception {
        openMain();
        // A down with no up, followed by 3 s of main-looper idling, lets the long-press timeout
        // pass.
        touch(notepad.findViewById(R.id.imageview_slide), MotionEvent.ACTION_DOWN, 100, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(pcServers.get(0).awaitReceived("17"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof TouchpadDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private AlertDialog enterPassword(AlertDialog previous, String password) throws Exception {
        // Waits for a showing dialog other than the previous one, so a dialog from an earlier
        // round is not mistaken for the next one.
        AlertDialog dialog = await(() -> {
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return latest != previous && latest.isShowing() ? latest : null;
        });
        assertEquals(notepad.getString(R.string.input_password), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.title)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the next round starts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void passwordChallengeIsAnsweredWithTheHashedPassword() throws Exception {
        PcServer pc = startPc("PC", 29898).setPassword("secret");
        openMain();
        // A blank password must send no answer (message 12) within the 500 ms that follow.
        AlertDialog dialog = enterPassword(null, " ");
        Thread.sleep(500);
        assertFalse(pc.received().stream().anyMatch(entry -> entry.startsWith("12")));

        pc.send(new byte[] {6}); // a reject asks again
        dialog = enterPassword(dialog, "wrong");
        assertTrue(pc.awaitReceived("12 rejected"));
        // "accepted" means the hash matched PcServer's SHA-1 of the password and salt, hashed
        // again together with the random bytes.
        enterPassword(dialog, "secret");
        assertTrue(pc.awaitReceived("12 accepted"));
    }

    @Test
    public void longNotesArriveWholeAndUnknownMessagesAreSkipped() throws Exception {
        // (each slide image of the stand-in is a few KB: the test above reads it over several reads too)
        openMain();
        PcServer pc = pcServers.get(0);
        // The note is 1 + 2 × 1250 = 2501 bytes, so it spans three 1024-byte reads.
        pc.setNote(2, "x" + "\u00e9".repeat(1250)); // two bytes a character, one across each 1024-byte read
        // This is an unrequested message of type 9 with three bytes; the note that is read later
        // must still parse after it.
        pc.send(new byte[] {9, 1, 2, 3});
        // Gives the unknown message time to reach the app before the note is requested.
        Thread.sleep(300);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        TextView notes = notepad.findViewById(R.id.speaker_note);
        await(() -> notes.getText().toString().equals(pc.note(2)));
    }
}
