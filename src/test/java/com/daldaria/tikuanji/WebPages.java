package com.daldaria.tikuanji;

import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;


/** Drives web views as a real one drives its clients, and reads what the app started or showed. */
final class WebPages {

    private WebPages() {
    }

    /** The page follows a link, as the web view asks its client. */
    static void link(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The page at url has loaded: history entry, start and end of the load, then its title. */
    static void loaded(WebView web, String url, String title) {
        shadowOf(web).pushEntryToHistory(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
    }

    static String lastLoaded(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    /** A finger pull down the view, far enough to release into a refresh. */
    static void pull(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 900, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 900, 0));
    }
}
