/*
 * Runs on a background thread in two phases: it first polls once a second until Wi-Fi is connected
 * or the device's own access point is enabled, then multicasts discovery requests and reads
 * server-info replies. Every step is reported to a DiscoverListener, and after a silent round the
 * value returned by onHaveNotDiscoveredAnyServer decides whether to send again, idle or stop. Both
 * phases check mPaused under mPauseLock before each pass. A caller that clears mPaused must call
 * notify on that lock to wake a waiting thread. isWifiApEnabled sets mIsApEnabled, which later
 * makes the socket bind to the access-point interface.
 */
package com.welrorel.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.welrorel.common.NetworkConstants;
import com.welrorel.message.ImClientMessage;
import com.welrorel.message.IncomingMessageConstants;
import com.welrorel.message.ServerInfoMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class DiscoverThread extends Thread {
    public interface DiscoverListener {

        public void onWifiHaveConnectedNetwork();

        public void onWifiIsConnectingNetwork();

        public void onWifiIsDisconnected();

        public void onWifiFunctionalityClosed();

        public void onWifiHaveFailedConnectingNetwork();

        public void onHaveDiscoveredOneServer(String serverName, String serverAddress, short port);

        public void onHaveFinishedDiscoveredServers();

        public int onHaveNotDiscoveredAnyServer();

        public void onHaveStartedDiscoveringServers();

        public void onHaveStartedDiscoveringWifiNetwork();
    }

    public static final String TAG = "DiscoverThread";
    public static final boolean DEBUG = true;
    /**
     * The status groups reuse the same integers (2 is both WIFI_HAVE_CONNECTED_NETWORK and
     * HAVE_DISCOVERED_ONE_SERVER), so a value only means something together with the field that
     * holds it.
     */
    public static final int WIFI_FUNCTIONALITY_IS_CLOSED = 3;
    public static final int WIFI_HAVE_CONNECTED_NETWORK = 2;
    public static final int WIFI_IS_CONNECTING_NETWORK = 5;
    public static final int WIFI_IS_DISCONNECTED = 4;
    public static final int WIFI_HAVE_FAILED_CONNECTING_NETWORK = 6;
    public static final int STOP_DISCOVERING_WIFI_NETWORK = 7;
    public static final int START_CONNECTING_A_SERVER = 1;
    public static final int HAVE_CONNECTED_A_SERVER = 2;
    public static final int HAVE_FAILED_CONNECTING_A_SERVER = 3;
    public static final int STOP_CONNECTING_A_SERVER = 4;
    /**
     * Server-discovery states, kept in mServerStatus.
     */
    public static final int START_DISCOVERING_SERVERS = 1;
    public static final int HAVE_DISCOVERED_ONE_SERVER = 2;
    public static final int HAVE_FINISHED_DISCOVERED_SERVERS = 3;
    public static final int HAVE_NOT_DISCOVERED_ANY_SERVER = 4;
    public static final int STOP_DISCOVERING_SERVERS = 5;
    public static final int START_DISCOVERING_WIFI_NETWORK = 1;
    public static final int INIT_STATUS = 0;
    private DiscoverListener mDiscoverListener;
    private MulticastSocket mMulticastSocketForDiscoveringServer;
    private int mWifiNetworkStatus = INIT_STATUS;
    private int mServerStatus = INIT_STATUS;
    private int mConnectionStatus = INIT_STATUS;
    private Context mContext;
    /**
     * Set by handleReceivedPacket on the first valid server reply; it ends the loop in
     * discoverServers.
     */
    private boolean mIsServerFound;
    private boolean mPaused;//whether pause the thread
    private Object mPauseLock = new Object();//a lock which is used to pause
    // threads
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    /**
     * Counts one-second waits while Wi-Fi is not connected. Because the check is "greater than",
     * 11 waits (about 11 s) happen before the next not-connected poll gives up.
     */
    private static final int MAX_SLEEP_TIME = 10;
    private int mTotalSleepTime = 0;
    /**
     * Values returned by the listener's onHaveNotDiscoveredAnyServer. discoverServers treats any
     * value other than these three as stop.
     */
    private static final int ACTION_STOP = 0;
    private static final int ACTION_CONTINUE = 1;
    private static final int ACTION_IN_PROGRESS = 2;
    private int mActionForFindServer = ACTION_CONTINUE;
    /**
     * Set to true only by isWifiApEnabled and never cleared.
     */
    private boolean mIsApEnabled = false;

    public DiscoverThread(Context context, DiscoverListener discoverListener) {
        super();
        this.mContext = context;
        this.mDiscoverListener = discoverListener;
    }

    @Override
    public void run() {

        // Server discovery runs only if the Wi-Fi phase returned true.
        if (this.discoverWifiNetwork()) {
            this.discoverServers();
        }
    }

    /**
     * Returns true only once a poll yields WIFI_HAVE_CONNECTED_NETWORK. A missing system service
     * returns false before any listener callback. A failed wait or the retry limit also returns
     * false.
     */
    private boolean discoverWifiNetwork() {

        this.mConnectivityManager = (ConnectivityManager) this.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (this.mConnectivityManager == null) {
            return false;
        }
        this.mWifiManager = (WifiManager) this.mContext
                .getSystemService(Context.WIFI_SERVICE);
        if (this.mWifiManager == null) {
            return false;
        }
        this.mWifiNetworkStatus = DiscoverThread.START_DISCOVERING_WIFI_NETWORK;
        this.handleHaveStartedDiscoveringWifiNetwork();
        // Each non-connected state calls its handler, then processWifiNetworkNotConnected, which
        // either sleeps one second and continues or ends the phase.
        for (; ; ) {
            synchronized (this.mPauseLock) {
                while (this.mPaused) {
                    try {
                        this.mPauseLock.wait();
                    } catch (InterruptedException e) {
                        Log.d(DiscoverThread.TAG, e.toString());
                        return false;
                    }
                }
            }
            // The status is read again from the system on every pass, so a value a handler stores
            // in mWifiNetworkStatus lasts only until the next poll.
            this.mWifiNetworkStatus = this.getWifiNetworkStatus();
            switch (this.mWifiNetworkStatus) {
                case DiscoverThread.WIFI_HAVE_CONNECTED_NETWORK:
                    this.handleWifiNetworkConnected();
                    this.finishDiscoverWifiNetwork();
                    return true;
                case DiscoverThread.WIFI_IS_DISCONNECTED:
                    this.handleWifiIsDisconnected();
                    if (!this.processWifiNetworkNotConnected()) {
                        this.finishDiscoverWifiNetwork();
                        return false;
                    }
                    break;
                case DiscoverThread.WIFI_FUNCTIONALITY_IS_CLOSED:
                    this.handleWifiFunctionalityClosed();
                    if (!this.processWifiNetworkNotConnected()) {
                        this.finishDiscoverWifiNetwork();
                        return false;
                    }
                    break;
                case DiscoverThread.WIFI_IS_CONNECTING_NETWORK:
                    this.handleWifiIsConnectingNetwork();
                    if (!this.processWifiNetworkNotConnected()) {
                        this.finishDiscoverWifiNetwork();
                        return false;
                    }
                    break;
                default:
                    this.finishDiscoverWifiNetwork();
                    return false;
            }
        }
    }

    /**
     * Creates the discovery socket, then loops until a server is found or a stop condition is met.
     * If the socket cannot be created, the listener gets the finished callback at once.
     */
    private void discoverServers() {

        this.mServerStatus = DiscoverThread.START_DISCOVERING_SERVERS;
        this.handleHaveStartedDiscoveringServers();
        try {
            // In access-point mode the socket binds to the hotspot's own address and interface so
            // the multicast goes out over the hotspot. Otherwise it binds the port on all
            // addresses.
            if(mIsApEnabled){
                WifiApManager wifiApManager = new WifiApManager(mContext);
                wifiApManager.initialize();


                String localApIpAddress                 = wifiApManager.getLocalApIpAddress();
                NetworkInterface localApNetworkInterface= wifiApManager.getApNetworkInterface();

                SocketAddress socketAddress = new InetSocketAddress(localApIpAddress, NetworkConstants.MULTICAST_PORT_SERVER);
                mMulticastSocketForDiscoveringServer = new MulticastSocket(socketAddress);
                mMulticastSocketForDiscoveringServer.setNetworkInterface( localApNetworkInterface);
            }
            else
                mMulticastSocketForDiscoveringServer = new MulticastSocket(
                        NetworkConstants.MULTICAST_PORT_SERVER);

        } catch (IOException e1) {
            e1.printStackTrace();
            Log.e(DiscoverThread.TAG, "Can not create a MulticastSocket.");
            this.finishDiscoverServers();
            return;
        }
        // With ACTION_CONTINUE, each pass sends one request and then blocks reading replies until
        // the socket timeout, after which the listener picks the next action.
        while (!this.mIsServerFound) {

            synchronized (this.mPauseLock) {
                while (this.mPaused) {
                    try {
                        this.mPauseLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(DiscoverThread.TAG,
                                "Can not synchronize this thread.");
                        this.finishDiscoverServers();
                        return;
                    }
                }
            }
            if (this.mActionForFindServer == DiscoverThread.ACTION_CONTINUE) {
                try {
                    this.sendFindServerRequest();
                } catch (IOException e) {
                    Log.e(DiscoverThread.TAG, e.getMessage());
                    this.finishDiscoverServers();
                    return;
                } catch (InterruptedException e) {
                    Log.e(DiscoverThread.TAG, e.toString());
                    this.finishDiscoverServers();
                    return;
                }
                try {
                    this.waitForFindServerResponse();
                } catch (IOException e) {
                    Log.e(DiscoverThread.TAG, e.getMessage());
                    this.finishDiscoverServers();
                    return;
                }
            } else if (this.mActionForFindServer == DiscoverThread.ACTION_STOP) {
                this.finishDiscoverServers();
                return;
            } else if (this.mActionForFindServer == DiscoverThread.ACTION_IN_PROGRESS) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(DiscoverThread.TAG, e.toString());
                    this.finishDiscoverServers();
                    return;
                }
            } else {
                this.finishDiscoverServers();
                return;
            }
        }
    }

    private void finishDiscoverWifiNetwork() {
        this.mWifiNetworkStatus = STOP_DISCOVERING_WIFI_NETWORK;
    }

    /**
     * On the found path this method is not called: waitForFindServerResponse sends the finished
     * callback itself and the loop ends, so the socket stays open until closeSocket is called.
     */
    private void finishDiscoverServers() {
        this.mServerStatus = DiscoverThread.STOP_DISCOVERING_SERVERS;
        this.mDiscoverListener.onHaveFinishedDiscoveredServers();
        this.closeSocket();
    }

    /**
     * Returns true after sleeping one second, or false once the limit is passed or the sleep is
     * interrupted. Both false cases send the failed callback. Example: with mTotalSleepTime at 10
     * the check passes, the count becomes 11 and it sleeps; on the next call 11 > 10 fails.
     */
    private boolean processWifiNetworkNotConnected() {
        boolean isContinued = false;
        if (this.mTotalSleepTime > DiscoverThread.MAX_SLEEP_TIME) {
            this.mWifiNetworkStatus = DiscoverThread.WIFI_HAVE_FAILED_CONNECTING_NETWORK;
            handleWifiHaveFailedConnectingNetwork();
        } else {
            try {
                this.mTotalSleepTime++;
                Thread.sleep(1000);
                isContinued = true;
            } catch (InterruptedException e) {
                Log.e(DiscoverThread.TAG, e.toString());
                handleWifiHaveFailedConnectingNetwork();
            }
        }
        return isContinued;
    }

    /**
     * A disabled Wi-Fi radio with the access point enabled keeps the default "connected" value, so
     * hotspot mode skips waiting. The isWifiApEnabled call also sets mIsApEnabled.
     */
    private int getWifiNetworkStatus() {
        int wifiNetworkStatus = DiscoverThread.WIFI_HAVE_CONNECTED_NETWORK;
        if (this.mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            if(!isWifiApEnabled())
                wifiNetworkStatus = DiscoverThread.WIFI_FUNCTIONALITY_IS_CLOSED;
        } else {
            // States are compared by enum name. Only CONNECTED and CONNECTING are told apart;
            // every other state, or a null state, counts as disconnected.
            final NetworkInfo.State wifi = this.mConnectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi != null) {
                String info = wifi.name();
                if (info.equals(NetworkInfo.State.CONNECTED.name())) {
                    wifiNetworkStatus = DiscoverThread.WIFI_HAVE_CONNECTED_NETWORK;
                } else {
                    if (info.equals(NetworkInfo.State.CONNECTING.name())) {
                        wifiNetworkStatus = DiscoverThread.WIFI_IS_CONNECTING_NETWORK;
                    } else {
                        wifiNetworkStatus = DiscoverThread.WIFI_IS_DISCONNECTED;
                    }
                }
            } else {
                wifiNetworkStatus = DiscoverThread.WIFI_IS_DISCONNECTED;
            }
        }
        return wifiNetworkStatus;
    }

    private void handleHaveStartedDiscoveringWifiNetwork() {
        this.mDiscoverListener.onHaveStartedDiscoveringWifiNetwork();
    }

    private void handleWifiNetworkConnected() {
        this.mDiscoverListener.onWifiHaveConnectedNetwork();
    }

    /**
     * The listener is notified first; then Wi-Fi is switched on if it is still disabled. The next
     * poll sees the result as connecting or connected.
     */
    private void handleWifiFunctionalityClosed() {
        this.mDiscoverListener.onWifiFunctionalityClosed();
        if (this.mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            if (this.mWifiManager.setWifiEnabled(true)) {
                this.mWifiNetworkStatus = DiscoverThread.WIFI_IS_CONNECTING_NETWORK;
            }
        }
    }

    private void handleWifiIsDisconnected() {
        // A reconnect request is made on each disconnected poll, so it repeats once a second until
        // the state changes or the limit is reached.
        this.mWifiManager.reconnect();
        this.mDiscoverListener.onWifiIsDisconnected();
    }

    private void handleWifiIsConnectingNetwork() {
        this.mDiscoverListener.onWifiIsConnectingNetwork();
    }

    private void handleWifiHaveFailedConnectingNetwork() {
        this.mDiscoverListener.onWifiHaveFailedConnectingNetwork();
    }

    private void handleHaveStartedDiscoveringServers() {
        this.mDiscoverListener.onHaveStartedDiscoveringServers();
    }

    /**
     * Public so another thread can close the socket. A receive blocked on a closed socket throws
     * an IOException, which discoverServers handles by finishing. The null check covers a socket
     * that was never created.
     */
    public void closeSocket() {

        if (this.mMulticastSocketForDiscoveringServer != null) {
            this.mMulticastSocketForDiscoveringServer.close();
        }
    }

    /**
     * Applied before each send; it bounds how many router hops the multicast request may cross.
     */
    private static final int TTL = 63;

    private void sendFindServerRequest() throws IOException, InterruptedException {
        Log.d(DiscoverThread.TAG, "Discovering server, send a multicast request.");
        // The request carries only the magic number. If writeToBytes returns null, nothing is
        // sent, but the caller still waits out a receive timeout.
        ImClientMessage msg = new ImClientMessage(NetworkConstants.WELROREL_MAGIC_NUMBER);
        byte[] msgByteBuffer = msg.writeToBytes();

        if (msgByteBuffer != null) {

            DatagramPacket dp = new DatagramPacket(msgByteBuffer,
                    msgByteBuffer.length);

            InetAddress multicastIpAddr = InetAddress
                    .getByName(NetworkConstants.MULTICAST_IP_ADDRESS);
            dp.setAddress(multicastIpAddr);

            dp.setPort(NetworkConstants.MULTICAST_PORT_SERVER);

            this.mMulticastSocketForDiscoveringServer.setTimeToLive(TTL);

            this.mMulticastSocketForDiscoveringServer.send(dp);

        }
    }

    /**
     * One 1024-byte buffer and packet are reused for every reply. Only the socket timeout ends the
     * loop normally, and every packet received before it goes to handleReceivedPacket.
     */
    private void waitForFindServerResponse() throws IOException {
        byte[] byteBuffer = new byte[1024];
        final DatagramPacket findServerResponse = new DatagramPacket(
                byteBuffer, byteBuffer.length);
        this.mMulticastSocketForDiscoveringServer
                .setSoTimeout(NetworkConstants.MULTICAST_TIMEOUT);
        try {
            for (; ; ) {

                this.mMulticastSocketForDiscoveringServer
                        .receive(findServerResponse);

                handleReceivedPacket(findServerResponse);
            }
        } catch (SocketTimeoutException e) {
            // A timeout with no server found hands the choice of the next action to the listener.
            // If a server was found, the finished callback is sent and mIsServerFound ends the
            // outer loop.
            if (!this.mIsServerFound) {
                this.mActionForFindServer = this.mDiscoverListener
                        .onHaveNotDiscoveredAnyServer();
            } else {
                this.mDiscoverListener.onHaveFinishedDiscoveredServers();
                return;
            }
        }
    }

    /**
     * Parses the reply big-endian, as DataInputStream does. Bytes 0–3 hold the magic number and
     * byte 4 the type. Byte 5 holds the flags, bytes 6–7 the port, byte 8 the version and byte 9
     * the system type. Byte 10 holds the name length, and the UTF-8 name starts at byte 11. A
     * parse exception is logged and the packet is dropped.
     */
    private void handleReceivedPacket(DatagramPacket dp) {
        Log.d(DiscoverThread.TAG, "Discovering server, receive a multicast response.");
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(dp.getData());
            DataInputStream dis = new DataInputStream(bais);
            System.out.println("ServerInfoMessage received");
            System.out.println("Server: " + dp.getAddress().getHostAddress());
            int magicNumber = dis.readInt();
            byte msgType = dis.readByte();

            //判断是否为服务器数据，不是则继续下一个datagram
            if (magicNumber == NetworkConstants.WELROREL_MAGIC_NUMBER && msgType == IncomingMessageConstants.SERVER_INFO) {
                ServerInfoMessage msg = new ServerInfoMessage();
                msg.setMagicNumber(magicNumber);
                msg.setMsgType(msgType);
                msg.setFlags(dis.readByte());
                msg.setPort(dis.readShort());
                msg.setVersion(dis.readByte());
                msg.setSystemType(dis.readByte());
                msg.setServerNameLength(dis.readByte());
                byte[] buffer = new byte[msg.getServerNameLength()];
                dis.read(buffer);
                String serverName = new String(buffer, "UTF-8");
                msg.setServerName(serverName);

                System.out.println("Server name:" + msg.getServerName()
                        + ", Server Listening port: " + msg.getPort()
                        + ", Version: " + msg.getVersion());
                this.mIsServerFound = true;
                Log.d(DiscoverThread.TAG, "Discovered a server.");
                // The address comes from the datagram's sender, while the port comes from the
                // payload, not the packet's source port.
                this.mDiscoverListener.onHaveDiscoveredOneServer(
                        msg.getServerName(), dp.getAddress().getHostAddress(), msg.getPort());
            } else {
                Log.v(DiscoverThread.TAG, "Not a ServerInfoMessage. Ignore it.");
            }
            bais.close();
            dis.close();
        } catch (Exception e) {
            Log.e(DiscoverThread.TAG, e.getMessage());
        }
    }

    public Object getPauseLock() {
        return this.mPauseLock;
    }

    /**
     * A thread already waiting keeps waiting on the previous lock object, so notify must go to
     * that object.
     */
    public void setPauseLock(Object pauseLock) {
        this.mPauseLock = pauseLock;
    }

    public boolean getPaused() {
        return this.mPaused;
    }

    /**
     * Takes effect at the next pause check. Clearing it does not wake a waiting thread without a
     * notify on the lock.
     */
    public void setPaused(boolean paused) {
        this.mPaused = paused;
    }
    /**
     * Order matters: the platform's integer state is used as an index into these constants.
     */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }

    /**
     * Calls the platform's getWifiApState through reflection. Any failure, including an index
     * outside the five constants, yields WIFI_AP_STATE_FAILED.
     */
    public WIFI_AP_STATE getWifiApState() {
        try {
            Method method = mWifiManager.getClass()
                    .getMethod("getWifiApState");

            int tmp = ((Integer) method.invoke(mWifiManager)).intValue();
            // states from 10 on are offset by 10 on some platform versions
            if (tmp >= 10) {
                tmp = tmp - 10;
            }

            // Example: a raw value of 13 becomes 3, which indexes WIFI_AP_STATE_ENABLED.
            return WIFI_AP_STATE.class.getEnumConstants()[tmp];
        } catch (Exception e) {
            Log.e(this.getClass().toString(), "", e);
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Has the side effect of setting mIsApEnabled when the state is enabled.
     */
    public boolean isWifiApEnabled() {
        if (getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
            mIsApEnabled = true;
            return true;
        } else {
            return false;
        }
    }
}
