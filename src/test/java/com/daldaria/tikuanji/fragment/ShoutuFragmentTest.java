/*
 * Robolectric tests for the apprentice tab of MainActivity, run against the stub backend from
 * JobSupport. openTab signs in and opens the tab the way a user does. It then returns the
 * fragment's root view and leaves main set, which clip needs. The share targets depend on share
 * data that loads asynchronously, so most tests first call waitForShareData. The apprentice list
 * is paged with pullUp, a synthetic drag gesture. addApprentice edits the backend's user map
 * between pages, and setting a proxy port to 1 simulates a failed network.
 */
package com.daldaria.tikuanji.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldaria.tikuanji.JobSupport;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.activity.OthersApprenticesActivity;
import com.daldaria.tikuanji.activity.WebviewShowActivity;
import com.daldaria.tikuanji.bean.MyApprenticeBean;
import com.daldaria.tikuanji.popupWindow.AdPopupWindow;
import com.daldaria.tikuanji.popupWindow.DownUcPopupWindow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;

/** The apprentice tab of MainActivity (way, my apprentice and gonglve panels). */
public class ShoutuFragmentTest extends JobSupport {

    /**
     * Kept so that clip can reach the clipboard service through the activity.
     */
    private MainActivity main;

    /** Signs in, opens the apprentice tab as the user does and returns the fragment's view. */
    private View openTab(String uid) {
        signIn(uid);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.apprentice_make).performClick();
        // Idling lets the fragment transaction run before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        while (nextStarted() != null) { }
        return main.getSupportFragmentManager().findFragmentById(R.id.shoutu_container).getView();
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null while nothing has been copied, otherwise the text of the clip's first item.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    /** The share data has come once mylink copies the short link. */
    private void waitForShareData(final View root) throws Exception {
        // A mylink click before the data arrives copies nothing, so each poll clicks again until
        // the clipboard fills.
        waitUntil(() -> {
            root.findViewById(R.id.mylink).performClick();
            return clip() != null;
        });
    }

    /**
     * Toasts are posted to the main looper, so it is idled before the latest toast is read.
     */
    private static String toastAfterIdle() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void wayPanelSharesTheInviteThroughEachTarget() throws Exception {
        View root = openTab("10001");
        waitForShareData(root);

        // Without UC installed, weixin offers a download popup whose market button opens UC's
        // store page.
        root.findViewById(R.id.weixin).performClick();
        PopupWindow down = latestPopup();
        assertTrue(down instanceof DownUcPopupWindow && down.isShowing());
        down.getContentView().findViewById(R.id.market).performClick();
        assertFalse(down.isShowing());
        assertEquals("market://details?id=com.UCMobile", nextStarted().getDataString());

        // With UC installed, pengyouquan launches UC directly, passing a share URL that wraps the
        // encoded guide link.
        install("com.UCMobile");
        root.findViewById(R.id.pengyouquan).performClick();
        Intent uc = nextStarted();
        assertEquals("com.UCMobile", uc.getComponent().getPackageName());
        assertEquals("http://app.sample-host.example/index.php/invite/share?uid=10001&url="
                + URLEncoder.encode("http://app.sample-host.example/guide/invite?from=10001&share=8-weixinFriend"),
                uc.getDataString());

        root.findViewById(R.id.qq).performClick();
        // QQ is not installed, so that target reports it with a toast instead of sharing.
        assertEquals("未安装应用", toastAfterIdle());
        install("com.sina.weibo");
        root.findViewById(R.id.sina).performClick();
        assertEquals("SINA 分享成功啦", toastAfterIdle());
        root.findViewById(R.id.msg).performClick();
        assertEquals("SMS 分享成功啦", toastAfterIdle());
    }

