package com.welrorel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.welrorel.AppTestBase;
import com.welrorel.MainActivity;
import com.welrorel.R;
import com.welrorel.WelroRelApplication;
import com.welrorel.setting.Preferences;
import com.welrorel.stubs.PcServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void appStartsAtTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WelroRelApplication);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welrorel");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertTrue(login.findViewById(R.id.button_connect).isShown());
        assertTrue(login.findViewById(R.id.button_auto_connect).isShown());
        assertTrue(login.findViewById(R.id.listview_saved_servers).isShown());
    }

    @Test
    public void connectByAddressOpensTheMainScreen() throws Exception {
        PcServer pc = startPc("PC", 29898);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = login(login, "127.0.0.1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(pc.awaitReceived("connected"));
        assertEquals("127.0.0.1", Preferences.getServerIpAddress());
        assertEquals("127.0.0.1", Preferences.getHostVector().get(0).getIp());
    }
}
