/*
 * Wraps a loading overlay. The constructor starts a rotate animation on the overlay's iv_loadview
 * image, and dismiss or show toggles the whole overlay's visibility.
 */
package com.daldaria.tikuanji.weight;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.daldaria.tikuanji.R;

public class LoadingViewUtil {
	private View view;
	public LoadingViewUtil(Context context,View view) {
		this.view=view;
		// The passed view must contain an ImageView with this id, otherwise the cast or
		// startAnimation fails.
		ImageView mlaodview=(ImageView) view.findViewById(R.id.iv_loadview);
		Animation loadAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
		//动态加载动画
		mlaodview.startAnimation(loadAnimation);
	}
	public void dismiss(){
		view.setVisibility(View.GONE);
	}
	public void show(){
		view.setVisibility(View.VISIBLE);
	}
}
