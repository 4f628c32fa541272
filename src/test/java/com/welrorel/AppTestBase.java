package com.welrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.welrorel.common.PresentationStatus;
import com.welrorel.login.DiscoverThread;
import com.welrorel.login.LoginActivity;
import com.welrorel.notepad.NotepadActivity;
import com.welrorel.setting.Preferences;
import com.welrorel.stubs.PcServer;
import com.welrorel.transport.NoteTextBlockingQueue;
import com.welrorel.transport.OutgoingMessageQueue;
import com.welrorel.transport.SlideImageBlockingQueue;
import com.welrorel.transport.TcpConnection;
import com.welrorel.transport.TcpConnectionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and ends what a test left running, so that tests stay apart. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Servers started through startPc; each is stopped after every test.
     */
    protected final List<PcServer> pcServers = new ArrayList<>();
    protected NotepadActivity notepad;

    protected PcServer startPc(String name, int port) throws Exception {
        PcServer pc = new PcServer(name, port).start();
        pcServers.add(pc);
        return pc;
    }

    /** Builds a tab's activity from the tab's intent, as TabHost starts it. */
    protected static <T extends Activity> ActivityController<T> tab(MainActivity main, String tag, Class<T> activity) {
        return Robolectric.buildActivity(activity, shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
    }

    /** Idles the main looper until the condition gives a value other than null or false (20 s at most). */
    protected static <T> T await(Callable<T> condition) throws Exception {
        // 200 rounds of 100 ms give 20 s. The looper is idled before each check, so work posted to
        // the main thread runs before the condition is read.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // A Boolean condition ends only on true, and any other type ends on the first non-null
            // value.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Connects by address from the login screen; returns the intent that opens the main screen. */
    protected static Intent login(LoginActivity login, String address) throws Exception {
        ((EditText) login.findViewById(R.id.edittext_ip)).setText(address);
        login.findViewById(R.id.button_connect).performClick();
        // The main screen may open only after the connect click's work has run, so the next
        // started activity is awaited rather than read at once.
        return await(() -> shadowOf(login).getNextStartedActivity());
    }

    /** From the app's start to the main screen, connected to the PC stand-in on 29898. */
    protected MainActivity openMain() throws Exception {
        // A test that started its own servers keeps them, and only otherwise is one started on
        // 29898.
        if (pcServers.isEmpty()) {
            startPc("PC", 29898);
        }
        Intent main = login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "127.0.0.1");
        // the notepad is the first tab: Android starts it while MainActivity adds its tabs
        notepad = Robolectric.buildActivity(NotepadActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @After
    public void endWhatRuns() throws Exception {
        // Discovery threads keep running after a test, so each is paused while holding its pause
        // lock and then has its socket closed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DiscoverThread) {
                DiscoverThread discover = (DiscoverThread) thread;
                synchronized (discover.getPauseLock()) {
                    discover.setPaused(true);
                }
                discover.closeSocket();
            }
        }
        // Closing the socket of the shared connection lets the next test connect anew.
        TcpConnection connection = TcpConnectionManager.getInstance().getTcpConnection();
        if (connection != null && connection.getSocket() != null) {
            connection.getSocket().close();
        }
        for (PcServer pc : pcServers) {
            pc.stop();
        }
        // a sender thread ends when it finds its connection closed
        for (int i = 0; i < 50 && senderThreadRuns(); i++) {
            if (OutgoingMessageQueue.isEmpty()) {
                OutgoingMessageQueue.offer(new byte[] {5});
            }
            Thread.sleep(100);
        }
        // These queues are static, so anything left in them would reach the next test.
        clear(OutgoingMessageQueue.class);
        clear(NoteTextBlockingQueue.class);
        clear(SlideImageBlockingQueue.class);
        forgetPreferences();
        Preferences.setConnectionStatus(false);
        // The presentation state is static too, and goes back to its starting values.
        PresentationStatus.mSlideState = PresentationStatus.SLIDE_SHOW_NOT_START;
        PresentationStatus.mDrawPenState = PresentationStatus.DRAW_PEN_CLOSED;
        PresentationStatus.mRedSpotState = PresentationStatus.RED_SPOT_OFF;
    }

    /** Makes the next Preferences.init load the settings anew, as a new start of the app does. */
    protected static void forgetPreferences() throws Exception {
        // The field is private and static, so reflection sets it to null.
        Field prefs = Preferences.class.getDeclaredField("mSharedPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    private static boolean senderThreadRuns() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The sender is found by its thread name.
            if (thread.getName().equals("TransportSenderThread")) {
                return true;
            }
        }
        return false;
    }

    private static void clear(Class<?> queueHolder) throws Exception {
        // Each holder class keeps its queue in a static field named mQueue.
        Field queue = queueHolder.getDeclaredField("mQueue");
        queue.setAccessible(true);
        ((Collection<?>) queue.get(null)).clear();
    }
}
