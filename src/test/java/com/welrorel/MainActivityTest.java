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
import com.welrorel.transport.OutgoingMessageQueue;
import com.welrorel.transport.RemoteCommander;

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

        tab(main, "buttonpad", ButtonpadActivity.class).setup();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("buttonpad", shadowOf(again.getTabHost()).getCurrentTabSpec().getTag());
    }

    @Test
    public void transportThreadsCarryCommandsAndRepliesUntilTheConnectionDrops() throws Exception {
        MainActivity main = openMain();
        PcServer pc = pcServers.get(0);
        tab(main, "buttonpad", ButtonpadActivity.class).setup().get().findViewById(R.id.next_slide).performClick();
        assertTrue(pc.awaitReceived("5", "15", "14"));
        TextView notes = notepad.findViewById(R.id.speaker_note);
        await(() -> pc.note(2).equals(notes.getText().toString()));

        pc.dropClients();
        assertTrue(pc.awaitReceived("closed"));
        RemoteCommander.showNextSlide();
        await(() -> !Preferences.getConnectionStatus());
    }

    @Test
    public void settingsClosingEndsTheConnection() throws Exception {
        MainActivity main = openMain();
        tab(main, "settings", SettingActivity.class).setup().pause().stop().destroy();
        assertTrue(pcServers.get(0).awaitReceived("connected", "closed"));
    }

    @Test
    public void presentationMessagesOutsideTheRangeOrOfflineQueueNothingAndSlideChangesAskForImageAndNote() {
        Preferences.setConnectionStatus(true);
        assertFalse(RemoteCommander.sendPresentationMessage((byte) 24));
        assertFalse(RemoteCommander.sendPresentationMessage((byte) -1));
        assertTrue(OutgoingMessageQueue.isEmpty());

        assertTrue(RemoteCommander.sendPresentationMessage((byte) 5));
        assertTrue(RemoteCommander.sendPresentationMessage((byte) 17));
        for (int expected : new int[] {5, 15, 14, 17}) {
            assertArrayEquals(new byte[] {(byte) expected}, OutgoingMessageQueue.take());
        }
        assertTrue(OutgoingMessageQueue.isEmpty());

        Preferences.setConnectionStatus(false);
        assertFalse(RemoteCommander.sendPresentationMessage((byte) 5));
        assertTrue(OutgoingMessageQueue.isEmpty());
    }
}
