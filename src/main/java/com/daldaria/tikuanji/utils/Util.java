package com.daldaria.tikuanji.utils;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.daldaria.tikuanji.service.RetrofitService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 工具类
 */
public class Util {

	//两次刷新之间的最短间隔
	private static final long CLICK_INTERVAL = 30000;

	/**
	 * Time of the last refresh that passed, in epoch milliseconds; the initial 0 lets the first
	 * call through, because the current time is far past 30 seconds.
	 */
	private static long lastClickTime;
	private static long lastClickTime_article;
	private static long lastClickTime_mingxi;

	//更新包名称
	private static final String UPDATE_FILE = "update.apk";

	private static RetrofitService service;

	/**
	 * 获取版本号（versionName）
	 */
	public static String getVersion(Context context) {
		try {
			PackageManager manager = context.getPackageManager();
			return manager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// Any lookup failure yields an empty string rather than null.
			return "";
		}
	}

	/**
	 * 获取渠道号（UMENG_CHANNEL）
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// The meta-data value is read as an Object and turned into text, so a numeric value
			// such as 1001 becomes "1001"; a missing key gives "".
			if (appInfo.metaData != null && appInfo.metaData.get("UMENG_CHANNEL") != null) {
				return String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 首页刷新：距上次通过的调用不足30秒时返回true，只有通过的调用才记录时间，0表示下次直接通过
	 */
	public synchronized static boolean isFastClick() {
		long time = System.currentTimeMillis();
		// Example: with the last pass at 100000, a call at 120000 gives 20000 < 30000, so it
		// returns true and the timestamp stays; a call at 130000 passes and becomes the new mark.
		// Blocked calls never extend the wait.
		if (time - lastClickTime < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public synchronized static void setLastClickTime(long time) {
		// Passing 0 lets the next isFastClick pass; passing the current time starts a fresh
		// 30-second wait.
		lastClickTime = time;
	}

	/**
	 * 文章页刷新，规则同isFastClick
	 */
	public synchronized static boolean article_isFastClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime_article < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime_article = time;
		return false;
	}

	public synchronized static void setLastClickTime_article(long time) {
		lastClickTime_article = time;
	}

	/**
	 * 收益明细刷新，规则同isFastClick
	 */
	public synchronized static boolean mingxi_isFastClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime_mingxi < CLICK_INTERVAL) {
			return true;
		}
		lastClickTime_mingxi = time;
		return false;
	}

	public synchronized static void setLastClickTime_mingxi(long time) {
		lastClickTime_mingxi = time;
	}

	/**
	 * 应用是否已安装
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		try {
			// An unknown package surfaces as NameNotFoundException and is reported as not
			// installed.
			return context.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * 应用是否处于后台（进程不在前台或不存在）
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Matches the process whose name equals the package name, so only the default
				// process is checked. If the list is unavailable or that process is not in it, the
				// app is reported as being in the background.
				if (context.getPackageName().equals(process.processName)) {
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	/**
	 * 应用进程是否存活
	 */
	public static boolean isAppAlive(Context context, String packageName) {
		if (packageName == null) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Alive means some running process has exactly this name; processes named with a
				// suffix do not match.
				if (packageName.equals(process.processName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 为网页设置cookie，cookie按";"拆分后逐条写入
	 */
	public static void synCookies(Context context, String url, String cookie) {
		// The sync manager instance is created before getInstance is used below.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (cookie != null) {
			// Example: "a=1; b=2;" sets "a=1" and "b=2" for the URL, and blank pieces from
			// trailing or doubled separators are skipped. A null cookie still enables cookies and
			// syncs.
			for (String c : cookie.split(";")) {
				if (!"".equals(c.trim())) {
					cookieManager.setCookie(url, c.trim());
				}
			}
		}
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * 更新包下载目录
	 */
	private static File getUpdateDir() {
		return new File(Environment.getExternalStorageDirectory(), ConstantValues.downloadDir);
	}

	/**
	 * 下载更新包，并更新进度条
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		File dir = getUpdateDir();
		// Fails early, before any network access, when the download directory cannot be created.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		// The file name is always the same, so each download overwrites the previous package.
		File file = new File(dir, UPDATE_FILE);
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			int length = conn.getContentLength();
			// The dialog maximum is set only when the server reports a length; with an unknown
			// length (-1), progress still counts bytes against the dialog's existing maximum.
			if (pd != null && length > 0) {
				pd.setMax(length);
			}
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			int total = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				if (pd != null) {
					pd.setProgress(total);
				}
			}
			// Errors, including a non-200 status, reach the caller after the streams are closed
			// and the connection released; the file may then be partial.
			fos.flush();
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
		return file;
	}

	/**
	 * 删除已下载的更新包
	 */
	public static void cleanUpdateFile(Context context) {
		File[] files = getUpdateDir().listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Only .apk files directly in the download directory are removed; subdirectories and
			// other files stay.
			if (f.isFile() && f.getName().endsWith(".apk")) {
				f.delete();
			}
		}
	}

	/**
	 * 保存图片到相册目录
	 */
	public static boolean saveMyBitmap(Bitmap bitmap, String bitName) throws IOException {
		if (bitmap == null) {
			return false;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// An existing file with the same name is overwritten.
		File f = new File(dir, bitName + ".png");
		FileOutputStream fOut = new FileOutputStream(f);
		try {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} finally {
			fOut.close();
		}
		return true;
	}

	/**
	 * 保存图片到缓存目录 getMyCacheDir("") + name
	 */
	public static boolean saveBitmap2file(Bitmap bmp, String name) {
		if (bmp == null) {
			return false;
		}
		FileOutputStream stream = null;
		try {
			// With an empty bucket the path is ConstantValues.DIC followed directly by name, and
			// the directory is created if missing.
			stream = new FileOutputStream(getMyCacheDir("") + name);
			// Returns compress's own result, so a failed encode reports false while the stream is
			// still closed in finally.
			return bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 图片缓存目录（以"/"结尾），不存在则创建
	 */
	public static String getMyCacheDir(String bucket) {
		String dir = ConstantValues.DIC;
		if (bucket != null && !"".equals(bucket)) {
			// Example: bucket "img" gives DIC + "img/"; a null or empty bucket returns DIC
			// unchanged.
			dir = dir + bucket + "/";
		}
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return dir;
	}

	/**
	 * 把\\uXXXX形式的转义还原为文字
	 */
	public static String decode(String unicodeStr) {
		if (unicodeStr == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int n = unicodeStr.length();
		while (i < n) {
			char c = unicodeStr.charAt(i);
			if (c == '\\' && i + 1 < n && unicodeStr.charAt(i + 1) == 'u' && isHex(unicodeStr, i + 2)) {
				sb.append((char) Integer.parseInt(unicodeStr.substring(i + 2, i + 6), 16));
				// Skips the backslash, the u and the four digits.
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int start) {
		// This check also protects the substring in decode: with fewer than four characters left
		// there is no escape.
		if (start + 4 > s.length()) {
			return false;
		}
		for (int i = start; i < start + 4; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Retrofit接口
	 */
	public synchronized static RetrofitService getService() {
		// The service is built once and cached; because the method is synchronized, concurrent
		// first calls cannot build two services.
		if (service == null) {
			// Retrofit requires the base URL to end with a slash, hence the trailing /; responses
			// are parsed with Gson and calls are exposed through RxJava.
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl("http://" + ConstantValues.YUMING + "/")
					.addConverterFactory(GsonConverterFactory.create())
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.build();
			service = retrofit.create(RetrofitService.class);
		}
		return service;
	}
}
