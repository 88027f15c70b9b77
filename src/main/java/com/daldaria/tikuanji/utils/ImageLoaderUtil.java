/*
 * Builds Universal Image Loader display options that always cache in memory and on disc. The
 * overloads differ only in whether they add placeholder images and rounded corners.
 */
package com.daldaria.tikuanji.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageLoaderUtil {
	/**
	 * Only the two-argument overload writes this shared field, replacing it on every call. The
	 * other overloads use local options.
	 */
	private static DisplayImageOptions options;
	/**
	 * 
	 * @param defaultimg 占位图
	 * @param corner 圆角
	 */
	public static DisplayImageOptions getDisplayImageOptions(int defaultimg,int corner){
		// A defaultimg of 0 means no placeholder. For example, getDisplayImageOptions(0, 10) gives
		// caching plus a 10-pixel corner radius and nothing shown while loading or on failure.
		if (defaultimg!=0) {
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.showImageOnLoading(defaultimg)
					.showImageForEmptyUri(defaultimg)
					.showImageOnFail(defaultimg).
					displayer(new RoundedBitmapDisplayer(corner))
					.build();
		}else {
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.displayer(new RoundedBitmapDisplayer(corner))
					.build();
		}
		return options;
	}
	/**
	 * 
	 * @param defaultimg 占位图
	 */
	public static DisplayImageOptions getDisplayImageOptions(int defaultimg){
		// The same image is used for loading, empty URI and failure, with no rounding applied.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageOnLoading(defaultimg)
				.showImageForEmptyUri(defaultimg)
				.showImageOnFail(defaultimg)
				.build();
		return options;
	}

	public static DisplayImageOptions getDisplayImageOptions(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		return options;
	}
}
