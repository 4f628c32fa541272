/*
 * Opens a TCP connection to one server on a background thread, through the shared
 * TcpConnectionManager singleton, and reports success or failure to a ConnectServerListener. Up to
 * three attempts are made, each preceded by a pause check on mPauseLock.
 */
package com.welrorel.login;

import android.util.Log;

import com.welrorel.transport.HostIpPort;
import com.welrorel.transport.TcpConnectionManager;

import java.io.IOException;

public class ConnectServerThread extends Thread {
    public static final String TAG = "ConnectServerThread";
    public static final boolean DEBUG = true;
    private HostIpPort mHostIpPort;
    private ConnectServerListener mConnectServerListener;
    private boolean mPaused;
    private Object mPauseLock = new Object();

    public interface ConnectServerListener {
        void onHaveConnectedToServer();

        void onHaveFailedConnectingServer();
    }

    public ConnectServerThread(HostIpPort hostIpPort, ConnectServerListener connectServerListener) {
        super();
        this.mConnectServerListener = connectServerListener;
        mHostIpPort = hostIpPort;
    }

    @Override
    public void run() {

        try {
            // Each failed attempt, including the third, is followed by a 500 ms sleep, so three
            // failures add about 1.5 s before the failure callback.
            for (int i = 0; i < 3; i++) {
                synchronized (mPauseLock) {
                    while (mPaused) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                boolean isConnected = TcpConnectionManager.getInstance().newTcpConnection(mHostIpPort);
                if (isConnected) {
                    // Returning here skips the failure callback below, so the listener hears
                    // exactly one outcome.
                    mConnectServerListener.onHaveConnectedToServer();
                    return;
                } else {
                    Thread.sleep(500);
                }
            }

            // Reached only after all three attempts returned false without throwing.
            mConnectServerListener.onHaveFailedConnectingServer();
        } catch (IOException e) {
            // On an exception, the manager is told to close its connection before failure is
            // reported.
            Log.d(TAG, e.toString());
            TcpConnectionManager.getInstance().closeTcpConnection();
            mConnectServerListener.onHaveFailedConnectingServer();
        } catch (Exception e) {
            // Any other exception, such as an InterruptedException from the sleep, is handled the
            // same way as an IOException.
            Log.d(TAG, e.toString());
            TcpConnectionManager.getInstance().closeTcpConnection();
            mConnectServerListener.onHaveFailedConnectingServer();
        }
    }
}
