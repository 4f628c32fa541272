/*
 * Keeps the app's settings and its recent-server list in one private SharedPreferences file, and
 * caches each value in a static field so reads never touch storage. init loads the file once per
 * process. It must run before any persisting setter, because those setters edit
 * mSharedPreferences. The recent-server list is held in memory as a hostname-matched
 * HostIpPortLinkedList, newest first. setServerHost and removeSavedHost change the list and then
 * rewrite every numbered slot in the file, and populateRecentHostIps reads the slots back in the
 * same order.
 */
package com.welrorel.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyCharacterMap;

import com.welrorel.common.NetworkConstants;
import com.welrorel.common.ServiceOption;
import com.welrorel.transport.HostIpPort;

import java.util.Vector;

/*
 * retrieval and storage of the preference values.
 */
public class Preferences {
	

	// constants for accessing sharedPreferences file
	private static final String PREFS_FILENAME = "WelroRelPreferences";
	/**
	 * Key names inside the preferences file; renaming one leaves values stored under the old name
	 * unread, so the defaults in init apply again.
	 */
	private static final String PREFS_SERVER_HOSTNAME = "remotehostname";
	private static final String PREFS_SERVER_IP_ADDRESS = "remoteip";
	private static final String PREFS_SERVER_PORT = "remoteport";
	private static final String PREFS_TAP_TO_CLICK_ENABLED = "tapclick";
	private static final String PREFS_TAP_SPEED = "taptime";
	private static final String PREFS_MOUSE_SENSITIVITY = "sensitivity";
	private static final String PREFS_SCROLL_SENSITIVITY = "scrollSensitivity";
	private static final String PREFS_SCROLL_INVERTED = "scrollInverted";
	private static final String PREFS_SENSOR_ENABLED = "sensorenabled";
	private static final String PREFS_PRESENTATION_MODE_PREFERED = "presentationMode";
	private static final String PREFS_HIDE_MOUSE_BUTTONS = "hidemousebuttons"; 
	private static final String PREFS_INSTALL_DIR_PATH = "installdirpath";
	/**
	 * Prefixes joined with a slot index from 0 to MAX_SAVED_HOSTS - 1, giving keys such as
	 * recenthost0 for the most recent server.
	 */
	private static final String PREFS_RECENT_SERVER_HOSTNAME_PREFIX = "recenthost";
	private static final String PREFS_RECENT_SERVER_IP_ADDRESS_PREFIX = "recentip";
	private static final String PREFS_RECENT_SERVER_PORT_PREFIX = "recentport";
	/**
	 * Null until init creates it; setServerHost keeps it newest first and no longer than
	 * MAX_SAVED_HOSTS.
	 */
	public static HostIpPortLinkedList mSavedHostList;

	/**
	 * Caps both the in-memory list and the number of slot triples written to or read from the
	 * file.
	 */
	private static final int MAX_SAVED_HOSTS = 5;

	// member variables for keeping track of setting changes
	private static String mServerHostname;
	private static String mServerIpAddress;
	private static short mServerPort; 
	private static boolean mTapToClickEnabled;
	/**
	 * No method here assigns it, so getTwoTouchRightClick returns false.
	 */
	private static boolean mTwoTouchRightClick = false;
	private static int mTapSpeed;
	private static int mMouseSensitivity;
	private static int mScrollSensitivity;
	private static boolean mScrollDirectionInverted;
	private static boolean mSensorEnabled;
	private static int mPresentationModePrefered;

	/**
	 * Not persisted: it starts false in each process and changes only through setConnectionStatus.
	 */
	private static boolean mIsConnected;
	private static boolean mHideMouseButtons;
	private static KeyCharacterMap mKeyCharacterMap; // for translating key
														// events
														// to
														// unicode
														// chars

	private static String mInstallDirPath;

	private static SharedPreferences mSharedPreferences;

