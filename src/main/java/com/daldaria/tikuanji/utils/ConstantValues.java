/*
 * Holds app-wide constants: URL schemes, paths and host strings, preference keys and storage
 * names. Three static fields are mutable (TIXIANURL, TIXIAN, TIXIAN_JIN_E), and WXEntryActivity
 * reads and rewrites them.
 */
package com.daldaria.tikuanji.utils;

import android.os.Environment;

/**
 * 常量类
 */
public class ConstantValues {

	public static final String INVITE_STR = "share://";
	public static final String TIXIAN_STR = "withdraw://?";
	/**
	 * WXEntryActivity overwrites this after a successful openid lookup, with the openid and amount
	 * appended as path segments.
	 */
	public static String TIXIANURL = "http://app.sample-service.example/index.php/withdraw/index";

    /**
     * When true, the next successful WXEntryActivity response is treated as an authorization for
     * withdrawal. Every response resets it to false.
     */
    public static boolean TIXIAN = false;
    /**
     * Appended as the last path segment of the withdrawal URL.
     */
    public static String  TIXIAN_JIN_E = "0";

	public static final String TIXIAN_NEW_STR = "/withdraw/index";

	public static final String WXINTRO="/index.php/help/shareWechat";

    public static final String YUMING="app.sample-service.example";

	public static final String APP_BG_TIME = "app_bg_time";	
	public static final String APP_TIME = "app_time";
    public static final String ISLOGIN = "islogin";

	public static final String PIC_NAME="img_head";

	public static final String downloadDir="ti_kuan_ji";

	/**
	 * Computed once, when the class loads, from the external storage directory.
	 */
	public static final String DIC=Environment.getExternalStorageDirectory()+"/TkjImage/";
	

}
