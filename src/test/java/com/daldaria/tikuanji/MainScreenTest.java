/*
 * Robolectric tests of the main screen, each reaching it through launch(), which runs the start
 * screen and follows the intent that screen fires. Before launching, tests shape the stub
 * backend's reply by editing its "version" data. They then use waitUntil to let asynchronous work
 * (the version check, tab loading, avatar loading, start-up reports) show up in views, files,
 * dialogs or the backend's user record. Started activities are read one at a time with
 * nextStarted, so tests drain that list before the click whose intent they check.
 */
package com.daldaria.tikuanji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.daldaria.tikuanji.activity.ContentFragment;
import com.daldaria.tikuanji.activity.PersonalInfoActivity;
import com.daldaria.tikuanji.activity.WebviewShowActivity;
import com.daldaria.tikuanji.weight.MyViewPager;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;

/** The main screen's own jobs: version check, category tabs, header, start-up reports, back key. */
public class MainScreenTest extends JobSupport {

    /** Starts the app from its launcher and returns the main screen StartActivity opened. */
    static MainActivity launch() {
        // Runs StartActivity through its full lifecycle and requires that the first activity it
        // starts is MainActivity. The main screen is then built from that same intent, so any
        // extras it carries reach MainActivity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Returns the "version" object of the stub backend's data; properties added here change what
     * the version check receives on the next launch.
     */
    private JsonObject version() {
        return backend.data().getAsJsonObject("version");
    }

    @Test
    public void noticePaneShowsAndSameVersionCleansUpdateFile() throws Exception {
        // An empty update.apk is planted where the download lands, so the test can see it deleted
        // when the server version equals the installed one.
        File apk = new File(Environment.getExternalStorageDirectory(), "ti_kuan_ji/update.apk");
        apk.getParentFile().mkdirs();
        new FileOutputStream(apk).close();
        version().addProperty("announcement_url", "http://app.sample.example/notice/1");
        version().addProperty("version", "1.0"); // fewer parts, same as the installed 1.0.0

        MainActivity main = launch();
        final View notice = main.findViewById(R.id.un_normal);
        // Both conditions are awaited together because the notice pane and the file removal follow
        // the same asynchronous version reply.
        waitUntil(() -> notice.getVisibility() == View.VISIBLE && !apk.exists());
        assertEquals(View.GONE, main.findViewById(R.id.normal).getVisibility());
        assertEquals("http://app.sample.example/notice/1",
                shadowOf((WebView) main.findViewById(R.id.un_normal_web)).getLastLoadedUrl());
        // Matching versions must not raise any update dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The notice's back control swaps the panes: the notice is hidden and the normal content
        // is shown.
        main.findViewById(R.id.un_normal_back).performClick();
        assertEquals(View.GONE, notice.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.normal).getVisibility());
        // check is expected to report true for a four-part version against the installed
        // three-part one.
        assertTrue(main.check("1.0.0.1", "1.0.0"));
    }

