/*
 * Static settings with no defaults here. Screen width and height are first read as the design
 * size, then overwritten by TorvetecActivity with the display's pixels; AdManager reads the ad
 * IDs.
 */
package com.torvetec.lib;

public class TorvetecConfig {
	public static int CONF_SCREEN_WIDTH;
	public static int CONF_SCREEN_HEIGHT;
	
	public static byte CONF_MAX_SND_COUNT;
	public static byte CONF_NORMAL_OPEN_FILE_MODE;
	
	
	public static String CONF_DEFAULT_LANG;
	public static String CONF_DATA_FILE;
	public static String CONF_SDCARD;
	public static String CONF_SND_PATH;
	public static String CONF_ACTOR_PATH;
	public static String CONF_PIC_PATH;
	
	public static String CONF_CB_ID;
	public static String CONF_CB_SEC;
	public static String CONF_ADMOB_BANNER_ID;
	public static String CONF_ADMOB_UNIT_ID;
}
