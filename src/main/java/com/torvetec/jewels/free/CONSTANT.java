package com.torvetec.jewels.free;

/**
 * JewelsActivity copies these into TorvetecConfig by field name, so a renamed or missing field stops
 * the copy of every TorvetecConfig field after it.
 */
public class CONSTANT
{
	public static String CONF_ADMOB_BANNER_ID 		= "YOUR_ADMOB_BANNER_ID";
	public static String CONF_ADMOB_UNIT_ID 		= "null";
	
	public static final byte  CONF_NORMAL_OPEN_FILE_MODE = 1;
	
	public static final String CONF_SDCARD	= "";
	
	/**
	 * Resource path constants
	 */
	public static final String CONF_SRC_PATH  		= "jewels/";
	public static final String CONF_DATA_FILE		= "jewels";
	public static final String CONF_ACTOR_PATH 		= "actor/";
	
	public static final String CONF_PIC_PATH  	= "Pic/";
	public static final String CONF_SND_PATH  	= "snd/";
	public static final byte   CONF_MAX_SND_COUNT	= 10;
	public static final String CONF_DEFAULT_LANG   	= "en";
	
	public static final int CONF_SCREEN_WIDTH		= 800;
	public static final int CONF_SCREEN_HEIGHT		= 480;
	
	public static final String CONF_CB_ID = "YOUR_CHARTBOOST_APP_ID";
	public static final String CONF_CB_SEC = "YOUR_CHARTBOOST_APP_SIGNATURE";
}
