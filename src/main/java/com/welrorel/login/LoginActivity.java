/*
 * Runs the login screen, which reaches a server in one of three ways: a typed address, a saved
 * host, or automatic discovery. Once a connection succeeds, it opens the main screen.
 * DiscoverThread and ConnectServerThread report through listener callbacks, and those callbacks
 * post message codes to mHandler, which changes the views on the UI thread. Two callbacks block
 * their worker thread. Discovery waits for the "no server found" dialog to set
 * mIsFindServerDialogDisappeared. The update check waits until mNeedUpdate leaves NO_ACTION, which
 * a dialog or onDestroy sets. The update thread starts in onCreate, while discovery starts or
 * resumes in onResume and pauses in onPause.
 */
package com.welrorel.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorel.MainActivity;
import com.welrorel.WelroRelApplication;
import com.welrorel.R;
import com.welrorel.common.NetworkConstants;
import com.welrorel.common.UserThreadManager;
import com.welrorel.setting.Preferences;
import com.welrorel.transport.HostIpPort;

import java.io.File;
import java.util.Vector;

public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";
    private static final boolean DEBUG = true;

    /**
     * Message codes posted to mHandler: the 3xx group is server discovery, 2xx is Wi-Fi state and
     * 4xx is server connection. They only need to be distinct within the handler's switch.
     */
    private static final int SERVER_HAVE_DISCOVERED_ONE_SERVER_MSG = 302;
    private static final int SERVER_HAVE_FINISHED_DISCOVERED_SERVERS_MSG = 304;

    private static final int SERVER_HAVE_STARTED_DISCOVERING_SERVERS_MSG = 301;
    private static final int SERVER_HAVE_NOT_DISCOVERED_ANY_SERVER_MSG = 303;

    private static final int WIFI_HAVE_STARTED_DISCOVERING_WIFI_NETWORK_MSG = 200;
    private static final int WIFI_HAVE_CONNECTED_NETWORK_MSG = 201;
    private static final int WIFI_IS_CONNECTING_NETWORK_MSG = 202;
    private static final int WIFI_IS_DISCONNECTED_MSG = 203;
    private static final int WIFI_HAVE_FAILED_CONNECTING_NETWORK_MSG = 204;
    private static final int WIFI_FUNCTIONALITY_IS_CLOSED_MSG = 205;

    private static final int CONNECTION_HAVE_FAILED_CONNECTING_SERVER_MSG = 401;

    /**
     * Values that onHaveNotDiscoveredAnyServer returns to the discover thread. ACTION_IN_PROGRESS
     * is only the placeholder while the find-server dialog is open.
     */
    private static final int ACTION_STOP = 0;
    private static final int ACTION_CONTINUE = 1;
    private static final int ACTION_IN_PROGRESS = 2;

    private EditText mEditTextHostname;
    private ListView mListViewDiscoveredServers;
    private ListView mListViewSavedServers;
    private Context mContext;
    private Button mButtonConnect, mButtonAutoConnect;
    private TextView mTextViewDiscoverProgress;
    private TextView mTextViewDiscoveredServers;
    private TextView mTextViewSavedServers;
    private TextView mTextViewOr1;
    private TextView mTextViewOr2;
    private DiscoverThread mDiscoverThread;
    private UpdateThread mUpdateThread;
    private Vector<HostIpPort> mServersVectorDiscoveredAtCurrent;
    private Vector<HostIpPort> mServersVectorSaved;
    private ProgressDialog mProgressDialog;
    /**
     * Read in onCreate from the installed package info. compareAppVersion compares the code, not
     * the name.
     */
    public int mVersionCode;
    public String mVersionName;

    /**
     * Three-state answer to the update question. NO_ACTION means undecided and keeps
     * onVersionFound polling, any other value ends the wait, and only YES_UPDATE makes it return
     * true.
     */
    private static int DONOT_UPDATE = 2;
    private static int YES_UPDATE = 3;
    private static int NO_ACTION = 1;
    private int mNeedUpdate = NO_ACTION;

    public static final String PACKAGE_NAME = "com.welrorel";

    /**
     * Time of the last Back press that showed the exit hint. A value of 0 means none yet, so the
     * first press only shows the toast.
     */
    private long mKeyTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(DEBUG) Log.d(TAG, "onCreate().");

        // Android requires window features to be requested before setContentView, which is why the
        // title bar is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_activity);

        mContext = this;
        mButtonConnect = (Button) findViewById(R.id.button_connect);
        mEditTextHostname = (EditText) findViewById(R.id.edittext_ip);
        mTextViewOr1 = (TextView) findViewById(R.id.textview_or_1);
        mButtonAutoConnect = (Button) findViewById(R.id.button_auto_connect);
        mTextViewOr2 = (TextView) findViewById(R.id.textview_or_2);
        mTextViewDiscoveredServers = (TextView) findViewById(R.id.textview_discovered_servers);
        mTextViewSavedServers = (TextView) findViewById(R.id.textview_saved_servers);
        mListViewDiscoveredServers = (ListView) findViewById(R.id.listview_discovered_servers);
        mListViewSavedServers = (ListView) findViewById(R.id.listview_saved_servers);
        mTextViewDiscoverProgress = (TextView) findViewById(R.id.textview_discover_progress);

        // initUi uses the views found above, so it has to run after every findViewById.
        initUi();

        mVersionCode = getVersionCode();
        mVersionName = getVersionName();

        ((WelroRelApplication) getApplication()).setLoginShowed(true);

        // The update check starts once per activity creation and does not depend on discovery,
        // which waits for onResume.
        startUpdateThread();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(DEBUG) Log.d(TAG, "onStart().");
    }

    @Override
    public void onResume() {
        super.onResume();

        if(DEBUG) Log.d(TAG, "onResume().");

        // Starts discovery the first time the screen resumes, or wakes a thread that onPause
        // paused.
        startDiscoverThread();
    }

    @Override
    public void onPause(){
        super.onPause();

        if(DEBUG) Log.d(TAG, "onPause().");

        // The paused flag is set under the thread's pause lock, the same lock startDiscoverThread
        // holds when it clears the flag and calls notifyAll. That ordering keeps a pause and a
        // resume from interleaving.
        if(mDiscoverThread != null) {
            Object pausedLockOfDiscoverThread = mDiscoverThread.getPauseLock();
            synchronized (pausedLockOfDiscoverThread) {
                mDiscoverThread.setPaused(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if(DEBUG) Log.d(TAG, "onStop().");
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if(DEBUG) Log.d(TAG, "onRestart().");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(DEBUG) Log.d(TAG, "onDestroy().");

        // If the update dialog was never answered, this marks DONOT_UPDATE. The update thread's
        // polling in onVersionFound can then stop and return false instead of waiting on a
        // destroyed activity.
        if (mNeedUpdate == NO_ACTION) {
            mNeedUpdate = DONOT_UPDATE;
        }
    }

    /**
     * Reads the version code of PACKAGE_NAME. A missing package is rethrown as RuntimeException,
     * so onCreate fails instead of carrying on with 0.
     */
    private int getVersionCode() {
        int versionCode = 0;

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Could not retrieve package info", e);
            throw new RuntimeException(e);
        }

        return versionCode;
    }

    /**
     * Same lookup as getVersionCode, for the version name, with the same rethrow when the package
     * is not found.
     */
    private String getVersionName() {
        String versionName = "";

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Could not retrieve package info", e);
            throw new RuntimeException(e);
        }

        return versionName;
    }

    /**
     * There are two paths. With no thread, it builds one whose listener forwards each event to
     * mHandler, registers it with UserThreadManager and starts it. With an existing thread, it
     * clears the paused flag under the pause lock, and notifyAll wakes whatever is waiting on that
     * lock.
     */
    private void startDiscoverThread() {
        if(mDiscoverThread == null) {
            mDiscoverThread = new DiscoverThread(this, new DiscoverThread.DiscoverListener(){
                @Override
                public void onWifiIsDisconnected() {
                    mHandler.obtainMessage(WIFI_IS_DISCONNECTED_MSG).sendToTarget();
                }

                @Override
                public void onWifiIsConnectingNetwork() {
                    mHandler.obtainMessage(WIFI_IS_CONNECTING_NETWORK_MSG).sendToTarget();
                }

                @Override
                public void onWifiHaveFailedConnectingNetwork() {
                    mHandler.obtainMessage(WIFI_HAVE_FAILED_CONNECTING_NETWORK_MSG).sendToTarget();
                }

                @Override
                public void onWifiHaveConnectedNetwork() {
                    mHandler.obtainMessage(WIFI_HAVE_CONNECTED_NETWORK_MSG).sendToTarget();
                }

                @Override
                public void onWifiFunctionalityClosed() {
                    mHandler.obtainMessage(WIFI_FUNCTIONALITY_IS_CLOSED_MSG).sendToTarget();
                }

                @Override
                public void onHaveStartedDiscoveringWifiNetwork(){
                    mHandler.obtainMessage(WIFI_HAVE_STARTED_DISCOVERING_WIFI_NETWORK_MSG).sendToTarget();
                }

                @Override
                public void onHaveStartedDiscoveringServers(){
                    mHandler.obtainMessage(SERVER_HAVE_STARTED_DISCOVERING_SERVERS_MSG).sendToTarget();
                }

                // Runs on the discover thread, not the UI thread. It resets the flag and marks the
                // action in progress before posting the dialog request, so the loop cannot see a
                // true left over from an earlier dialog. It then sleeps in 500 ms steps until a
                // dialog path sets the flag. Finally it returns ACTION_CONTINUE or ACTION_STOP as
                // chosen there.
                @Override
                public int onHaveNotDiscoveredAnyServer(){
                    mIsFindServerDialogDisappeared = false;
                    mActionForFindServer = ACTION_IN_PROGRESS;
                    mHandler.obtainMessage(SERVER_HAVE_NOT_DISCOVERED_ANY_SERVER_MSG).sendToTarget();

                    while(!mIsFindServerDialogDisappeared) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    return mActionForFindServer;
                }

                @Override
                public void onHaveFinishedDiscoveredServers(){
                    mHandler.obtainMessage(SERVER_HAVE_FINISHED_DISCOVERED_SERVERS_MSG).sendToTarget();
                }

                @Override
                public void onHaveDiscoveredOneServer(String serverName, String serverIpAddress, short serverListeningPort){
                    // Appends from the worker thread. Vector's methods are synchronized, and the
                    // handler reads size and items from the UI thread. The list adapter is rebuilt
                    // after each server is added.
                    HostIpPort hostIpPort = new HostIpPort(serverName, serverIpAddress, serverListeningPort);
                    mServersVectorDiscoveredAtCurrent.add(hostIpPort);
                    mHandler.obtainMessage(SERVER_HAVE_DISCOVERED_ONE_SERVER_MSG).sendToTarget();
                }
            });
            mDiscoverThread.setName("DiscoverThread");
            // The thread is handed to UserThreadManager before start, so it is registered before
            // it produces any callbacks.
            UserThreadManager.setDiscoverThread(mDiscoverThread);
            
            mDiscoverThread.start();
        }
        else {
            Object pausedLockOfDiscoverNetworkThread = mDiscoverThread.getPauseLock();
            synchronized (pausedLockOfDiscoverNetworkThread) {
                mDiscoverThread.setPaused(false);
                pausedLockOfDiscoverNetworkThread.notifyAll();
            }
        }
    }

    /**
     * Wires the three ways to connect. The typed host always uses
     * NetworkConstants.SERVER_TCP_PORT, while list picks use the HostIpPort stored in the matching
     * vector.
     */
    private void initUi(){
        mButtonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serverHostname = mEditTextHostname.getText().toString();

                connectServerFromUserInput(serverHostname.trim(), NetworkConstants.SERVER_TCP_PORT);
            }
        });

        // Prefills the address field with the last stored server address, if there is one.
        if(Preferences.getServerIpAddress() != null) {
            mEditTextHostname.setText(Preferences.getServerIpAddress());
        }

        mButtonAutoConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the reference makes startDiscoverThread build and start a new thread
                // instead of resuming the old one. The manual input and saved list are then hidden
                // until discovery reports its result.
                mDiscoverThread = null;
                startDiscoverThread();

                mButtonAutoConnect.setEnabled(false);
                mTextViewDiscoverProgress.setVisibility(View.VISIBLE);
                mButtonConnect.setVisibility(View.GONE);
                mEditTextHostname.setVisibility(View.GONE);
                mTextViewOr1.setVisibility(View.GONE);
                mTextViewOr2.setVisibility(View.GONE);
                mTextViewSavedServers.setVisibility(View.GONE);
                mListViewSavedServers.setVisibility(View.GONE);
            }
        });

        // Created here, before onResume starts any discovery, because the discovery listener
        // appends to it.
        mServersVectorDiscoveredAtCurrent = new Vector<HostIpPort>();

        mListViewDiscoveredServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int item, long id) {
                connectChosenServer(false, item);
            }
        });

        // Loaded from Preferences once. The saved list's click positions index into this same
        // vector in connectChosenServer.
        mServersVectorSaved = Preferences.getHostVector();
        updateSavedHostList();
        mListViewSavedServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int item, long id) {
                connectChosenServer(true, item);
            }
        });
    }

    /**
     * Builds a fresh adapter over the whole vector each time instead of updating an existing one.
     */
    private void updateDiscoveredHostList(){
        HostListAdapter hostListAdapter = new HostListAdapter(mServersVectorDiscoveredAtCurrent, getApplication());
        mListViewDiscoveredServers.setAdapter(hostListAdapter);
    }

    private void updateSavedHostList(){
        HostListAdapter hostListAdapter = new HostListAdapter(mServersVectorSaved, getApplication());
        mListViewSavedServers.setAdapter(hostListAdapter);
    }

    /**
     * Connects on a ConnectServerThread. Success stores the connection status and moves to
     * MainActivity, and failure posts CONNECTION_HAVE_FAILED_CONNECTING_SERVER_MSG. The catch only
     * covers exceptions thrown while building or starting the thread, and reports them with a
     * toast.
     */
    private void connectServer(HostIpPort hostIpPort) {
        try {
            ConnectServerThread thread = new ConnectServerThread(hostIpPort, new ConnectServerThread.ConnectServerListener(){
                @Override
                public void onHaveConnectedToServer(){
                    Preferences.setConnectionStatus(true);

                    // connected to the server.
                    redirectToMainActivity();
                }

                @Override
                public void onHaveFailedConnectingServer(){
                    // connection problem.
                    mHandler.obtainMessage(CONNECTION_HAVE_FAILED_CONNECTING_SERVER_MSG).sendToTarget();
                }
            });
            thread.start();
        } catch (Exception e) {
            Toast.makeText(mContext, getResources().getText(R.string.failed_connect_server), Toast.LENGTH_LONG).show();
            Log.d(TAG, e.toString());
        }
    }

    private void connectServerFromUserInput(String hostip, short port) {
        if (hostip.matches("^[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}$")) {// input all are ip address;
            HostIpPort hostIpPort = new HostIpPort(null, hostip, port);
            connectServer(hostIpPort);
        } else {
            HostIpPort hostIpPort = new HostIpPort(null, hostip, port);
            connectServer(hostIpPort);
        }
    }

    /**
     * savedHost chooses which vector the list position indexes. The text field is filled with the
     * saved host's IP but with the discovered host's hostname.
     */
    private void connectChosenServer(boolean savedHost, int item) {
        if(savedHost){
            HostIpPort hostIpPort = mServersVectorSaved.get(item);
            if(hostIpPort != null){
                mEditTextHostname.setText(hostIpPort.getIp());
                connectServer(hostIpPort);
            }
        }
        else {
            HostIpPort hostIpPort = mServersVectorDiscoveredAtCurrent.get(item);
            if(hostIpPort != null){
                mEditTextHostname.setText(hostIpPort.getHostname());
                connectServer(hostIpPort);
            }
        }
    }

    /**
     * finish removes the login screen after MainActivity is started, so going back from the main
     * screen does not land here.
     */
    private void redirectToMainActivity(){
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shown when Wi-Fi fails to connect. OK opens the system Wi-Fi settings, and Cancel ends the
     * whole process with System.exit(0).
     */
    private void showDialogForWifiSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.netstate);
        builder.setMessage(R.string.setnetwork);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                System.exit(0);
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Answers the discover thread blocked in onHaveNotDiscoveredAnyServer. Each exit path sets
     * mActionForFindServer before setting the flag, so the polling thread reads the final choice
     * once it sees true. OK continues; the Cancel button or a back/outside cancel stops.
     */
    private void showDialogForFindingServer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.find_server_title);
        builder.setMessage(R.string.find_server_content);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mActionForFindServer = ACTION_CONTINUE;
                mIsFindServerDialogDisappeared = true;
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mActionForFindServer = ACTION_STOP;
                mIsFindServerDialogDisappeared = true;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mActionForFindServer = ACTION_STOP;
                mIsFindServerDialogDisappeared = true;
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * The listener methods run on the update thread, so any work touching the UI is posted with
     * runOnUiThread. The null check prevents a second thread from being started.
     */
    private void startUpdateThread(){
        if(mUpdateThread == null) {
            mUpdateThread = new UpdateThread(mContext, new UpdateThread.UpdateListener() {
                @Override
                public boolean onVersionFound(String latestVersionName, int latestVersionCode) {
                    // compareAppVersion runs on the UI thread while this thread polls every 200 ms
                    // until mNeedUpdate leaves NO_ACTION. The dialog buttons,
                    // handleNewVersionIsNotFound or onDestroy can end the wait.
                    runOnUiThread(() -> compareAppVersion(latestVersionName, latestVersionCode));

                    while (mNeedUpdate == NO_ACTION) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    return mNeedUpdate == YES_UPDATE;
                }

                @Override
                public void onDownloadStarted() {
                    runOnUiThread(() -> showDownloadProgressBar());
                }

                @Override
                public void onDownloadFinished() {
                    // The spinner is dismissed before the installer is launched for the downloaded
                    // file.
                    runOnUiThread(() -> {
                        dismissDownloadProgressBar();
                        updateSoftwareWithNewVersion();
                    });
                }

                @Override
                public void onDownloadFailed() {
                    runOnUiThread(() -> dismissDownloadProgressBar());
                }
            });
            mUpdateThread.setName("UpdateThread");
            mUpdateThread.start();
        }
    }

    /**
     * Only a strictly larger version code counts as new. With 5 installed, a latest of 6 shows the
     * dialog, while a latest of 5 or 4 sets DONOT_UPDATE straight away.
     */
    private void compareAppVersion(String latestVersionName, int latestVersionCode) {
        if (latestVersionCode > mVersionCode) {
            handleNewVersionIsFound(latestVersionName, latestVersionCode);
        } else {
            handleNewVersionIsNotFound();
        }
    }

    private void handleNewVersionIsFound(String latestVersionName, int latestVersionCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.new_version_found);
        StringBuffer sb = new StringBuffer();
        // The message joins resource strings with the latest version name and the installed
        // version code.
        sb.append(getResources().getString(R.string.version_new_is_found));
        sb.append(latestVersionName);
        sb.append(". " + getResources().getString(R.string.version_current));
        sb.append(mVersionCode);
        sb.append(". " + getResources().getString(R.string.version_need_update));
        builder.setMessage(sb.toString());

        builder.setPositiveButton(mContext.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mNeedUpdate = YES_UPDATE;
            }
        });

        builder.setNegativeButton(mContext.getResources().getString(R.string.do_not_update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                mNeedUpdate = DONOT_UPDATE;
            }
        });

        // Dismissing with back or a touch outside counts as declining, which releases the waiting
        // update thread.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mNeedUpdate = DONOT_UPDATE;
            }
        });

        builder.create();
        builder.show();
    }

    private void handleNewVersionIsNotFound() {
        mNeedUpdate = DONOT_UPDATE;
    }

    /**
     * Reuses one ProgressDialog across downloads and resets its title, message and style before
     * each show.
     */
    private void showDownloadProgressBar() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
        }
        mProgressDialog.setTitle(mContext.getResources().getString(R.string.downloading));
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.please_wait_a_moment));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    /**
     * The check makes this a no-op when no dialog was created or it is already hidden, as after a
     * failed download.
     */
    private void dismissDownloadProgressBar() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Asks the system to view the fixed-name APK at the root of external storage as a package
     * archive, which opens the installer.
     */
    private void updateSoftwareWithNewVersion() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "updatepptmobile.apk")), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Created with no looper argument during construction on the main thread, so it handles
     * messages on the UI thread. Every view change caused by worker callbacks passes through here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVER_HAVE_STARTED_DISCOVERING_SERVERS_MSG:
                    mTextViewDiscoverProgress.setText(getResources().getText(R.string.auto_search_connect_server));
                    Log.d("LoginActivity", "I have started discovering servers.");
                    break;

                case SERVER_HAVE_DISCOVERED_ONE_SERVER_MSG:
                    updateDiscoveredHostList();
                    Log.d("LoginActivity", "I have discovered one server.");
                    break;

                case SERVER_HAVE_NOT_DISCOVERED_ANY_SERVER_MSG:
                    showDialogForFindingServer();
                    Log.d("LoginActivity", "I have not discovered any server.");
                    break;

                case SERVER_HAVE_FINISHED_DISCOVERED_SERVERS_MSG:
                    // The outcome depends on the count. Two or more servers show the list for the
                    // user to pick. Exactly one is connected to directly. None brings back the
                    // manual input, the auto-connect button and the saved list that the
                    // auto-connect click hid.
                    int size = mServersVectorDiscoveredAtCurrent.size();
                    if (size > 1) {
                        mTextViewDiscoverProgress.setVisibility(View.GONE);
                        mTextViewDiscoveredServers.setVisibility(View.VISIBLE);
                        mListViewDiscoveredServers.setVisibility(View.VISIBLE);
                        Log.d("LoginActivity", "I Discover " + size + " server(s).");
                    } else if (size == 1) { // exactly one server has been discovered, connect to it directly.
                        mTextViewDiscoverProgress.setVisibility(View.GONE);
                        Log.d("LoginActivity", "I Discover " + size + " server(s).");
                        connectServer(mServersVectorDiscoveredAtCurrent.get(0));
                    } else {
                        mTextViewDiscoverProgress.setVisibility(View.GONE);
                        mButtonConnect.setVisibility(View.VISIBLE);
                        mEditTextHostname.setVisibility(View.VISIBLE);
                        mTextViewOr1.setVisibility(View.VISIBLE);
                        mButtonAutoConnect.setVisibility(View.VISIBLE);
                        mButtonAutoConnect.setEnabled(true);
                        mTextViewOr2.setVisibility(View.VISIBLE);
                        mTextViewSavedServers.setVisibility(View.VISIBLE);
                        mListViewSavedServers.setVisibility(View.VISIBLE);

                        Log.d("LoginActivity", "I can not discover any server, need input server ip manually.");
                    }
                    break;

                case WIFI_HAVE_STARTED_DISCOVERING_WIFI_NETWORK_MSG:
                    mTextViewDiscoverProgress.setText(getResources().getText(R.string.start_checking_wifi));
                    Log.d("LoginActivity", "I have started discovering WIFI network.");
                    break;

                case WIFI_HAVE_CONNECTED_NETWORK_MSG:
                    mTextViewDiscoverProgress.setText(getResources().getText(R.string.connected_to_lan));
                    Log.d("LoginActivity", "WIFI is connected to LAN.");
                    break;

                case WIFI_IS_CONNECTING_NETWORK_MSG:
                    mTextViewDiscoverProgress.setText(getResources().getText(R.string.connecting_wifi_network));
                    Log.d("LoginActivity", "WIFI is connecting to LAN. We may need wait a few seconds.");
                    break;

                case WIFI_IS_DISCONNECTED_MSG:
                    mTextViewDiscoverProgress.setText(getResources().getText(R.string.disconnected_network));
                    Log.d("LoginActivity", "WIFI is disconnected.");
                    break;

                case WIFI_HAVE_FAILED_CONNECTING_NETWORK_MSG:
                    mTextViewDiscoverProgress.setText(getResources().getText(R.string.connect_wifi_failed));
                    Log.d("LoginActivity", "WIFI has failed connecting LAN.");
                    // After a failed Wi-Fi connection, the user is offered the settings dialog in
                    // addition to the status text.
                    showDialogForWifiSetting();
                    break;

                case WIFI_FUNCTIONALITY_IS_CLOSED_MSG:
                    mTextViewDiscoverProgress.setText(getResources().getText(R.string.enabling_wifi_network));
                    Log.d("LoginActivity", "WIFI functionality is closed.");
                    break;

                case CONNECTION_HAVE_FAILED_CONNECTING_SERVER_MSG:
                    Toast.makeText(mContext, getResources().getText(R.string.failed_connect_server_auto), Toast.LENGTH_LONG).show();
                    Log.d("LoginActivity", "I can not connect to server.");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Written by the find-server dialog's listeners on the UI thread and read by the discover
     * thread's polling loop in onHaveNotDiscoveredAnyServer.
     */
    private int mActionForFindServer = ACTION_CONTINUE;
    private boolean mIsFindServerDialogDisappeared = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Back press within 2000 ms of the hint exits the app. A press at t=10000 shows the
        // toast and stores 10000, and a press at 11500 (1500 ms later) finishes and exits. A press
        // at 12500 would show the toast again instead. Other keys get default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if ((System.currentTimeMillis() - mKeyTime) > 2000) {
                    mKeyTime = System.currentTimeMillis();
                    Toast.makeText(this, getResources().getString(R.string.press_twice_exit_app), Toast.LENGTH_LONG).show();
                } else {
                    finish();
                    System.exit(0);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }
}
