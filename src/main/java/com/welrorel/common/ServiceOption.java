/*
 * Defines integer codes for the remote functions and for the three presentation modes.
 */
package com.welrorel.common;

public class ServiceOption {
	/**
	 * Function codes run without gaps from 1 to 15, so a code is in range exactly when MIN <= code
	 * <= MAX.
	 */
	public static final int FUNCTION_NEXT_SLIDE = 1;
	public static final int FUNCTION_PREVIOUS_SLIDE = 2;
	public static final int FUNCTION_FIRST_SLIDE = 3;
	public static final int FUNCTION_LAST_SLIDE = 4;
	public static final int FUNCTION_SPECIFIC_SLIDE = 5;
	public static final int FUNCTION_SHOW_FROM_CURRENT_SLIDE = 6;
	public static final int FUNCTION_SHOW_FROM_FIRST_SLIDE = 7;
	public static final int FUNCTION_ESCAPE_SHOW = 8;
	public static final int FUNCTION_BLACK_SCREEN = 9;
	public static final int FUNCTION_SET_SPEAKER_NOTE = 10;
	public static final int FUNCTION_LASER_PEN = 11;
	public static final int FUNCTION_EXIT_LASER_PEN = 12;
	public static final int FUNCTION_DRAW_PEN = 13;
	public static final int FUNCTION_ERASE_DONE_BY_DRAW_PEN = 14;
	public static final int FUNCTION_EXIT_DRAW_PEN = 15;

	
	/**
	 * These bounds follow the first and last function, so a new code after 15 needs MAX moved to
	 * it.
	 */
	public static final int SERVICE_OPTION_MIN = FUNCTION_NEXT_SLIDE;
	public static final int SERVICE_OPTION_MAX = FUNCTION_EXIT_DRAW_PEN;
	
	
	
	/**
	 * Mode codes overlap numerically with function codes; ButtonpadActivity stores
	 * PRESENTATION_MODE_BUTTONPAD as the preferred mode.
	 */
	public static final int PRESENTATION_MODE_NOTEPAD = 1;	
	public static final int PRESENTATION_MODE_BUTTONPAD = 2;
	public static final int PRESENTATION_MODE_TOUCHPAD = 3;

}
