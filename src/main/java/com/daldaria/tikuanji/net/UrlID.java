/*
 * Defines the int ids that UrlStrings.getUrl switches on to pick an endpoint; the values must stay
 * distinct, because duplicate case labels in that switch would not compile.
 */
package com.daldaria.tikuanji.net;

public class UrlID {
	/** 获取收徒方式 */
	public static final int GET_SHOUTU_METHODS = 1;
	/** 获取徒弟列表 */
	public static final int GET_APP_LIST = 2;
	/** 获取个人信息数据 */
	public static final int GET_MY_INFO = 3;
	/** 修改昵称 */
	public static final int CHANGE_NICKNAME = 4;
	/** 修改性别 */
	public static final int CHANGE_SEX = 5;
	/** 修改生日 */
	public static final int CHANGE_BIRTH = 6;
	/** 修改头像图片 */
	public static final int CHANGE_ACATAR = 7;
	/** 获取验证码 */
	public static final int GET_VERIFICATION_CODE = 8;
	/** 修改手机号码 */
	public static final int CHANGE_PHONE = 9;


}