    @Test
    public void newerVersionAsksToUpdateAndInstallsTheDownload() throws Exception {
        // A higher version without "force" should bring an update dialog that the user may cancel.
        version().addProperty("version", "1.0.1");
        launch();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(optional.isShowing());
        assertTrue(shadowOf(optional).isCancelable());
        // The negative button dismisses the dialog; the looper is idled so the dismissal is
        // processed before the check.
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(optional.isShowing());

        // With force set to 1, the next launch must show a non-cancelable dialog with its negative
        // button hidden, leaving update as the only choice.
        version().addProperty("force", 1);
        launch();
        // The latest dialog stays the optional one until the new launch raises its own, so the
        // wait compares identity with it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != optional);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件升级", shadowOf(forced).getTitle().toString());
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("更新", forced.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Drains intents recorded by earlier launches so that the one read after the click is the
        // installer.
        while (nextStarted() != null) { }
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] installer = new Intent[1];
        waitUntil(() -> (installer[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The installer must point at update.apk, and that file must now be non-empty, which shows
        // the download was written before installation was requested.
        File apk = new File(installer[0].getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ti_kuan_ji/update.apk"), apk);
        assertTrue(apk.length() > 0);
    }

    @Test
    public void categoriesBecomeTabsAndTheArticleTabRefreshesThePageInView() throws Exception {
        MainActivity main = launch();
        // The first child of the sliding view is the strip holding one TextView per category tab.
        final ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.id_sliding_view)).getChildAt(0);
        waitUntil(() -> strip.getChildCount() > 0);
        String[] names = new String[strip.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) strip.getChildAt(i)).getText().toString();
        }
        // Tab labels must follow the backend's category order.
        assertArrayEquals(new String[] {"推荐", "热点", "娱乐", "科技", "健康"}, names);

        // share_make shows the pager; the idles let its pages load before the third tab is picked.
        main.findViewById(R.id.share_make).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        strip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Going home and back to the pager must keep it on the picked tab.
        main.findViewById(R.id.home).performClick();
        main.findViewById(R.id.share_make).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MyViewPager pager = (MyViewPager) main.findViewById(R.id.id_view_pager);
        // Returning to tab 2 reloads only the page in view: the article/3 page gets one reload and
        // its neighbour none.
        assertEquals(2, pager.getCurrentItem());
        WebView shown = webOf((ContentFragment) ((MainActivity.FragmentPageAdapter) pager.getAdapter()).getItem(2));
        WebView next = webOf((ContentFragment) ((MainActivity.FragmentPageAdapter) pager.getAdapter()).getItem(1));
        assertEquals("http://app.sample.example/index.php/home/article/3", shadowOf(shown).getLastLoadedUrl());
        assertEquals(1, shadowOf(shown).getReloadInvocations());
        assertEquals(0, shadowOf(next).getReloadInvocations());

        // A second launch must still list five tabs, so categories from the first launch are not
        // added twice.
        MainActivity again = launch();
        final ViewGroup strip2 = (ViewGroup) ((ViewGroup) again.findViewById(R.id.id_sliding_view)).getChildAt(0);
        waitUntil(() -> strip2.getChildCount() > 0);
        assertEquals(5, strip2.getChildCount());
    }

    private static WebView webOf(ContentFragment page) {
        return (WebView) page.getView().findViewById(R.id.webview);
    }

    @Test
    public void headerShowsAvatarAndOpensProfileAndIncome() throws Exception {
        signIn("10001");
        MainActivity main = launch();
        final ImageView avatar = (ImageView) main.findViewById(R.id.myInfo);
        // The avatar counts as loaded once the image view holds a rounded drawable; the check goes
        // by class name.
        waitUntil(() -> avatar.getDrawable().getClass().getName().contains("RoundedDrawable"));

        // Drains earlier intents so that each click's intent is read in turn.
        while (nextStarted() != null) { }
        main.findViewById(R.id.myInfo_btn).performClick();
        assertEquals(PersonalInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The income control opens the web screen with its title and detail URL as extras.
        main.findViewById(R.id.myCount).performClick();
        Intent income = nextStarted();
        assertEquals(WebviewShowActivity.class.getName(), income.getComponent().getClassName());
        assertEquals("收益明细", income.getStringExtra("title"));
        assertEquals("http://app.sample.example/income/detail", income.getStringExtra("url"));
    }

    @Test
    public void startReportsReachTheServer() throws Exception {
        signIn("10002");
        // A uid cookie and a device id are set before launch; the backend's user record is then
        // expected to hold the version, the channel and this device id.
        CookieManager.getInstance().setCookie("http://app.sample.example/index.php/home/index", "uid=10002");
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000002");
        MainActivity main = launch();
        final Backend.User u = backend.user("10002");
        // Waits until the backend has recorded both a last start time and a start count for the
        // user.
        waitUntil(() -> u.last_start > 0 && u.startups > 0);
        assertEquals("1.0.0", u.version);
        assertEquals("official", u.channel);
        assertEquals("860000000000002", u.device_id);

        // a start-up reply with its code alone, as each /home/ page's end asks for
        RequestQueue q = new RequestQueue(new NoCache(), r -> new NetworkResponse("{\"code\":\"0\"}".getBytes()));
        // The flag is set by the queue's finished listener, so the wait ends once the request
        // completes, whatever the reply.
        boolean[] done = new boolean[1];
        q.addRequestFinishedListener(r -> done[0] = true);
        (MainActivity.requestQueue = q).start();
        // startCount is private, so it is reached by reflection.
        Method startCount = MainActivity.class.getDeclaredMethod("startCount");
        startCount.setAccessible(true);
        startCount.invoke(main);
        waitUntil(() -> done[0]);
        // Stops the queue's dispatcher threads once the request has finished.
        q.stop();
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity main = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the exit hint toast; a second press right after finishes
        // the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