	// do all the things that need to happen to initialize (should be called from OnCreate())
	public static void init(Context context){
		// A non-null handle means this process has already loaded everything, so repeated calls
		// return without re-reading the file or rebuilding the host list.
		if(mSharedPreferences==null){
			// load shared preferences
			mSharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	
	
			// load KeyCharacterMap for performing character to key code translations
			mKeyCharacterMap = KeyCharacterMap.load(3);
	
			// load saved host IPs
			mSavedHostList = new HostIpPortLinkedList();
			// Must come after mSharedPreferences is assigned, since it reads the slots through it.
			populateRecentHostIps();
	
	
			// load settings
			mServerHostname = mSharedPreferences.getString(PREFS_SERVER_HOSTNAME, "192.168.0.1");
			mServerIpAddress = mSharedPreferences.getString(PREFS_SERVER_IP_ADDRESS, "192.168.0.1");
			// The port is stored as a string; Short.parseShort accepts only -32768 to 32767 and
			// throws NumberFormatException on anything else, which would escape init.
			mServerPort = Short.parseShort(mSharedPreferences.getString(PREFS_SERVER_PORT, String.valueOf(NetworkConstants.SERVER_TCP_PORT)));
			mTapToClickEnabled = mSharedPreferences.getBoolean(PREFS_TAP_TO_CLICK_ENABLED, true);
			mTapSpeed = mSharedPreferences.getInt(PREFS_TAP_SPEED, 200);
	
			// mouse speed
			mMouseSensitivity = mSharedPreferences.getInt(PREFS_MOUSE_SENSITIVITY, 50);
	
			// Scroll sensitivity
			mScrollSensitivity = mSharedPreferences.getInt(PREFS_SCROLL_SENSITIVITY, 50);
			// direction
			mScrollDirectionInverted = mSharedPreferences.getBoolean(PREFS_SCROLL_INVERTED, false);
	
			mSensorEnabled = mSharedPreferences.getBoolean(PREFS_SENSOR_ENABLED, false);
	
			// preferred presentation mode
			mPresentationModePrefered = mSharedPreferences.getInt(PREFS_PRESENTATION_MODE_PREFERED, ServiceOption.PRESENTATION_MODE_NOTEPAD);
	
			// install path
			mInstallDirPath = mSharedPreferences.getString(PREFS_INSTALL_DIR_PATH, "");
	
			mHideMouseButtons = mSharedPreferences.getBoolean(PREFS_HIDE_MOUSE_BUTTONS, false);
		}
	}
	

	// Setters for settings
	public static void setServerHost(HostIpPort serverHost) throws Exception {
        // commit writes synchronously, so the three server keys are stored before the cached
        // fields and the list are changed.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREFS_SERVER_HOSTNAME, serverHost.getHostname());
        editor.putString(PREFS_SERVER_IP_ADDRESS, serverHost.getIp() );
        editor.putString(PREFS_SERVER_PORT, String.valueOf(serverHost.getPort()));
        editor.commit();
        
        mServerHostname = serverHost.getHostname();
        mServerIpAddress = serverHost.getIp();
        mServerPort = serverHost.getPort();
        
        // The overloaded contains and remove match by hostname, so an entry with the same hostname
        // but another IP or port is replaced. Example: [A, B, C] plus C drops every C, then gives
        // [C, A, B].
        if(mSavedHostList.contains(serverHost)){            
            while(mSavedHostList.contains(serverHost)){
            	mSavedHostList.remove(serverHost);
            }
            mSavedHostList.addFirst(serverHost);
        } else {
        	// A new host goes to the front, and when the list is full the oldest is dropped first.
        	// Example: [A, B, C, D, E] plus F gives [F, A, B, C, D].
        	if(mSavedHostList.size()<MAX_SAVED_HOSTS){
            	mSavedHostList.addFirst(serverHost);
            }else{
            	// when the saved host list is full, just remove the last one
            	mSavedHostList.removeLast();
            	mSavedHostList.addFirst(serverHost);
            }
        }        
        // Persists the reordered list to the numbered slots.
        writeRecentServerHostnameToPreferences(); 
	}


