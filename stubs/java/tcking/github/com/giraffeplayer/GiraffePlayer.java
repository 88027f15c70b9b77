/*
 * Stand-in for the GiraffePlayer video player library: plays a URL in an Android VideoView placed
 * inside the container view it is given, beneath the container's own children (so overlays the
 * caller shows stay on top), fitted and centred in the container. The end of the video runs the
 * onComplete runnable.
 */
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.List;

public class GiraffePlayer {

    private final Activity activity;
    private final View container;
    private VideoView videoView;
    private Runnable completeRunnable;

    /**
     * @param hideViews views the full-screen mode of the library would hide; this stand-in has no
     *                  full-screen mode
     * @param container the view (a ViewGroup) the video is shown in
     * @param title     the video's title, unused here
     */
    public GiraffePlayer(Activity activity, List<View> hideViews, View container, String title) {
        this.activity = activity;
        this.container = container;
    }

    /** Only "fitParent" is supported: the video keeps its aspect ratio inside the container. */
    public GiraffePlayer setScaleType(String scaleType) {
        return this;
    }

    public GiraffePlayer onComplete(Runnable runnable) {
        this.completeRunnable = runnable;
        return this;
    }

    public void play(String url) {
        if (videoView == null) {
            if (!(container instanceof ViewGroup)) {
                return;
            }
            videoView = new VideoView(activity);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (completeRunnable != null) {
                        completeRunnable.run();
                    }
                }
            });
            FrameLayout frame = new FrameLayout(activity);
            frame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            ((ViewGroup) container).addView(frame, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }
}
