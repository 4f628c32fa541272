package com.welrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.welrorel.buttonpad.ButtonpadActivity;
import com.welrorel.notepad.NotepadActivity;
import com.welrorel.setting.Preferences;
import com.welrorel.setting.SettingActivity;
import com.welrorel.stubs.PcServer;
import com.welrorel.transport.NoteTextBlockingQueue;
import com.welrorel.transport.OutgoingMessageQueue;
import com.welrorel.transport.RemoteCommander;
import com.welrorel.transport.SlideImageBlockingQueue;
import com.welrorel.transport.TcpConnection;
import com.welrorel.transport.TcpConnectionManager;
import com.welrorel.transport.TcpConnectionReceiverThread;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class MainActivityTest extends AppTestBase {

    @Test
    public void tabsOpenAtThePreferredMode() throws Exception {
        MainActivity main = openMain();
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        assertEquals("notepad", tabs.getCurrentTabSpec().getTag());
        assertEquals(NotepadActivity.class.getName(), shadowOf(tabs.getSpecByTag("notepad")).getContentAsIntent().getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(), shadowOf(tabs.getSpecByTag("settings")).getContentAsIntent().getComponent().getClassName());

        // Opening the buttonpad tab makes it the preferred mode, so a new MainActivity then opens
        // on that tab.
        tab(main, "buttonpad", ButtonpadActivity.class).setup();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("buttonpad", shadowOf(again.getTabHost()).getCurrentTabSpec().getTag());
    }

    @Test
    public void transportThreadsCarryCommandsAndRepliesUntilTheConnectionDrops() throws Exception {
        MainActivity main = openMain();
        PcServer pc = pcServers.get(0);
        tab(main, "buttonpad", ButtonpadActivity.class).setup().get().findViewById(R.id.next_slide).performClick();
        // A next-slide click sends 5, then 15 and 14.
        assertTrue(pc.awaitReceived("5", "15", "14"));
        TextView notes = notepad.findViewById(R.id.speaker_note);
        // Waits until the notepad shows the note the PC server gives for slide 2.
        await(() -> pc.note(2).equals(notes.getText().toString()));

        // After the server drops the client, the next command cannot be sent, and the connection
        // status becomes false.
        pc.dropClients();
        assertTrue(pc.awaitReceived("closed"));
        RemoteCommander.showNextSlide();
        await(() -> !Preferences.getConnectionStatus());
    }

    @Test
    public void settingsClosingEndsTheConnection() throws Exception {
        MainActivity main = openMain();
        // Destroying the settings tab closes the connection, so the server sees "connected" and
        // then "closed".
        tab(main, "settings", SettingActivity.class).setup().pause().stop().destroy();
        assertTrue(pcServers.get(0).awaitReceived("connected", "closed"));
    }

    @Test
    public void presentationMessagesOutsideTheRangeOrOfflineQueueNothingAndSlideChangesAskForImageAndNote() {
        // The status is set by hand with no connection, so sent messages only land in the queue.
        Preferences.setConnectionStatus(true);
        // 24 and -1 lie outside the accepted range, so they are refused and nothing is queued.
        assertFalse(RemoteCommander.sendPresentationMessage((byte) 24));
        assertFalse(RemoteCommander.sendPresentationMessage((byte) -1));
        assertTrue(OutgoingMessageQueue.isEmpty());

        assertTrue(RemoteCommander.sendPresentationMessage((byte) 5));
        assertTrue(RemoteCommander.sendPresentationMessage((byte) 17));
        // 5 queues three messages (5, 15, 14) and 17 queues one, so four come out in this order.
        for (int expected : new int[] {5, 15, 14, 17}) {
            assertArrayEquals(new byte[] {(byte) expected}, OutgoingMessageQueue.take());
        }
        assertTrue(OutgoingMessageQueue.isEmpty());

        Preferences.setConnectionStatus(false);
        assertFalse(RemoteCommander.sendPresentationMessage((byte) 5));
        assertTrue(OutgoingMessageQueue.isEmpty());
    }

    /** Starts a taker on the empty queue, then hands it a value from another thread. */
    private static void handOver(Runnable take, Runnable put) throws Exception {
        Thread taker = new Thread(take);
        taker.start();
        // 200 ms lets the taker block in take before anything is put. If it is still alive after 5
        // s, take never returned.
        Thread.sleep(200);
        new Thread(put).start();
        taker.join(5000);
        assertFalse(taker.isAlive());
    }

    @Test
    public void aTakeWaitingOnAnEmptyQueueGetsWhatIsPutLater() throws Exception {
        // A lambda may only write into the elements of an array it captures, not into its local
        // variables.
        Object[] taken = new Object[3];
        File image = new File("slide.png");
        handOver(() -> taken[0] = NoteTextBlockingQueue.take(), () -> NoteTextBlockingQueue.put("note"));
        handOver(() -> taken[1] = SlideImageBlockingQueue.take(), () -> SlideImageBlockingQueue.put(image));
        handOver(() -> taken[2] = OutgoingMessageQueue.take(), () -> OutgoingMessageQueue.offer(new byte[] {5}));
        assertEquals("note", taken[0]);
        assertEquals(image, taken[1]);
        assertArrayEquals(new byte[] {5}, (byte[]) taken[2]);
    }

    @Test
    public void receiverThreadFramesEachMessageAndEndsWhenTheServerCloses() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        TcpConnectionReceiverThread.ServerConnectionListener listener = new TcpConnectionReceiverThread.ServerConnectionListener() {
            @Override
            public void onServerResponse(byte msgType, int rows, int length, byte[][] payload) {
                // The payload arrives in rows of 1024 bytes, and a space marks the start of each
                // row. For 2000 bytes, row 0 holds 1024 bytes (500 '0', 500 '1', 24 '2') and row 1
                // holds 976 (476 '2', 500 '3').
                StringBuilder entry = new StringBuilder(msgType + " " + length);
                for (int i = 0; i < length; i++) {
                    entry.append(i % 1024 == 0 ? " " : "").append((char) payload[i / 1024][i % 1024]);
                }
                received.add(entry.toString());
            }

            @Override
            public int onServerNotResponse() {
                return 0;
            }
        };
        try (ServerSocket server = new ServerSocket(29897)) {
            // Nothing listens on port 1, so that connection is not active.
            assertFalse(new TcpConnection(null, "127.0.0.1", (short) 1).isTcpConnectionActive());
            assertTrue(TcpConnectionManager.getInstance().newTcpConnection(null, "127.0.0.1", (short) 29897));
            TcpConnectionReceiverThread thread = new TcpConnectionReceiverThread(listener);
            thread.start();
            try (Socket pc = server.accept()) {
                DataOutputStream out = new DataOutputStream(pc.getOutputStream());
                // Each frame is one type byte and a four-byte big-endian length, then the body.
                // 0x1770 is 6000 and 0x07d0 is 2000.
                out.write(new byte[] {2, 0, 0, 0, 3, 'a', 'b', 'c', 5, 0, 0, 0, 0}); // two messages in one segment
                out.write(new byte[] {3, 0, 0, 0x17, 0x70}); // 6000 bytes: too big, skipped
                out.write(new byte[6000]);
                out.write(new byte[] {3, 0, 0, 0x07, (byte) 0xd0}); // 2000 bytes in short pieces
                // The 2000-byte body goes out as four 500-byte pieces, with a flush and a pause
                // between them, so it arrives over several reads.
                for (int i = 0; i < 4; i++) {
                    out.flush();
                    Thread.sleep(100);
                    out.write(("" + i).repeat(500).getBytes());
                }
                out.write(new byte[] {6, 0, 0, 0, 0});
                out.flush();
                // Four entries are expected, because the 6000-byte frame yields none.
                await(() -> received.size() == 4);
            }
            // The socket closed when the try block ended, and the thread has to end within 5 s.
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertEquals(List.of("2 3 abc", "5 0", "3 2000 " + "0".repeat(500) + "1".repeat(500) + "2".repeat(24)
                    + " " + "2".repeat(476) + "3".repeat(500), "6 0"), received);
            assertFalse(TcpConnectionManager.getInstance().getTcpConnection().isTcpConnectionActive());
        }
    }
}
