/*
 * Sets up process-wide state when the app starts: the package name goes into a static field and
 * the image loader gets its default configuration.
 */
package com.daldaria.tikuanji;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

	//包名
	public static String packName;

	//找回验证码的发送时间，-1表示未发送
	public long time_find = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		packName = getPackageName();
		//初始化图片加载
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
