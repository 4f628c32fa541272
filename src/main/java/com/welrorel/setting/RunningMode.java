/*
 * Holds a constant debug flag that SettingActivity copies to gate its logging.
 */
package com.welrorel.setting;

public class RunningMode {
	public static final boolean DEBUG = true;
}
