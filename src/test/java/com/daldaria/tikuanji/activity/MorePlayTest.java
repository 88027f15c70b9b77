/*
 * Covers the extra earning screens: the platform menu, the per-platform intro page, the browser
 * hand-off screen and the install helper. Each screen is started the way the app starts it, by a
 * click, a web link or a static startActivity(caller, Bundle). The test then builds it from the
 * intent produced, so extras such as title, flag, url, pckName and clsName arrive as the app sets
 * them. Package-manager state is changed between clicks to drive each branch. An installed app is
 * opened directly, a missing one is sent to its market page or offered as an apk, and the install
 * helper finishes once its package appears.
 */
package com.daldaria.tikuanji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldaria.tikuanji.JobSupport;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.popupWindow.DownUcPopupWindow;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** More ways to earn (menu, intro, browser screen) and the install helper. */
public class MorePlayTest extends JobSupport {

    /** Some screen of the app, for the static starters that take one. */
    private static Activity caller() {
        // The static starters need an Activity to start from. Any built screen serves, and this
        // one needs nothing from the test.
        return Robolectric.buildActivity(MorePlayActivity_new.class).setup().get();
    }

    @Test
    public void menuFromLinkAndPopupOpensEachIntroWithTitleAndFlag() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.share_make).performClick();
        final Fragment[] page = new Fragment[1];
        // The fragment page appears after the click has been processed, so the fragment list is
        // scanned until a ContentFragment has a view.
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ContentFragment && f.getView() != null) page[0] = f;
            }
            return page[0] != null;
        });
        // Drains earlier starts, so each started(...) below matches the launch caused by the step
        // just before it.
        while (nextStarted() != null) { }
        WebView web = (WebView) page[0].getView().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "moreplatform://"));
        started(MorePlayActivity_new.class);
        new DownUcPopupWindow(main).getContentView().findViewById(R.id.more).performClick();
        Intent menu = started(MorePlayActivity_new.class);

        MorePlayActivity_new m = Robolectric.buildActivity(MorePlayActivity_new.class, menu).setup().get();
        // rows and flags pair by index. Each row must start the intro with its own label as title
        // and the flag at the same position.
        int[] rows = {R.id.weixin, R.id.qq, R.id.weibo, R.id.baidu, R.id.safari, R.id.xiaomi, R.id.uc};
        String[] flags = {"wechat", "qq", "weibo", "baidu", "safari", "mi", "uc"};
        for (int i = 0; i < rows.length; i++) {
            TextView row = (TextView) m.findViewById(rows[i]);
            row.performClick();
            Intent intro = started(MorePlayIntroActivity.class);
            assertEquals(row.getText().toString(), intro.getStringExtra("title"));
            assertEquals(flags[i], intro.getStringExtra("flag"));
        }
    }

    /**
     * Builds the intro from the intent its static starter produced and waits until either the link
     * appears or a toast shows. It returns in both cases, so callers can check success and failure
     * alike.
     */
    private static MorePlayIntroActivity intro(String title, String flag) throws Exception {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("flag", flag);
        MorePlayIntroActivity.startActivity(caller(), b);
        // Reset after the caller screen is built and before the intro is built, so a toast counted
        // afterwards can only come from the intro.
        ShadowToast.reset();
        final MorePlayIntroActivity a = Robolectric.buildActivity(MorePlayIntroActivity.class,
                started(MorePlayIntroActivity.class)).setup().get();
        waitUntil(() -> ((TextView) a.findViewById(R.id.web_url)).length() > 0 || ShadowToast.shownToastCount() > 0);
        return a;
    }

    @Test
    public void introShowsLinkCopiesOpensAppAndPlaysVideo() throws Exception {
        signIn("10001");
        MorePlayIntroActivity a = intro("微信玩法", "wechat");
        assertEquals("微信玩法", text(a, R.id.title));
        String link = text(a, R.id.web_url);
        // The link is the signed-in user's share address, starting with their uid and ending in
        // ?from= plus the flag.
        assertTrue(link, link.startsWith("http://app.sample-host.example/s/10001-") && link.endsWith("?from=wechat"));
        View copy = a.findViewById(R.id.copy);
        assertEquals("复制网址", text(a, R.id.copy));
        assertTrue(copy.isClickable());

        // Copy both fills the clipboard and opens a dialog echoing the link. The dialog's open
        // button then launches WeChat's launcher activity explicitly.
        copy.performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(link, ((TextView) d.findViewById(R.id.url)).getText().toString());
        d.findViewById(R.id.open).performClick();
        Intent app = nextStarted();
        assertEquals(Intent.ACTION_MAIN, app.getAction());
        assertEquals("com.tencent.mm/.ui.LauncherUI", app.getComponent().flattenToShortString());

        a.findViewById(R.id.play_btn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.video_layout).getVisibility());
        // The VideoView sits two levels down: the first child of the video_ container, then that
        // child's first child.
        ViewGroup frame = (ViewGroup) ((ViewGroup) a.findViewById(R.id.video_)).getChildAt(0);
        assertEquals("http://video.cdn.example/weixin2.mp4", shadowOf((VideoView) frame.getChildAt(0)).getVideoURIString());
    }

    @Test
    public void introButtonFollowsFlagAndGreysOnFailure() throws Exception {
        signIn("10001");
        MorePlayIntroActivity safari = intro("Safari玩法", "safari");
        // The safari flag disables the button and labels it for Apple phones only, since the test
        // device is not one.
        assertEquals("只支持苹果手机", text(safari, R.id.copy));
        assertFalse(safari.findViewById(R.id.copy).isClickable());

        MorePlayIntroActivity mi = intro("小米浏览器玩法", "mi");
        assertEquals("只支持小米/红米手机", text(mi, R.id.copy));
        assertFalse(mi.findViewById(R.id.copy).isClickable());
        // Reporting the maker as Xiaomi turns the same flag's button into an enabled "打开浏览器".
        ShadowBuild.setManufacturer("Xiaomi");
        mi = intro("小米浏览器玩法", "mi");
        assertEquals("打开浏览器", text(mi, R.id.copy));
        assertTrue(mi.findViewById(R.id.copy).isClickable());

        MorePlayIntroActivity weibo = intro("微博玩法", "weibo");
        assertEquals("复制文字", text(weibo, R.id.copy));
        // The weibo text puts the app's R.string.weibo wording in front of the link, so the copied
        // text carries both.
        assertTrue(text(weibo, R.id.web_url).startsWith(weibo.getString(R.string.weibo) + "http://"));

        // An empty uid makes the link request fail, which shows a network toast and leaves the
        // button disabled.
        signIn("");
        MorePlayIntroActivity failed = intro("QQ玩法", "qq");
        assertEquals("请检查网络是否正常链接", ShadowToast.getTextOfLatestToast());
        assertFalse(failed.findViewById(R.id.copy).isClickable());
    }

    @Test
    public void introCopyOpensBrowserOrMarket() throws Exception {
        signIn("10001");
        install("com.UCMobile");
        MorePlayIntroActivity uc = intro("UC浏览器玩法", "uc");
        // With the browser's package installed, the link field is hidden and the button opens the
        // link in that browser's main activity.
        assertEquals(View.GONE, uc.findViewById(R.id.web_url).getVisibility());
        assertEquals("打开UC浏览器", text(uc, R.id.copy));
        uc.findViewById(R.id.copy).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(text(uc, R.id.web_url), browser.getDataString());
        assertEquals("com.UCMobile/.main.UCMobile", browser.getComponent().flattenToShortString());

        // Removing the package makes the same button fall back to the package's market page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.UCMobile");
        uc.findViewById(R.id.copy).performClick();
        assertEquals("market://details?id=com.UCMobile", nextStarted().getDataString());

        // an app that is not installed: its launcher is not found, its market page opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mobileqq"));
        // The market intent needs a resolver because checkActivities is on, while nothing is
        // registered for QQ's launcher. The dialog's open button therefore reaches the market
        // branch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        MorePlayIntroActivity qq = intro("QQ玩法", "qq");
        qq.findViewById(R.id.copy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.open).performClick();
        assertEquals(market.getDataString(), nextStarted().getDataString());
    }

    private static Intent moreplay(String url, String flag) throws Exception {
        Bundle b = new Bundle();
        // The url travels encoded in the bundle. The decoded value asserted later shows that the
        // screen decodes it before use.
        b.putString("url", URLEncoder.encode(url, "UTF-8"));
        b.putString("flag", flag);
        b.putString("title", flag + "浏览器");
        MoreplayActivity.startActivity(caller(), b);
        return started(MoreplayActivity.class);
    }

    @Test
    public void moreplayOpensInstalledBrowserElseOffersItsApk() throws Exception {
        String url = "http://app.sample-host.example/s/10001?from=uc&x=1";
        install("com.UCMobile");
        MoreplayActivity a = Robolectric.buildActivity(MoreplayActivity.class, moreplay(url, "uc")).setup().get();
        assertEquals("uc浏览器", text(a, R.id.title));
        a.findViewById(R.id.open).performClick();
        Intent browser = nextStarted();
        assertEquals(url, browser.getDataString());
        assertEquals("com.UCMobile/.main.UCMobile", browser.getComponent().flattenToShortString());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.UCMobile");
        a.findViewById(R.id.open).performClick();
        // With the browser gone, open asks in an alert whether to download it. The title built by
        // moreplay makes this read "uc浏览器".
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请问要下载uc浏览器吗？", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted to the main looper before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent apk = nextStarted();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertTrue(apk.getDataString(), apk.getDataString().endsWith("/UCliulanqi_670.apk"));

        MoreplayActivity qq = Robolectric.buildActivity(MoreplayActivity.class, moreplay(url, "qq")).setup().get();
        // The download button offers the apk directly. The link's fsname parameter begins with the
        // browser's package name.
        qq.findViewById(R.id.download).performClick();
        offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请问要下载qq浏览器吗？", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextStarted().getData().getQueryParameter("fsname").startsWith("com.tencent.mtt_"));
    }

    @Test
    public void installLoadsPageHandsOffDownloadAndClosesOnceInstalled() throws Exception {
        Bundle b = new Bundle();
        b.putString("flag", "wechat");
        b.putString("pckName", "com.tencent.mm");
        b.putString("clsName", "com.tencent.mm.ui.LauncherUI");
        InstallActivity.startActivity(caller(), b);
        Intent start = started(InstallActivity.class);
        ActivityController<InstallActivity> c = Robolectric.buildActivity(InstallActivity.class, start).setup();
        WebView web = (WebView) c.get().findViewById(R.id.web_down);
        // The wechat flag makes the helper load that app's store page in its web view.
        assertEquals("http://app.qq.com/#id=detail&appid=100733732", shadowOf(web).getLastLoadedUrl());

        String apk = "http://app.server.example/download/weixin.apk";
        // The web view's download listener hands the apk URL to an ACTION_VIEW intent, and
        // stopping the screen afterwards finishes it.
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 100);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());
        c.pause().stop();
        assertTrue(c.get().isFinishing());

        // A second instance from the same intent is paused, the package is then installed, and on
        // resume the helper sees it and finishes.
        ActivityController<InstallActivity> again = Robolectric.buildActivity(InstallActivity.class, start).setup();
        again.pause();
        install("com.tencent.mm");
        again.resume();
        assertTrue(again.get().isFinishing());
    }
}
