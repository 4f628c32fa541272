package com.welrorel.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrorel.AppTestBase;
import com.welrorel.MainActivity;
import com.welrorel.R;
import com.welrorel.stubs.PcServer;
import com.welrorel.transport.RemoteCommander;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTestBase {

    @Test
    public void showsTheCurrentServer() throws Exception {
        SettingActivity settings = tab(openMain(), "settings", SettingActivity.class).setup().get();
        TextView status = settings.findViewById(R.id.textview_connection_status);
        // The whole status text is compared, newlines included.
        assertEquals("Server: localhost\nIP: 127.0.0.1\nPort: 29898", status.getText().toString());
    }

    /** The settings tab after the PC went away and a slide command noticed it. */
    private ActivityController<SettingActivity> settingsAfterLostConnection() throws Exception {
        MainActivity main = openMain();
        // After the stop, the slide command goes to a connection that is gone; the test then waits
        // for the status to turn false.
        pcServers.get(0).stop();
        RemoteCommander.showNextSlide();
        await(() -> !Preferences.getConnectionStatus());
        // The tab is created only after the loss, so it starts in the lost-connection state.
        return tab(main, "settings", SettingActivity.class).setup();
    }

    @Test
    public void repairReconnectsAndRestartsTheTransportThreads() throws Exception {
        SettingActivity settings = settingsAfterLostConnection().get();
        View repair = settings.findViewById(R.id.button_repair_connection);
        assertTrue(repair.isShown());
        // The new PC takes the same port, 29898, before the click, so the repair can reach it.
        PcServer back = startPc("PC", 29898);
        repair.performClick();
        await(() -> settings.findViewById(R.id.textview_connection_status).isShown());
        assertFalse(repair.isShown());
        // A slide command reaching the new PC shows that the transport threads were restarted.
        RemoteCommander.showNextSlide();
        assertTrue(back.awaitReceived("5", "15", "14"));
    }

    @Test
    public void repairWithThePcStillAwayFailsAndTheTabStillCloses() throws Exception {
        ActivityController<SettingActivity> controller = settingsAfterLostConnection();
        View repair = controller.get().findViewById(R.id.button_repair_connection);
        repair.performClick();
        String failed = controller.get().getString(R.string.connect_failed);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // After a failed repair the button stays visible, so the user can try again.
        assertTrue(repair.isShown());
        // Closing the tab after the failed repair must not throw.
        controller.pause().stop().destroy();
    }

    @Test
    public void touchpadSettingsAreSavedOnPause() throws Exception {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        ((CheckBox) controller.get().findViewById(R.id.tap_to_click)).setChecked(false);
        ((SeekBar) controller.get().findViewById(R.id.mouse_sensitivity)).setProgress(80);
        // Pausing the activity is what saves the checkbox and seek bar values.
        controller.pause();

        // Preferences are reloaded before the second activity is built, so the checks see what the
        // pause stored.
        forgetPreferences();
        Preferences.init(RuntimeEnvironment.getApplication());
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.tap_to_click)).isChecked());
        assertEquals(80, ((SeekBar) again.findViewById(R.id.mouse_sensitivity)).getProgress());
        // tap_speed was not changed and must read 200 after the reload.
        assertEquals(200, ((SeekBar) again.findViewById(R.id.tap_speed)).getProgress());
    }

    @Test
    public void shareOffersAChooserForTheShareText() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.button_share).performClick();
        // The click must start a chooser that wraps a plain-text send of share_message.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(settings.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