    @Test
    public void wayPanelCopiesLinkAndSlogansAndOpensQrPage() throws Exception {
        View root = openTab("10001");
        waitForShareData(root);
        assertEquals("http://app.sample-host.example/s/10001", clip());

        root.findViewById(R.id.erweima).performClick();
        Intent qr = nextStarted();
        assertEquals(WebviewShowActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("http://app.sample-host.example/index.php/invite/qrcode?uid=10001", qr.getStringExtra("url"));

        List<String> slogans = new ArrayList<String>();
        for (JsonElement slogan : backend.data().getAsJsonObject("share").getAsJsonArray("slogans")) {
            slogans.add(slogan.getAsString());
        }
        root.findViewById(R.id.copy_txt).performClick();
        PopupWindow ad = latestPopup();
        assertTrue(ad instanceof AdPopupWindow && ad.isShowing());
        TextView text = (TextView) ad.getContentView().findViewById(R.id.ad_txt);
        int first = slogans.indexOf(text.getText().toString());
        assertTrue(first >= 0);
        View change = ad.getContentView().findViewById(R.id.change_one);
        change.performClick();
        // Each change_one click moves one slogan on and wraps modulo 3; for example, with first =
        // 2 one click shows slogan 0, two more return to 2, and the fourth leaves 0, which is what
        // gets copied.
        assertEquals(slogans.get((first + 1) % 3), text.getText().toString());
        change.performClick();
        change.performClick();
        assertEquals(slogans.get(first), text.getText().toString());
        change.performClick();
        ad.getContentView().findViewById(R.id.copy_ad).performClick();
        assertFalse(ad.isShowing());
        assertEquals(slogans.get((first + 1) % 3), clip());

        // index is static and shared by every AdPopupWindow, so a stale 2 must still show item 0
        // when the list holds one slogan.
        AdPopupWindow.index = 2; // as left by a longer list
        ad = new AdPopupWindow(main, slogans.subList(0, 1));
        assertEquals(slogans.get(0), ((TextView) ad.getContentView().findViewById(R.id.ad_txt)).getText().toString());
    }

    @Test
    public void wayPanelPlaysVideoAndCoverReturnsAtTheEnd() throws Exception {
        View root = openTab("10001");
        waitForShareData(root);
        root.findViewById(R.id.play_btn).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.play_btn).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.zhanwei).getVisibility());
        // video_ holds the VideoView somewhere inside it, so findVideo searches its subtree.
        VideoView video = findVideo(root.findViewById(R.id.video_));
        assertEquals("http://media.cashout.example/invite.mp4", shadowOf(video).getVideoURIString());

        // Completion is simulated by calling the listener the fragment registered.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.play_btn).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.zhanwei).getVisibility());
    }

    @Test
    public void settingHidesWeixinButtonsForItsChannels() throws Exception {
        // With "official" in the backend's list of channels to hide, both weixin targets
        // disappear.
        backend.data().getAsJsonArray("hide_wx_channels").add("official");
        final View root = openTab("10001");
        waitUntil(() -> root.findViewById(R.id.weixin).getVisibility() == View.GONE);
        assertEquals(View.GONE, root.findViewById(R.id.pengyouquan).getVisibility());
    }

    @Test
    public void apprenticePanelCountsPagesWithoutRepeatsAndOpensARow() throws Exception {
        final View root = openTab("10001");
        final ListView list = (ListView) root.findViewById(R.id.apprentice_list);
        final TextView header = (TextView) root.findViewById(R.id.name_intro);
        // The adapter count includes the header row, so a loaded first page gives 1 + PAGE_SIZE.
        waitUntil(() -> list.getAdapter().getCount() == 1 + Backend.PAGE_SIZE); // page 1, loaded with the tab
        // Adding an apprentice after page 1 raises the server's total to 12, which the header
        // shows once the panel reloads.
        addApprentice("10031", false);
        root.findViewById(R.id.my_apprentice).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.mytudi_layout).getVisibility());
        waitUntil(() -> "12名徒弟".equals(header.getText().toString()));

        // A page lost on the network (nothing listens on port 1) leaves the tab able to reload and page on.
        System.setProperty("https.proxyPort", "1");
        pullUp(root.findViewById(R.id.refresh), list);
        // A failed page hides the refresh view.
        waitUntil(() -> root.findViewById(R.id.refresh).getVisibility() == View.GONE);
        backend.install();
        // With the backend put back, tapping the tab again restores the refresh view.
        root.findViewById(R.id.my_apprentice).performClick();
        waitUntil(() -> root.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);

        // One more arrives first, so page 2 starts with the last row already shown.
        addApprentice("10030", true);
        pullUp(root.findViewById(R.id.refresh), list);
        waitUntil(() -> "13名徒弟".equals(header.getText().toString()));
        List<String> ids = new ArrayList<String>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            ids.add(((MyApprenticeBean) list.getAdapter().getItem(i)).id);
        }
        List<String> expected = new ArrayList<String>();
        for (int id = 10002; id <= 10012; id++) {
            expected.add(String.valueOf(id));
        }
        expected.add("10031");
        // Each id appears once: 10030 sits ahead of the rows page 1 already showed, and the
        // overlap is dropped, so 10031 ends the list with 12 rows.
        assertEquals(expected, ids);

        // Clicking the header row opens nothing.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0)); // the header row
        assertNull(nextStarted());
        // Position 2 is the second apprentice, 10003, after the header and 10002.
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        Intent row = nextStarted();
        assertEquals(OthersApprenticesActivity.class.getName(), row.getComponent().getClassName());
        assertEquals("10003", row.getStringExtra("uid"));
        assertEquals("老王", row.getStringExtra("name"));
    }

    @Test
    public void weixinTargetsWaitForTheShareData() throws Exception {
        install("com.UCMobile");
        System.setProperty("http.proxyPort", "1"); // the network is down: the share data never comes
        View root = openTab("10001");
        // Even with UC installed, neither weixin target starts anything while the share data is
        // missing.
        root.findViewById(R.id.weixin).performClick();
        root.findViewById(R.id.pengyouquan).performClick();
        assertNull(nextStarted());
    }

    /**
     * Builds an apprentice of 10001. With first set, the user goes ahead of every existing user:
     * the map is cleared and the old entries are re-added after it. Otherwise putAll re-puts the
     * old keys, which a LinkedHashMap keeps in place, so the new user ends up last. The rebuild
     * holds the backend's monitor, so anything else synchronizing on it sees the map only before
     * or after.
     */
    private void addApprentice(String id, boolean first) {
        Backend.User u = new Backend.User();
        u.id = id;
        u.nickname = "徒弟" + id;
        u.income = "0.00";
        u.parent = "10001";
        synchronized (backend) {
            Map<String, Backend.User> users = backend.users();
            Map<String, Backend.User> old = new LinkedHashMap<String, Backend.User>(users);
            if (first) {
                users.clear();
            }
            users.put(u.id, u);
            users.putAll(old);
        }
    }

    @Test
    public void apprenticePanelWithoutApprenticesLeadsBackToWays() throws Exception {
        // User 10020 has no apprentices, so the panel shows the empty state in place of the list.
        final View root = openTab("10020");
        root.findViewById(R.id.my_apprentice).performClick();
        waitUntil(() -> root.findViewById(R.id.no_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.no_text).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.refresh).getVisibility());
        root.findViewById(R.id.no_btn).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.mode_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.mytudi_layout).getVisibility());
    }

    @Test
    public void gonglvePanelListsTutorialsAndOpensOne() throws Exception {
        View root = openTab("10001");
        root.findViewById(R.id.gonglve).performClick();
        final ListView list = (ListView) root.findViewById(R.id.gonglve_layout);
        assertEquals(View.VISIBLE, list.getVisibility());
        JsonArray tutorials = backend.data().getAsJsonArray("tutorials");
        // This list has no header row, so its count equals the number of tutorials.
        waitUntil(() -> list.getAdapter().getCount() == tutorials.size());
        assertEquals(tutorials.get(1).getAsJsonObject().get("title").getAsString(),
                ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent page = nextStarted();
        assertEquals(WebviewShowActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(tutorials.get(1).getAsJsonObject().get("url").getAsString(), page.getStringExtra("url"));
    }

    /** Scrolls the list to its end and drags the refresh view up past its footer. */
    public static void pullUp(View refresh, ListView list) {
        // Jumps to the last row and lets scrolling settle for 500 ms before the drag.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        // The gesture is down at y 600, a small move, a 400 px drag up to 200, then up, at x 100
        // with events 10 ms apart.
        float[] ys = {600, 560, 200, 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0);
            refresh.dispatchTouchEvent(e);
            // Each obtained event is recycled once it has been dispatched.
            e.recycle();
        }
    }

    /**
     * Depth-first search that returns the first VideoView found, or null when the subtree has
     * none.
     */
    private static VideoView findVideo(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = findVideo(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