	/**
	 * Returns a new Vector holding the same HostIpPort references in list order, so adding to or
	 * removing from it leaves the saved list unchanged.
	 */
	public static Vector<HostIpPort> getHostVector(){
		Vector<HostIpPort> hostsVector = new Vector<HostIpPort>();
		for(int i = 0; i<mSavedHostList.size(); i++){
			hostsVector.add(mSavedHostList.get(i));
		}
		return hostsVector;
	}
	
	/*
	 * write out the current set of remembered host(ip, hostname)
	 * to sharedPreferences
	 */
	private static void writeRecentServerHostnameToPreferences(){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		HostIpPort hostIpPort;
        // Walks every slot, not just the list's size, so slots past the end of the list can be
        // cleared.
        for(int i = 0; i < MAX_SAVED_HOSTS; i++){
        	// Reset on each pass; otherwise a missing index would keep the previous host and write
        	// it into an empty slot.
        	hostIpPort = null;
            try{
            	hostIpPort = mSavedHostList.get(i);
            }catch(IndexOutOfBoundsException e){
            	//there is no [i]th element, do nothing
            }
            // Slot i holds the host at index i, so populateRecentHostIps reads the list back
            // newest first.
            if(hostIpPort!=null){
                editor.putString(PREFS_RECENT_SERVER_HOSTNAME_PREFIX + Integer.valueOf(i).toString(), hostIpPort.getHostname());
            	editor.putString(PREFS_RECENT_SERVER_IP_ADDRESS_PREFIX + Integer.valueOf(i).toString(), hostIpPort.getIp());
            	editor.putString(PREFS_RECENT_SERVER_PORT_PREFIX + Integer.valueOf(i).toString(), String.valueOf(hostIpPort.getPort()));
            }else{
            	// clear stale entries left from a longer list
            	editor.remove(PREFS_RECENT_SERVER_HOSTNAME_PREFIX + Integer.valueOf(i).toString());
            	editor.remove(PREFS_RECENT_SERVER_IP_ADDRESS_PREFIX + Integer.valueOf(i).toString());
            	editor.remove(PREFS_RECENT_SERVER_PORT_PREFIX + Integer.valueOf(i).toString());
            }
        }
        // One commit stores all the slot writes and removals together.
        editor.commit();
	}

	private static void populateRecentHostIps(){
        // Cleared first so the list mirrors the file exactly.
        mSavedHostList.clear();
        HostIpPort hostIpPort;
        
        for(int i = 0; i < MAX_SAVED_HOSTS; i++){
            
        	// A fresh object for each slot, so each list entry is distinct.
        	hostIpPort = new HostIpPort();
        	
        	String hostname = mSharedPreferences.getString(PREFS_RECENT_SERVER_HOSTNAME_PREFIX + Integer.valueOf(i).toString(), null);
        	if(hostname!=null){
                hostIpPort.setHostname(hostname);
        	}
            
        	String ip = mSharedPreferences.getString(PREFS_RECENT_SERVER_IP_ADDRESS_PREFIX + Integer.valueOf(i).toString(), null);
        	if(ip!=null){
                hostIpPort.setIp(ip);
        	}
            
        	String port = mSharedPreferences.getString(PREFS_RECENT_SERVER_PORT_PREFIX + Integer.valueOf(i).toString(), null);
        	if(port != null){
        		// The same short-range rule as the server port applies: a stored value that
        		// Short.parseShort rejects throws out of init.
        		hostIpPort.setPort(Short.parseShort(port));
        	}
            
        	// Only the hostname decides whether a slot counts; an entry with no stored IP or port
        	// is still added with whatever the no-argument constructor left. Empty slots are
        	// skipped without stopping the loop, so a gap does not hide later slots.
        	if(hostIpPort.getHostname()!=null){				
        		mSavedHostList.add(hostIpPort);
        	}
        }
    }
	
	/*
	 * remove a hostname from the saved list (may or may not be in the saved list)
	 */
	public static void removeSavedHost(CharSequence hostname) throws Exception{

        // Removes the first entry whose hostname equals the text, then stops at once, so the index
        // shift caused by remove never matters. When nothing matches, nothing is written.
        for(int i=0; i<mSavedHostList.size(); i++){
        	HostIpPort hostIpPort = mSavedHostList.get(i);
        	if(hostIpPort.getHostname().equals(hostname.toString())){
        		mSavedHostList.remove(i);         
                // write out the changes to the preferences file
                writeRecentServerHostnameToPreferences();  
        		break;
        	}
        }
	}
	
