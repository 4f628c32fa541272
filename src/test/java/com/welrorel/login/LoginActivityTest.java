package com.welrorel.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.AppTestBase;
import com.welrorel.MainActivity;
import com.welrorel.R;
import com.welrorel.WelroRelApplication;
import com.welrorel.setting.HostIpPortLinkedList;
import com.welrorel.setting.Preferences;
import com.welrorel.stubs.PcServer;
import com.welrorel.stubs.UpdateServer;
import com.welrorel.transport.HostIpPort;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void wifiConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as connected, so the login screen searches for servers when it starts.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String connectedTo(Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Reads the address saved by the connection that opened the main screen.
        return Preferences.getServerIpAddress() + ":" + Preferences.getServerPort();
    }

    @Test
    public void appStartsAtTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WelroRelApplication);
        // The launch intent for the package has to build the login screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welrorel");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertTrue(login.findViewById(R.id.button_connect).isShown());
        assertTrue(login.findViewById(R.id.button_auto_connect).isShown());
        assertTrue(login.findViewById(R.id.listview_saved_servers).isShown());
    }

    @Test
    public void connectByAddressOpensTheMainScreenOrToastsOnAWrongAddress() throws Exception {
        PcServer pc = startPc("PC", 29898);
        assertEquals("127.0.0.1:29898", connectedTo(login(start(), "127.0.0.1")));
        assertTrue(pc.awaitReceived("connected"));
        assertTrue(Preferences.getConnectionStatus());
        // The host just used heads the saved list.
        assertEquals("127.0.0.1", Preferences.getHostVector().get(0).getIp());

        LoginActivity login = start();
        ((TextView) login.findViewById(R.id.edittext_ip)).setText("127.0.0.2");
        // With the server stopped, the connect fails, so a toast shows and nothing is started.
        pc.stop();
        login.findViewById(R.id.button_connect).performClick();
        String failed = login.getString(R.string.failed_connect_server_auto);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void recentServersAreListedNewestFirstAndConnectOnTap() throws Exception {
        PcServer pc = startPc("PC", 29898);
        login(start(), "127.0.0.1");
        // The test expects this second login to reach the same server as well, which is why three
        // connects are counted below.
        login(start(), "127.0.0.2");

        LoginActivity login = start();
        ListView saved = login.findViewById(R.id.listview_saved_servers);
        assertEquals(2, saved.getAdapter().getCount());
        assertEquals("127.0.0.2", ((HostIpPort) saved.getAdapter().getItem(0)).getIp());
        assertEquals("127.0.0.1", ((HostIpPort) saved.getAdapter().getItem(1)).getIp());
        // Item 1 is the older entry, 127.0.0.1.
        shadowOf(saved).performItemClick(1);
        assertEquals("127.0.0.1:29898", connectedTo(await(() -> shadowOf(login).getNextStartedActivity())));
        assertEquals(3, pc.received().stream().filter("connected"::equals).count());
    }

    @Test
    public void discoveryConnectsToTheOnlyServer() throws Exception {
        PcServer pc = startPc("PC-A", 29901);
        wifiConnected();
        LoginActivity login = start();
        // With exactly one server found, the login screen connects without a tap.
        assertEquals("127.0.0.1:29901", connectedTo(await(() -> shadowOf(login).getNextStartedActivity())));
        assertTrue(pc.awaitReceived("connected"));
        assertEquals("PC-A", Preferences.getServerHostname());
    }

    @Test
    public void discoveryListsSeveralServersToPickFrom() throws Exception {
        startPc("PC-A", 29901);
        PcServer pcB = startPc("PC-B", 29902);
        wifiConnected();
        LoginActivity login = start();
        ListView discovered = login.findViewById(R.id.listview_discovered_servers);
        await(() -> discovered.isShown() && discovered.getAdapter().getCount() == 2);
        // The discovered list has no fixed order, so the index is picked by hostname.
        int b = ((HostIpPort) discovered.getAdapter().getItem(0)).getHostname().equals("PC-B") ? 0 : 1;
        shadowOf(discovered).performItemClick(b);
        assertEquals("127.0.0.1:29902", connectedTo(await(() -> shadowOf(login).getNextStartedActivity())));
        assertTrue(pcB.awaitReceived("connected"));
    }

    @Test
    public void noServerFoundAsksToSearchAgainAndCancelOrBackShowsTheManualInput() throws Exception {
        wifiConnected();
        LoginActivity login = start();
        login.findViewById(R.id.button_auto_connect).performClick();
        // The manual input is hidden while the search runs.
        assertFalse(login.findViewById(R.id.button_connect).isShown());
        String title = login.getString(R.string.find_server_title);
        AlertDialog[] dialog = new AlertDialog[1];
        // Matches only a showing "find server" dialog other than the one last handled, so each
        // round waits for a fresh dialog.
        Callable<AlertDialog> next = () -> {
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != dialog[0] && latest.isShowing()
                    && title.equals(shadowOf(latest).getTitle().toString()) ? latest : null;
        };
        // Positive searches again and brings up a new dialog. Negative ends the search and brings
        // back the manual input.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            dialog[0] = await(next);
            dialog[0].getButton(button).performClick();
        }
        await(() -> login.findViewById(R.id.button_connect).isShown());
        assertTrue(login.findViewById(R.id.button_auto_connect).isEnabled());

        login.findViewById(R.id.button_auto_connect).performClick();
        dialog[0] = await(next);
        // Back on the dialog acts as cancel does.
        dialog[0].onBackPressed();
        await(() -> login.findViewById(R.id.button_connect).isShown());
    }

    @Test
    public void wifiOffIsTurnedOnAndWhenItNeverConnectsTheWifiSettingsAreOffered() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The app turns Wi-Fi on at start. No connection is ever reported, so the netstate dialog
        // offers the Wi-Fi settings.
        wifi.setWifiEnabled(false);
        LoginActivity login = start();
        await(wifi::isWifiEnabled);
        AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(login.getString(R.string.netstate), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, await(() -> shadowOf(login).getNextStartedActivity()).getAction());
    }

    @Test
    public void newerVersionIsOfferedAndDownloadedForInstall() throws Exception {
        UpdateServer server = new UpdateServer(2, "2.0").start();
        try {
            LoginActivity login = start();
            // A newer version than the installed one is offered in a dialog.
            AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(login.getString(R.string.new_version_found), shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent install = await(() -> shadowOf(login).getNextStartedActivity());
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The download lands in external storage under this name, and the install intent
            // points at that file.
            File apk = new File(Environment.getExternalStorageDirectory(), "updatepptmobile.apk");
            assertEquals(Uri.fromFile(apk), install.getData());
            assertArrayEquals(server.apk(), Files.readAllBytes(apk.toPath()));
        } finally {
            // Stopping in finally frees the server's port for later tests even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test
    public void sameVersionShowsNothingAndTheUpdateCheckEnds() throws Exception {
        UpdateServer server = new UpdateServer(1, "1.0").start();
        try {
            start();
            // The check runs on a thread named UpdateThread. Waiting for it to end means a late
            // dialog cannot slip past the assertion.
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("UpdateThread")));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop();
        }
    }

    @Test
    public void backOncePromptsForASecondPress() {
        LoginActivity login = start();
        // The first back press is consumed: it shows a toast and the activity keeps running.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(login.getString(R.string.press_twice_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void recentHostsKeepFiveNewestFirstOneEachNameAcrossAStart() throws Exception {
        // After seven hosts, the list holds the newest five, pc6 down to pc2. Adding pc4 again
        // moves it to the front with its new address, so pc2 stays and the size stays 5.
        for (int i = 0; i < 7; i++) {
            Preferences.setServerHost(new HostIpPort("pc" + i, "10.0.0." + i, (short) 29898));
        }
        Preferences.setServerHost(new HostIpPort("pc4", "10.0.0.44", (short) 29898));
        // The list is read back after a fresh init, so it has to have been saved.
        forgetPreferences();
        Preferences.init(RuntimeEnvironment.getApplication());
        List<String> hosts = new ArrayList<>();
        for (HostIpPort host : Preferences.getHostVector()) {
            hosts.add(host.getHostname() + "@" + host.getIp());
        }
        assertEquals(List.of("pc4@10.0.0.44", "pc6@10.0.0.6", "pc5@10.0.0.5", "pc3@10.0.0.3", "pc2@10.0.0.2"), hosts);
    }

    @Test
    public void hostListFindsAndRemovesByHostName() {
        HostIpPortLinkedList list = new HostIpPortLinkedList();
        list.add(new HostIpPort("pc", "10.0.0.1", (short) 1));
        // Hosts are matched by hostname alone, so a different address or port, or a null address,
        // still matches.
        assertTrue(list.contains(new HostIpPort("pc", "10.0.0.9", (short) 2)));
        assertFalse(list.remove(new HostIpPort("other", "10.0.0.1", (short) 1)));
        assertTrue(list.remove(new HostIpPort("pc", null, (short) 0)));
        assertTrue(list.isEmpty());
    }

    @Test
    public void discoveryIgnoresDatagramsThatAreNotServerInfo() throws Exception {
        List<String> found = new ArrayList<>();
        // The proxy records only found servers. Methods returning int get 0 and the rest get null.
        DiscoverThread.DiscoverListener listener = (DiscoverThread.DiscoverListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {DiscoverThread.DiscoverListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onHaveDiscoveredOneServer")) {
                        found.add(args[0] + " " + args[1] + " " + args[2]);
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
        DiscoverThread discover = new DiscoverThread(RuntimeEnvironment.getApplication(), listener);
        // handleReceivedPacket is private and is called by reflection, so no socket is needed.
        Method handle = DiscoverThread.class.getDeclaredMethod("handleReceivedPacket", DatagramPacket.class);
        handle.setAccessible(true);
        // A type other than 0 and a magic other than 129388 are both ignored.
        handle.invoke(discover, serverInfo(129388, 11));
        handle.invoke(discover, serverInfo(129389, 0));
        assertTrue(found.isEmpty());
        handle.invoke(discover, serverInfo(129388, 0));
        assertEquals(List.of("PC 127.0.0.1 29901"), found);
    }

    private static DatagramPacket serverInfo(int magic, int type) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(magic);
        out.writeByte(type);
        // The reported port, 29901, is 0x74cd, and the reported address comes from the datagram's
        // sender, not from its port 29899.
        out.write(new byte[] {0, 0x74, (byte) 0xcd, 1, 1, 2, 'P', 'C'});
        return new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getByName("127.0.0.1"), 29899);
    }
}
