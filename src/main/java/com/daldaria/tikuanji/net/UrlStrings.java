/*
 * Maps a UrlID constant to a full endpoint URL by appending a fixed path to one base address.
 */
package com.daldaria.tikuanji.net;

public class UrlStrings {

	private static String url = "https://app.server.example";

	/**
	 * Returns the base address plus the path for id. For example, GET_MY_INFO (3) gives the base
	 * followed by /index.php/api/user/info/. An id with no case leaves reqUrl as initialised and
	 * returns the empty string.
	 */
	public static String getUrl(int id) {
		String reqUrl = "";
		switch (id) {
			case UrlID.GET_SHOUTU_METHODS:
				reqUrl = url + "/index.php/api/app/inviteMethod";
				break;
			case UrlID.GET_APP_LIST:
				reqUrl = url + "/index.php/api/user/children/";
				break;
			case UrlID.GET_MY_INFO:
				reqUrl = url + "/index.php/api/user/info/";
				break;
			case UrlID.CHANGE_NICKNAME:
				reqUrl = url + "/index.php/api/user/putNickname";
				break;
			case UrlID.CHANGE_SEX:
				reqUrl = url + "/index.php/api/user/putGender";
				break;
			case UrlID.CHANGE_BIRTH:
				reqUrl = url + "/index.php/api/user/putBirthday";
				break;
			case UrlID.CHANGE_ACATAR:
				reqUrl = url + "/index.php/api/user/putAvatar";
				break;
			case UrlID.GET_VERIFICATION_CODE:
				reqUrl = url + "/index.php/api/sms/changePhone";
				break;
			case UrlID.CHANGE_PHONE:
				reqUrl = url + "/index.php/api/user/putPhone";
				break;
		}
		return reqUrl;
	}

}