	/**
	 * Each persisting setter commits synchronously and then updates the cached field; all of them
	 * need init to have run, or mSharedPreferences is null.
	 */
	public static void setTapToClickEnabled(boolean enabled){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(PREFS_TAP_TO_CLICK_ENABLED, enabled);
		editor.commit();
		mTapToClickEnabled = enabled;
	}
	
	public static void setTapSpeed(int speed){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREFS_TAP_SPEED, speed);
		editor.commit();
		mTapSpeed = speed;
	}
	
	public static void setMouseSensitivity(int mouseSensitivity){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREFS_MOUSE_SENSITIVITY, mouseSensitivity);
		editor.commit();
		mMouseSensitivity = mouseSensitivity;
	}
	
	public static void setScrollSensitivity(int scrollSensitivity){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREFS_SCROLL_SENSITIVITY, scrollSensitivity);
		editor.commit();
		mScrollSensitivity = scrollSensitivity;
	}
	
	public static void setScrollDirectionInverted(boolean inverted){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(PREFS_SCROLL_INVERTED, inverted);
		editor.commit();
		mScrollDirectionInverted = inverted;
	}
	
	public static void setSensorEnabled(boolean enabled){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(PREFS_SENSOR_ENABLED, enabled);
		editor.commit();
		mSensorEnabled = enabled;
	}
	
	public static void setPresentationModePrefered(int pref){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(PREFS_PRESENTATION_MODE_PREFERED, pref);
		editor.commit();
		mPresentationModePrefered = pref;
	}
	
	public static void setInstallDirPath(String path){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(PREFS_INSTALL_DIR_PATH, path);
		editor.commit();
		mInstallDirPath = path;
	}
	
	// Access the settings

	public static String getServerHostname(){
		return mServerHostname;
	}

	public static String getServerIpAddress(){
		return mServerIpAddress;
	}
	
	/**
	 * Changes only the cached value; the file keeps the old address, so the next process reads
	 * that one back.
	 */
	public static void setServerIpAddress(String ip){
		mServerIpAddress = ip;
	}

	public static short getServerPort(){
		return mServerPort;
	}
	
	/**
	 * Like setServerIpAddress, this is not persisted.
	 */
	public static void setServerPort(short port){
		mServerPort = port;
	}

	public static KeyCharacterMap getKeyCharacterMap(){
		return mKeyCharacterMap;
	}
	
	public static void setKeyCharacterMap(KeyCharacterMap map){
		mKeyCharacterMap = map;
	}

	public static void setHideMouseButtons(boolean hide){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(PREFS_HIDE_MOUSE_BUTTONS, hide);
		editor.commit();
		mHideMouseButtons = hide;
	}
	
	/**
	 * Getters return cached fields without reading the file; before init they return Java defaults
	 * such as null, 0 or false.
	 */
	public static boolean getTapToClickEnabled(){
		return mTapToClickEnabled;
	}

	public static int getTapSpeed(){
		return mTapSpeed;
	}

	public static int getMouseSensitivity(){
		return mMouseSensitivity;
	}
	
	public static int getScrollSensitivity(){
		return mScrollSensitivity;
	}

	public static boolean getScrollDirectionInverted(){
		return mScrollDirectionInverted;
	}
	
	public static boolean getSensorEnabled(){
		return mSensorEnabled;
	}
	
	public static int getPresentationModePrefered(){
		return mPresentationModePrefered;
	}
	public static boolean getHideMouseButtons(){
		return mHideMouseButtons;
	}

	public static boolean getTwoTouchRightClick(){
		return mTwoTouchRightClick;
	}

	public static String getInstallDirPath(){
		return mInstallDirPath;
	}
	
	public static boolean getConnectionStatus(){
		return mIsConnected;
	}
	
	public static void setConnectionStatus(boolean connectionStatus){
		mIsConnected=connectionStatus;
	}
	
}
