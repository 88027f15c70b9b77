/*
 * Drives the withdrawal flow under Robolectric. A signed-in home screen follows a withdraw link in
 * its web view, and RealTixianActivity is then built from the intent that launch produced. The
 * tests click through the balance, the how-to video, the records page and the withdrawal-code
 * dialog with its copy and open buttons. They also feed WeChat's authorisation answers to
 * WXEntryActivity. Requests are checked against the list the shared backend records, and every
 * asynchronous result is awaited with waitUntil rather than assumed to be there at once.
 */
package com.daldaria.tikuanji;

import static com.daldaria.tikuanji.WebPages.link;
import static com.daldaria.tikuanji.WebPages.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldaria.tikuanji.activity.RealTixianActivity;
import com.daldaria.tikuanji.activity.SecondActivity;
import com.daldaria.tikuanji.activity.TixianActivity;
import com.daldaria.tikuanji.activity.WebviewShowActivity;
import com.daldaria.tikuanji.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Withdrawals. */
public class WithdrawJobsTest extends JobSupport {

    /** The home screen, signed in; it also makes the request queue the withdrawal screens use. */
    private static MainActivity home(String uid) {
        // Signing in comes before setup so that the activity's creation already runs with this
        // uid.
        signIn(uid);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RealTixianActivity realTixian(String uid) {
        // The screen is reached the way the app reaches it: a tapped link in the home page's web
        // view. The test then builds the activity from the intent that was started, so it receives
        // the same extras the app passed.
        WebView web = home(uid).findViewById(R.id.webview);
        link(web, "http://app.sample.example/index.php/withdraw/index");
        return Robolectric.buildActivity(RealTixianActivity.class, started(RealTixianActivity.class)).setup().get();
    }

    /**
     * Depth-first search that returns the first VideoView found under v, or null when the subtree
     * has none. It is needed because the player sits nested inside the R.id.video_ container
     * rather than being that view itself.
     */
    private static VideoView videoIn(View v) {
        if (v instanceof VideoView) return (VideoView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                VideoView found = videoIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void realTixianShowsBalancePlaysHowToVideoAndOpensRecords() throws Exception {
        RealTixianActivity a = realTixian("10001");
        // The balance arrives from an asynchronous request, so the text is polled until it shows
        // the backend's amount for user 10001.
        waitUntil(() -> text(a, R.id.money).equals("￥23.50"));
        assertTrue(backend.asked().contains("https://app.cashout.example/index.php/api/user/balance/10001"));

        // Play hides the video_layout cover and hands the player the how-to video's URI.
        a.findViewById(R.id.play_btn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.video_layout).getVisibility());
        VideoView video = videoIn(a.findViewById(R.id.video_));
        assertEquals("http://media.cashout.example/howtowithdraw.mp4", shadowOf(video).getVideoURIString());
        // Calling the completion listener by hand stands in for playback ending; the null player
        // is enough because only the cover's visibility is checked afterwards.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitUntil(() -> a.findViewById(R.id.video_layout).getVisibility() == View.VISIBLE);

        a.findViewById(R.id.tixian_record).performClick();
        Intent records = started(WebviewShowActivity.class);
        assertEquals("http://app.cashout.example/index.php/withdraw/records", records.getStringExtra("url"));
        assertEquals("提现记录", records.getStringExtra("title"));
    }

    @Test
    public void withdrawalCodeShowsErrorTextOrDialogThatCopiesAndOpensWeChatOrItsMarket() throws Exception {
        // User 10020's balance is below the 1.00 minimum, so the click only toasts and no code
        // dialog opens.
        RealTixianActivity a = realTixian("10020");
        a.findViewById(R.id.get_money).performClick();
        waitUntil(() -> "余额不足1.00元，暂时不能提现".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());

        // The sign-in is switched without rebuilding the activity, and the next click fetches user
        // 10001's code. This shows that the uid is read at click time, not when the screen was
        // created.
        signIn("10001");
        a.findViewById(R.id.get_money).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String code = backend.user("10001").withdraw_code;
        assertEquals(code, ((TextView) dialog.findViewById(R.id.kouling)).getText().toString());
        assertTrue(backend.asked().contains("https://app.cashout.example/index.php/api/withdraw/code/10001"));
        // Copy puts the code shown in the dialog on the system clipboard and confirms it with a
        // toast.
        dialog.findViewById(R.id.copy).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制口令成功", ShadowToast.getTextOfLatestToast());

        // without WeChat: its market page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses to start an intent that nothing resolves.
        // The market intent is therefore given a resolver, while WeChat's launcher still resolves
        // to nothing, and that absence is what sends the open button to the market page.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mm"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, store);
        dialog.findViewById(R.id.open).performClick();
        assertEquals(market.getData(), nextStarted().getData());

        // Registering WeChat's launcher activity with a MAIN/LAUNCHER filter makes its launch
        // intent resolvable, so the same button now starts WeChat directly.
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(weChat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(weChat, launcher);
        dialog.findViewById(R.id.open).performClick();
        assertEquals(weChat, nextStarted().getComponent());

        // an error page in place of the code's JSON
        backend.answer("/api/withdraw/code/", "Service Unavailable");
        // A non-JSON body makes the code request fail to parse. The failure surfaces as a "网络错误"
        // entry logged under the "tixian" tag, and that entry is what the wait watches.
        a.findViewById(R.id.get_money).performClick();
        waitUntil(() -> ShadowLog.getLogsForTag("tixian").stream().anyMatch(l -> "网络错误".equals(l.msg)));
    }

    @Test
    public void weChatAuthorisationOpensWithdrawalPostForTheAmount() throws Exception {
        home("10001");
        SecondActivity page = Robolectric.buildActivity(SecondActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                        .putExtra("url", "http://app.sample-host.example/index.php/withdraw/index")).setup().get();
        // Marks the page as loaded with its title before the link is followed, as it would be in
        // the real web view.
        loaded(page.findViewById(R.id.webview), "http://app.sample-host.example/index.php/withdraw/index", "提现");
        // The withdraw link carries the amount in its price parameter and hands off to WeChat
        // authorisation. The entry activity built next has no error-code extra, so it is treated
        // as a success.
        link(page.findViewById(R.id.webview), "withdraw://?price=3.50");

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup().get();
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        // The one-element array lets the lambda store the intent it polls for, since a captured
        // local must be effectively final.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted()) != null);
        assertEquals(TixianActivity.class.getName(), next[0].getComponent().getClassName());
        String url = next[0].getStringExtra("url");
        // The post URL ends in "o", a hexadecimal id, and the amount: "price=3.50" becomes "/3.50"
        // unchanged.
        assertTrue(url, url.matches("https://app\\.sample-service\\.example/index\\.php/withdraw/post/o[0-9a-f]+/3\\.50"));

        // then the same page is shared to a friend: WeChat's answer is a share's, not an authorisation's
        link(page.findViewById(R.id.webview), "share://title=%E6%8F%90%E7%8E%B0&url=http%3A%2F%2Fapp.sample.example%2Fs%2F1");
        latestPopup().getContentView().findViewById(R.id.share_wx_friend).performClick();
        // Clearing earlier toasts makes the assertion below see only the toast from this second
        // entry.
        ShadowToast.reset();
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup().get().isFinishing());
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedAuthorisationSaysSoAndOpensNothing() {
        home("10001");
        SecondActivity page = Robolectric.buildActivity(SecondActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                        .putExtra("url", "http://app.sample-host.example/index.php/withdraw/index")).setup().get();
        link(page.findViewById(R.id.webview), "withdraw://?price=3.50");
        // WeChat's answer when the user refuses
        Intent answer = started(WXEntryActivity.class).putExtra("_wxapi_resp_errcode", -4);

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals("认证被否决", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        // Two seconds of the main looper's clock are run so that any delayed start would have
        // fired; a refused answer must still start nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(nextStarted());
    }
}
