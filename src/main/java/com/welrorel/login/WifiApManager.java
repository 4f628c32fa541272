package com.welrorel.login;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Reaches the hidden access-point methods of WifiManager through reflection. Any reflection error
 * is logged and turned into false, WIFI_AP_STATE_FAILED or null.
 */
public class WifiApManager {
	
    private final WifiManager mWifiManager;
    private String mLocalHostIpAddress;
    private NetworkInterface mNetworkInterface;

    /**
     * Constructor
     * @param context
     */
    public WifiApManager(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Start AccessPoint mode with the specified
     * configuration. If the radio is already running in
     * AP mode, update the new configuration
     * Note that starting in access point mode disables station
     * mode operation
     * @param wifiConfig SSID, security and channel details as
     *        part of WifiConfiguration
     * @return {@code true} if the operation succeeded, {@code false} otherwise
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            /* Disable Wifi if it is enabled */
            if (enabled) {
                // Station Wi-Fi is switched off before AP mode is enabled. Disabling AP leaves
                // station Wi-Fi as it is.
                mWifiManager.setWifiEnabled(false);
            }

            // Looked up by name at run time because the method is not in the public SDK. If it is
            // absent, the exception is caught below and false is returned.
            Method method = mWifiManager.getClass().getMethod(
                    "setWifiApEnabled", WifiConfiguration.class, boolean.class);
            /* Return the value of the function call */
            return (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
        } catch (Exception e) {
        	Log.e(this.getClass().toString(), "", e);
            return false;
        }
    }

    /**
     * Gets the Wi-Fi AP state.
     * @see #isWifiApEnabled()
     * @return {@link DiscoverThread.WIFI_AP_STATE}
     */
    public DiscoverThread.WIFI_AP_STATE getWifiApState() {
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApState");
            
            int tmp = ((Integer) method.invoke(mWifiManager));
            
            // Some platforms report the states offset by 10
            if (tmp >= 10) {
                // For example, a raw 13 becomes 3.
                tmp = tmp - 10;
            }

            // The state is chosen by ordinal, so the order of WIFI_AP_STATE constants must match
            // the raw state codes.
            return DiscoverThread.WIFI_AP_STATE.class.getEnumConstants()[tmp];
        } catch (Exception e) {
        	Log.e(this.getClass().toString(), "", e);
            return DiscoverThread.WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Return whether Wi-Fi AP is enabled or disabled.
     * @return {@code true} if Wi-Fi AP is enabled
     * @see #getWifiApState()
     */
    public boolean isWifiApEnabled() {
        return getWifiApState() == DiscoverThread.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Gets the Wi-Fi AP configuration.
     * @return {@link WifiConfiguration} The Wi-Fi configuration that is associated with
     *         the access point, or {@code null} on failure
     */
    public WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = mWifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(mWifiManager);
        } catch (Exception e) {
        	Log.e(this.getClass().toString(), "", e);
            return null;
        }
    }

    /**
     * Sets the Wi-Fi AccessPoint configuration.
     * @return {@code true} if the operation succeeded, {@code false} otherwise
     */
    public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
        try {
            Method method = mWifiManager.getClass().getMethod(
                    "setWifiApConfiguration", WifiConfiguration.class);
            return (Boolean) method.invoke(mWifiManager, wifiConfig);
        } catch (Exception e) {
        	Log.e(this.getClass().toString(), "", e);
            return false;
        }
    }

	/**
	 * Get a list of clients connected.
	 * 
	 * @param onlyReachables
	 *			{@code false} if the list should contain unreachable (probably disconnected) clients, {@code true} otherwise
	 * @return ArrayList of {@link ClientScanResult}
	 * @see #getClientList(boolean, int)
	 */
	public ArrayList getClientList(boolean onlyReachables) {
		// Uses a default reachability timeout of 300 ms per ARP entry.
		return getClientList(onlyReachables, 300);
	}
	
	/**
	 * Get a list of clients connected.
	 * 
	 * @param onlyReachables
	 *			{@code false} if the list should contain unreachable (probably disconnected) clients, {@code true} otherwise
	 * @param reachableTimeout
	 *			Reachable Timout in miliseconds
	 * @return ArrayList of {@link ClientScanResult}
	 */
	public ArrayList getClientList(boolean onlyReachables, int reachableTimeout) {
		
		BufferedReader br = null;
		ArrayList result = null;

		try {
			result = new ArrayList();
			// Reads the kernel ARP table. Columns are space-separated: IP first, MAC fourth,
			// device sixth. The header row fails the MAC pattern below.
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] splitted = line.split(" +");
				if ((splitted != null) && (splitted.length >= 4)) {
					String mac = splitted[3];
					// Basic sanity check
					if (mac.matches("..:..:..:..:..:..")) {
						InetAddress address = InetAddress.getByName(splitted[0]);
						// Probed even when onlyReachables is false. Each probe can block up to
						// reachableTimeout, so a call may take entries × timeout; keep it off the
						// UI thread.
						boolean isReachable = address.isReachable(reachableTimeout);
						if(onlyReachables == false || isReachable == true){
							ClientScanResult cr = new ClientScanResult(splitted[0],
								splitted[3], splitted[5],
								isReachable);
							result.add(cr);
						}						
					}
				}

			}
		} catch (Exception e) {
			// The list built so far is returned, not null, because result was created before any
			// read.
			Log.e(this.getClass().toString(), e.getMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				Log.e(this.getClass().toString(), e.getMessage());
			}
		}

		return result;
	}
	
	/**
	 * Stores the first non-loopback IPv4 address found on an interface whose name contains "wlan"
	 * or "wl0". If none is found, the fields keep their previous values.
	 */
	public void initialize() {
	    StringBuffer sb = new StringBuffer();
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface
	                .getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface inf = en.nextElement();
	            if(inf.getName().contains("wlan") || inf.getName().contains("wl0")) {
		            for (Enumeration<InetAddress> enumIpAddr = inf
		                    .getInetAddresses(); enumIpAddr.hasMoreElements();) {
		                InetAddress inetAddress = enumIpAddr.nextElement();
		                
		                // A 4-byte address limits the match to IPv4.
		                if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length==4) {
		                	mNetworkInterface = inf;
		                	mLocalHostIpAddress = inetAddress.getHostAddress();
			                return;
		                }
		            }
	            }
	        }
	    } catch (SocketException ex) {
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * Null until initialize has found a matching interface.
	 */
	public String getLocalApIpAddress(){
		return mLocalHostIpAddress;
	}
	
	public NetworkInterface getApNetworkInterface(){
		return mNetworkInterface;
	}
}
