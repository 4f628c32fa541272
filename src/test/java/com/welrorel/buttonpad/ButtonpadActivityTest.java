package com.welrorel.buttonpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welrorel.AppTestBase;
import com.welrorel.R;
import com.welrorel.common.TouchpadDialog;
import com.welrorel.message.KeyboardMessage;
import com.welrorel.message.MouseMessage;
import com.welrorel.message.PasswordMessage;
import com.welrorel.message.SetPointerMessage;
import com.welrorel.stubs.PcServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ButtonpadActivityTest extends AppTestBase {

    private ButtonpadActivity buttonpad;
    private PcServer pc;

    private void open() throws Exception {
        buttonpad = tab(openMain(), "buttonpad", ButtonpadActivity.class).setup().get();
        pc = pcServers.get(0);
    }

    private Button click(int id) {
        Button button = buttonpad.findViewById(id);
        button.performClick();
        return button;
    }

    private void key(int keyCode) {
        // onKeyDown is called directly, as a press of that key would call it.
        buttonpad.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** The touchpad that the last click opened; it is closed by dismissing it. */
    private Dialog touchpad() {
        // The last dialog has to be a showing TouchpadDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TouchpadDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void drag(Dialog touchpad, int action, float x, float y) {
        // The touch surface is the first child of the dialog's content view.
        View pad = ((ViewGroup) touchpad.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void previousAndNextButtonsAndVolumeKeysChangeSlides() throws Exception {
        open();
        click(R.id.next_slide);
        click(R.id.previous_slide);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        // Volume down sends what next does (5) and volume up what previous does (4), each followed
        // by 15 and 14.
        assertTrue(pc.awaitReceived("5", "15", "14", "4", "15", "14", "5", "15", "14", "4", "15", "14"));
    }

    @Test
    public void startButtonStartsAndEscapesTheShow() throws Exception {
        open();
        // click returns the button, whose label has already changed. The first click sends 1, 15
        // and 14, and the second sends 6 and ends the show.
        assertEquals(buttonpad.getString(R.string.escape_from_show), click(R.id.show_from_current_slide).getText());
        assertTrue(pc.awaitReceived("1", "15", "14"));
        assertEquals(buttonpad.getString(R.string.start_show_from_current_slide), click(R.id.show_from_current_slide).getText());
        assertTrue(pc.awaitReceived("6"));
        assertFalse(pc.showRunning());
    }

    @Test
    public void blackScreenSendsTheBKeyAndToggles() throws Exception {
        open();
        assertEquals(buttonpad.getString(R.string.restore_screen), click(R.id.black_screen).getText());
        // Both clicks send the same key message, 66, and only the label toggles.
        assertTrue(pc.awaitReceived("19 66 0 0"));
        assertEquals(buttonpad.getString(R.string.black_screen), click(R.id.black_screen).getText());
        assertTrue(pc.awaitReceived("19 66 0 0", "19 66 0 0"));
    }

    @Test
    public void pensNeedARunningShowAndOpenTheTouchpad() throws Exception {
        open();
        click(R.id.laser_pen);
        click(R.id.draw_pen);
        click(R.id.erase_pen);
        // With no show running, each pen only shows a toast: three in all. After 300 ms the server
        // has still seen nothing but the connect.
        assertEquals(buttonpad.getString(R.string.not_start_slide_show), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        Thread.sleep(300);
        assertEquals(List.of("connected"), pc.received());

        click(R.id.show_from_current_slide);
        click(R.id.laser_pen);
        assertTrue(pc.awaitReceived("1", "15", "14", "17"));
        touchpad().dismiss();
        click(R.id.draw_pen);
        // Dismissing the laser touchpad sends 18. The draw pen then sends 1, 15 and 14, and after
        // them pointer 2.
        assertTrue(pc.awaitReceived("18", "1", "15", "14", "8 2"));
        touchpad().dismiss();
        click(R.id.erase_pen);
        assertTrue(pc.awaitReceived("8 1", "8 5"));
        touchpad().dismiss();
        assertTrue(pc.awaitReceived("8 5", "8 1"));
    }

    @Test
    public void touchpadMovesThePointerAndDrawsStrokes() throws Exception {
        open();
        click(R.id.show_from_current_slide);
        click(R.id.laser_pen);
        Dialog laser = touchpad();
        drag(laser, MotionEvent.ACTION_DOWN, 100, 100);
        drag(laser, MotionEvent.ACTION_MOVE, 110, 95);
        drag(laser, MotionEvent.ACTION_MOVE, 130, 80);
        drag(laser, MotionEvent.ACTION_UP, 130, 80);
        laser.dismiss();
        // Moves are sent as steps from the previous point: (110-100, 95-100) = (10, -5) and
        // (130-110, 80-95) = (20, -15). Down and up send nothing with the laser.
        assertTrue(pc.awaitReceived("17", "20 1 0 10 -5", "20 1 0 20 -15", "18"));

        click(R.id.draw_pen);
        Dialog pen = touchpad();
        drag(pen, MotionEvent.ACTION_DOWN, 50, 50);
        drag(pen, MotionEvent.ACTION_MOVE, 60, 70);
        drag(pen, MotionEvent.ACTION_UP, 60, 70);
        pen.dismiss();
        // With the draw pen, down sends flag 2 at (0, 0), the move sends the step (10, 20), and up
        // sends flag 4.
        assertTrue(pc.awaitReceived("8 2", "20 2 0 0 0", "20 1 0 10 20", "20 4 0 0 0", "8 1"));

        click(R.id.laser_pen);
        // Choosing the laser while the draw pen is set first sends pointer 1.
        assertTrue(pc.awaitReceived("8 1", "17"));
    }

    @Test
    public void messagesHaveTheirWireLayout() {
        assertArrayEquals(new byte[] {19, 66, 0, 0}, new KeyboardMessage((byte) 66, (byte) 0, (byte) 0).writeToBytes());
        // Shorts are big-endian: -3 is 0xfffd, giving -1, -3, and 300 is 0x012c, giving 1, 44. The
        // move flag takes the two bytes 0, 1.
        assertArrayEquals(new byte[] {20, 0, 1, 0, 0, -1, -3, 1, 44},
                new MouseMessage(MouseMessage.MOUSEEVENTF_MOVE, (short) 0, (short) -3, (short) 300).writeToBytes());
        assertArrayEquals(new byte[] {8, 5}, new SetPointerMessage(SetPointerMessage.POINTER_ERASER).writeToBytes());
        // Type 12, then a four-byte length of 3, then the bytes themselves.
        assertArrayEquals(new byte[] {12, 0, 0, 0, 3, 7, 8, 9}, new PasswordMessage(new byte[] {7, 8, 9}).writeToBytes());
    }
}
