/*
 * Holds the presentation state as mutable static fields shared across the process, with integer
 * codes for each kind of state.
 */
package com.welrorel.common;

public class PresentationStatus {
	/**
	 * The three groups reuse the values 1 and 2, so a field must only be compared with its own
	 * group's constants.
	 */
	public static final int SLIDE_SHOW_NOT_START = 1;
	public static final int SLIDE_SHOW_STARTED = 2;
	
	public static final int DRAW_PEN_OPENED = 1;
	public static final int DRAW_PEN_CLOSED = 2;
	public static final int DRAW_PEN_ERASED = 3;
	
	public static final int RED_SPOT_OFF = 1;
	public static final int RED_SPOT_ON = 2;
	
	public static int mLastServiceOption = 0;
	public static int mSlideState = SLIDE_SHOW_NOT_START;
	public static int mDrawPenState = DRAW_PEN_CLOSED; //Default value
	public static boolean mDrawPenDrawed = false; 
	public static int mRedSpotState = RED_SPOT_OFF;
}
