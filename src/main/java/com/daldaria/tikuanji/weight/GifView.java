/*
 * Plays an animated GIF from a raw resource with the platform Movie class. setMovieResource
 * decodes the movie and resets the clock, and onMeasure sizes the view to the movie plus padding.
 * onDraw picks the frame from elapsed time, draws it centred and shrunk to fit, and invalidates
 * itself to keep animating while the view is visible.
 */
package com.daldaria.tikuanji.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * 用Movie播放gif
 */
public class GifView extends View {

	private Movie mMovie;
	/**
	 * Uptime of the first drawn frame; 0 means playback restarts on the next draw.
	 */
	private long mMovieStart;

	public GifView(Context context) {
		this(context, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Movie不支持硬件加速
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * 设置gif资源（raw）
	 */
	public void setMovieResource(int movieResId) {
		InputStream is = null;
		try {
			is = getResources().openRawResource(movieResId);
			mMovie = Movie.decodeStream(is);
		} catch (Exception | LinkageError e) {// 解码失败则不显示
			e.printStackTrace();
			mMovie = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mMovieStart = 0;
		// A new movie can have a different size, so a layout pass is requested as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mMovie != null) {
			int w = mMovie.width() + getPaddingLeft() + getPaddingRight();
			int h = mMovie.height() + getPaddingTop() + getPaddingBottom();
			// resolveSize respects the parent's limits, so the movie's natural size is only a
			// request.
			setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int duration = mMovie.duration();
		if (duration <= 0) {
			duration = 1000;
		}
		// Elapsed time wraps at the duration, which loops the animation. Example: start at 1000,
		// now 3500, duration 1000 gives frame time 500; a movie reporting no duration loops every
		// 1000 ms.
		mMovie.setTime((int) ((now - mMovieStart) % duration));

		// 居中并等比缩放到控件内
		int availW = getWidth() - getPaddingLeft() - getPaddingRight();
		int availH = getHeight() - getPaddingTop() - getPaddingBottom();
		// The scale never exceeds 1: a small movie keeps its size, and a larger one is shrunk by
		// the smaller of the width and height ratios.
		float scale = Math.min(1f, Math.min((float) availW / mMovie.width(), (float) availH / mMovie.height()));
		if (scale <= 0) {
			return;
		}
		canvas.save();
		canvas.translate(getPaddingLeft() + (availW - mMovie.width() * scale) / 2f,
				getPaddingTop() + (availH - mMovie.height() * scale) / 2f);
		canvas.scale(scale, scale);
		mMovie.draw(canvas, 0, 0);
		canvas.restore();
		// Requesting the next frame only while visible stops the redraw loop for hidden views.
		if (getVisibility() == View.VISIBLE) {
			invalidate();
		}
	}
}
