/*
 * Downloads an image URL into a cache file named after the URL's hash, and lets callers check
 * whether that file is already there. isExist and the download both use getCacheFile, so a given
 * URL always maps to the same file. The download writes to a .tmp file next to it and renames it
 * only after the whole body has arrived, so a half-written image never sits under the final name.
 */
package com.daldaria.tikuanji.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载分享图片到缓存目录，文件名取图片地址的hash
 */
public class DownloadWebImgTask extends AsyncTask<String, Void, File> {

	private Context context;

	public DownloadWebImgTask(Context context) {
		// The application context is kept when available, so a running task does not hold on to
		// the passed activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * 图片对应的缓存文件
	 */
	private static File getCacheFile(Context context, String url) {
		return new File(context.getCacheDir(), "share_" + url.hashCode());
	}

	/**
	 * 已缓存则返回缓存文件，否则返回null
	 */
	public static File isExist(Context context, String url) {
		if (context == null || url == null || "".equals(url)) {
			return null;
		}
		File file = getCacheFile(context, url);
		// A zero-length file is treated as missing.
		if (file.exists() && file.length() > 0) {
			return file;
		}
		return null;
	}

	@Override
	protected File doInBackground(String... params) {
		if (params == null || params.length == 0 || params[0] == null || "".equals(params[0])) {
			return null;
		}
		String url = params[0];
		File file = getCacheFile(context, url);
		File temp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 gives no file; the finally block still closes the streams
			// and cleans up.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			is = conn.getInputStream();
			fos = new FileOutputStream(temp);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			fos = null;
			if (temp.renameTo(file)) {
				return file;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
			// This runs on every path: after a successful rename the temp file no longer exists,
			// otherwise the partial download is removed.
			temp.delete();
		}
		return null;
	}
}
