/*
 * Robolectric tests of the app's web-view screens, each building an activity from an intent and
 * driving its web view through WebPages. In those helpers, link stands for a page asking its
 * client whether to follow a URL, loaded for a finished load that reports a title, and pull for a
 * pull-to-refresh gesture. Results are read from the shadow web view (last loaded URL, reload and
 * go-back counts), from views and popups, and from the intent that started(...) returns for an
 * expected activity class. Refresh tests reset a Util click time first so the first pull counts,
 * then expect a second pull 1.5 s later to add no reload.
 */
package com.daldaria.tikuanji;

import static com.daldaria.tikuanji.WebPages.lastLoaded;
import static com.daldaria.tikuanji.WebPages.link;
import static com.daldaria.tikuanji.WebPages.loaded;
import static com.daldaria.tikuanji.WebPages.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.daldaria.tikuanji.activity.ContentFragment;
import com.daldaria.tikuanji.activity.JinRiJianWenMainActivity;
import com.daldaria.tikuanji.activity.JinriJianwenArticleActivity;
import com.daldaria.tikuanji.activity.MakingMoneyActivity;
import com.daldaria.tikuanji.activity.MorePlayActivity_new;
import com.daldaria.tikuanji.activity.SecondActivity;
import com.daldaria.tikuanji.activity.TixianActivity;
import com.daldaria.tikuanji.activity.WebviewShowActivity;
import com.daldaria.tikuanji.utils.ConstantValues;
import com.daldaria.tikuanji.utils.Util;
import com.daldaria.tikuanji.wxapi.WXEntryActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The web screens. */
public class WebScreensTest extends JobSupport {

    /**
     * An article URL on a host outside the app's, used where screens must treat a page as foreign.
     */
    private static final String OUTSIDE = "http://news.example/story/7";
    /**
     * A share link whose title and url parameters are percent-encoded.
     */
    private static final String SHARE = "share://title=%E5%A5%BD%E6%96%87&url=http%3A%2F%2Fapp.sample.example%2Fs%2F1";

    /**
     * Builds the activity with the given intent through create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Signs in user 10001 before building the main screen.
     */
    private static MainActivity home() {
        signIn("10001");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by ms, running anything posted for that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void secondActivityShowsOutsidePageWithShareBarAndGoesBackHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class).putExtra("url", OUTSIDE);
        SecondActivity a = open(SecondActivity.class, intent);
        WebView web = a.findViewById(R.id.webview);
        // The url extra is loaded as given; the share bar shows and the withdraw-record control
        // stays hidden.
        assertEquals(OUTSIDE, lastLoaded(web));
        assertEquals(View.VISIBLE, a.findViewById(R.id.share_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tixian_record).getVisibility());
        // After the page loads with its own title, the heading keeps the article_title string
        // rather than the page title.
        loaded(web, OUTSIDE, "Story");
        assertEquals(a.getString(R.string.article_title), text(a, R.id.title));

        a.findViewById(R.id.share_b).performClick();
        assertTrue(latestPopup() instanceof SharePopupWindow && latestPopup().isShowing());

        // Back leaves this screen for the main screen.
        a.onBackPressed();
        started(MainActivity.class);
        assertTrue(a.isFinishing());

        // A share link passed as the url opens the share popup at once.
        open(SecondActivity.class, new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class).putExtra("url", SHARE));
        assertTrue(latestPopup().isShowing());
    }

    @Test
    public void secondActivityDeepLinksWithdrawPageAndInviteTabs() {
        // The tikuanji deep link must resolve to SecondActivity through the manifest.
        Intent article = new Intent(Intent.ACTION_VIEW,
                Uri.parse("tikuanji://tkj/article/http://app.sample.example/index.php/home/article/3/1500000000"));
        assertEquals(SecondActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(article, 0).activityInfo.name);
        // The number after the article path in the link is not kept: the loaded URL ends with a
        // Unix time in seconds within 60 s of now.
        String loadedUrl = lastLoaded(open(SecondActivity.class, article).findViewById(R.id.webview));
        String prefix = "http://app.sample.example/index.php/home/article/3/";
        assertTrue(loadedUrl, loadedUrl.startsWith(prefix));
        long stamp = Long.parseLong(loadedUrl.substring(prefix.length()));
        assertTrue(loadedUrl, Math.abs(System.currentTimeMillis() / 1000 - stamp) < 60);
        // An article deep link to a foreign host loads nothing and sends the user to the main
        // screen.
        Intent outside = new Intent(Intent.ACTION_VIEW, Uri.parse("tikuanji://tkj/article/" + OUTSIDE));
        assertNull(lastLoaded(open(SecondActivity.class, outside).findViewById(R.id.webview)));
        started(MainActivity.class);

        // An invite deep link finishes at once and starts the main screen, which opens on the tab3
        // title.
        SecondActivity invite = open(SecondActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tikuanji://tkj/invite/http://app.sample.example/invite/share")));
        assertTrue(invite.isFinishing());
        MainActivity main = open(MainActivity.class, started(MainActivity.class));
        assertEquals(main.getString(R.string.tab3), text(main, R.id.title_text));

        // A withdraw page hides the share bar, and its record control opens the records page on
        // the same host with its own title.
        SecondActivity withdraw = open(SecondActivity.class, new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("url", "http://app.sample-host.example/index.php/withdraw/index"));
        assertEquals(View.GONE, withdraw.findViewById(R.id.share_layout).getVisibility());
        withdraw.findViewById(R.id.tixian_record).performClick();
        Intent records = started(WebviewShowActivity.class);
        assertEquals("http://app.sample-host.example/index.php/withdraw/records", records.getStringExtra("url"));
        assertEquals("提现记录", records.getStringExtra("title"));

        // The invite share page shows the two tab controls instead of the title; each tab loads
        // its page into the same web view.
        SecondActivity tabs = open(SecondActivity.class, new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("url", "http://app.sample-host.example/index.php/invite/share"));
        WebView web = tabs.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.shoutu_layout).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.title).getVisibility());
        tabs.findViewById(R.id.mdm_shoutu).performClick();
        assertEquals("http://app.sample-host.example/index.php/invite/qrcode", lastLoaded(web));
        tabs.findViewById(R.id.hb_shoutu).performClick();
        assertEquals("http://app.sample-host.example/index.php/invite/share", lastLoaded(web));
    }

    @Test
    public void webviewShowRefreshesIncomeOnceAndOpensSzLinksThatTakeThePageTitle() {
        Bundle extras = new Bundle();
        extras.putString("title", "收益明细");
        extras.putString("url", "http://app.sample.example/income/detail");
        WebviewShowActivity a = open(WebviewShowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebviewShowActivity.class).putExtras(extras));
        WebView web = a.findViewById(R.id.webview);
        // The title extra stays the heading after the page reports its own title.
        assertEquals("http://app.sample.example/income/detail", lastLoaded(web));
        loaded(web, "http://app.sample.example/income/detail", "income");
        assertEquals("收益明细", text(a, R.id.title));

        // Resets the click time that throttles refreshing on this screen, so the first pull is not
        // ignored.
        Util.setLastClickTime_mingxi(0);
        // The first pull reloads once; a second pull 1.5 s later adds no reload.
        pull(a.findViewById(R.id.refresh));
        idle(1500);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        pull(a.findViewById(R.id.refresh));
        idle(1500);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // An sz link opens a new WebviewShowActivity whose heading then follows the page title.
        link(web, "http://app.sample.example/sz/incomedetail/today/self");
        WebviewShowActivity sz = open(WebviewShowActivity.class, started(WebviewShowActivity.class));
        WebView szWeb = sz.findViewById(R.id.webview);
        assertEquals("http://app.sample.example/sz/incomedetail/today/self", lastLoaded(szWeb));
        loaded(szWeb, "http://app.sample.example/sz/incomedetail/today/self", "今日收益");
        assertEquals("今日收益", text(sz, R.id.title));
        // Back on that screen only finishes it and starts nothing, while back on the first screen
        // starts the main screen.
        sz.findViewById(R.id.back).performClick();
        assertTrue(sz.isFinishing());
        assertNull(nextStarted());

        a.findViewById(R.id.back).performClick();
        started(MainActivity.class);
    }

    @Test
    public void webviewShowSavesTheQrPicture() {
        Bundle extras = new Bundle();
        extras.putString("title", "二维码收徒");
        extras.putString("url", "http://app.sample.example/invite/qrcode");
        WebviewShowActivity a = open(WebviewShowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebviewShowActivity.class).putExtras(extras));
        // The save control is shown for the QR page.
        View save = a.findViewById(R.id.save_erweima);
        assertEquals(View.VISIBLE, save.getVisibility());
        // a real web view is sized by its provider, which Robolectric lacks
        WebView web = a.findViewById(R.id.webview);
        // Gives the web view a 320 by 400 frame so that the saved picture has pixels.
        ReflectionHelpers.setField(web, "mRight", 320);
        ReflectionHelpers.setField(web, "mBottom", 400);
        // Saving writes a PNG into DCIM/Camera and confirms with a toast.
        save.performClick();
        assertEquals("保存成功，请到手机相册查看", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/qrcode_shoutu.png").length() > 0);
    }

    @Test
    public void contentFragmentLoadsItsCategoryRefreshesOnceAndRoutesLinks() throws Exception {
        MainActivity main = home();
        // Opening the pager creates content fragments; the wait picks the one whose web view
        // loaded the article/1 category page.
        main.findViewById(R.id.share_make).performClick();
        final ContentFragment[] page = new ContentFragment[1];
        waitUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof ContentFragment && f.getView() != null
                        && "http://app.sample.example/index.php/home/article/1".equals(
                        lastLoaded(f.getView().findViewById(R.id.webview)))) page[0] = (ContentFragment) f;
            return page[0] != null;
        });
        View root = page[0].getView();
        WebView web = root.findViewById(R.id.webview);
        loaded(web, "http://app.sample.example/index.php/home/article/1", "推荐");

        // Same refresh rule as on the web screen: one reload, then a second pull 1.5 s later adds
        // none.
        pull(root.findViewById(R.id.refresh));
        idle(1500);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        pull(root.findViewById(R.id.refresh));
        idle(1500);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A notice link opens the web screen with the decoded url parameter and a fixed title.
        link(web, "notice://?url=http%3A%2F%2Fapp.sample.example%2Fnotice%2F1");
        Intent notice = started(WebviewShowActivity.class);
        assertEquals("http://app.sample.example/notice/1", notice.getStringExtra("url"));
        assertEquals("通知", notice.getStringExtra("title"));
        // moreplatform and invite links open their own screens.
        link(web, "moreplatform://list");
        started(MorePlayActivity_new.class);
        link(web, "invite://");
        started(MakingMoneyActivity.class);
        link(web, "share://title=%E5%A5%BD%E6%96%87&url=http%3A%2F%2Fapp.sample.example%2Fs%2F1");
        assertTrue(latestPopup() instanceof SharePopupWindow && latestPopup().isShowing());
        latestPopup().dismiss();
        // A share link whose text holds a percent sign that is not a valid escape still opens the
        // popup.
        link(web, "share://title=sale&desciption=20%off");
        assertTrue(latestPopup().isShowing());
        latestPopup().dismiss();
        // A notice URL with a raw percent sign reaches the web screen unchanged.
        link(web, "notice://?url=http://app.sample.example/notice/2?off=20%");
        assertEquals("http://app.sample.example/notice/2?off=20%", started(WebviewShowActivity.class).getStringExtra("url"));
        // App article links load in place, while the foreign host opens SecondActivity with the
        // URL as its extra.
        link(web, "http://app.sample.example/index.php/home/article/2");
        assertEquals("http://app.sample.example/index.php/home/article/2", lastLoaded(web));
        link(web, OUTSIDE);
        assertEquals(OUTSIDE, started(SecondActivity.class).getStringExtra("url"));
    }

    @Test
    public void jinRiJianWenMainShowsItsPageAndRoutesLinks() {
        MainActivity main = home();
        WebView homeWeb = main.findViewById(R.id.webview);
        // From the main screen, the sz index link opens the JinRiJianWen main screen on that URL.
        String index = "http://app.sample.example/index.php/sz/index";
        link(homeWeb, index);
        JinRiJianWenMainActivity sz = open(JinRiJianWenMainActivity.class, started(JinRiJianWenMainActivity.class));
        WebView web = sz.findViewById(R.id.webview);
        assertEquals(index, lastLoaded(web));
        loaded(web, index, "闪赚");
        // Unlike the article screens, this heading takes the page title.
        assertEquals("闪赚", text(sz, R.id.title_text));

        // This screen's refresh is throttled by setLastClickTime, reset here so that the pull
        // reloads once.
        Util.setLastClickTime(0);
        pull(sz.findViewById(R.id.refresh));
        idle(1500);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Links route by path: sz articles go to the article screen with a fixed title, and the
        // red-packet invite and sz income pages go to the web screen.
        link(web, "http://app.sample.example/index.php/sz/article/5");
        Intent article = started(JinriJianwenArticleActivity.class);
        assertEquals("http://app.sample.example/index.php/sz/article/5", article.getStringExtra("url"));
        assertEquals("闪赚 - 今日荐闻", article.getStringExtra("title"));
        link(web, "http://app.sample.example/index.php/invite/redpacket");
        assertEquals("收徒赚钱", started(WebviewShowActivity.class).getStringExtra("title"));
        link(web, "http://app.sample.example/index.php/sz/income");
        assertEquals("http://app.sample.example/index.php/sz/income", started(WebviewShowActivity.class).getStringExtra("url"));

        // a share link opens the article screen on it, which shares at once
        link(web, "share://title=%E9%97%AA%E8%B5%9A&url=http%3A%2F%2Fapp.sample.example%2Fs%2F2");
        open(JinriJianwenArticleActivity.class, started(JinriJianwenArticleActivity.class));
        assertTrue(latestPopup() instanceof SharePopupWindow && latestPopup().isShowing());
    }

    @Test
    public void jinriJianwenArticleShowsTitleShareWithdrawRecordsAndBack() {
        String url = "http://app.sample.example/index.php/sz/article/5";
        JinriJianwenArticleActivity a = open(JinriJianwenArticleActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                JinriJianwenArticleActivity.class).putExtra("url", url).putExtra("title", "闪赚 - 今日荐闻"));
        WebView web = a.findViewById(R.id.webview);
        assertEquals(url, lastLoaded(web));
        assertEquals(View.VISIBLE, a.findViewById(R.id.share_layout).getVisibility());
        // Clearing the shadow's last URL shows that the error control loads the url again.
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
        a.findViewById(R.id.tv_error).performClick();
        assertEquals(url, lastLoaded(web));
        loaded(web, url, "文章五");
        // The heading stays the title extra after the page loads.
        assertEquals("闪赚 - 今日荐闻", text(a, R.id.title));
        a.findViewById(R.id.share_b).performClick();
        assertTrue(latestPopup() instanceof SharePopupWindow && latestPopup().isShowing());
        latestPopup().dismiss();

        // A withdraw link stores its price in ConstantValues.TIXIAN_JIN_E and starts
        // WXEntryActivity.
        link(web, "withdraw://?price=2");
        started(WXEntryActivity.class);
        assertEquals("2", ConstantValues.TIXIAN_JIN_E);
        link(web, "http://app.sample.example/index.php/withdraw/records");
        assertEquals("提现记录", started(WebviewShowActivity.class).getStringExtra("title"));
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());

        // A foreign article deep link loads nothing and starts the main screen, as in
        // SecondActivity.
        JinriJianwenArticleActivity outside = open(JinriJianwenArticleActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("tikuanji://tkj/article/" + OUTSIDE), RuntimeEnvironment.getApplication(), JinriJianwenArticleActivity.class));
        assertNull(lastLoaded(outside.findViewById(R.id.webview)));
        started(MainActivity.class);
        JinriJianwenArticleActivity b = open(JinriJianwenArticleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JinriJianwenArticleActivity.class).putExtra("url", url));
        // The back key on this screen starts the main screen.
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        started(MainActivity.class);
    }

    @Test
    public void tixianActivityLoadsWithdrawalSharesAndGoesBackWithinRecords() {
        String post = "http://app.sample-service.example/index.php/withdraw/post/oabc/5";
        TixianActivity a = open(TixianActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TixianActivity.class).putExtra("url", post));
        WebView web = a.findViewById(R.id.webview);
        assertEquals(post, lastLoaded(web));
        // Share is pressed once before the page loads and once after; only the second press is
        // checked for a showing popup.
        a.findViewById(R.id.share_btn).performClick();
        latestPopup().dismiss();
        loaded(web, post, "提现成功");
        a.findViewById(R.id.share_btn).performClick();
        assertTrue(latestPopup() instanceof SharePopupWindow && latestPopup().isShowing());
        latestPopup().dismiss();
        link(web, "withdraw://?price=1");
        started(WXEntryActivity.class);

        // A records page on another host loads in place; the entry is pushed to history so that
        // the web view can go back.
        String records = "http://app.withdraw-portal.example/index.php/withdraw/records";
        link(web, records);
        shadowOf(web).pushEntryToHistory(records);
        assertEquals(records, lastLoaded(web));
        // The first back goes back in the web view and keeps the screen; the second finishes it.
        a.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tixianActivityReloadsCurrentPageAndFollowsLinkBackToVisitedPage() {
        String post = "http://app.sample-service.example/index.php/withdraw/post/oabc/5";
        String next = "http://app.sample-service.example/index.php/withdraw/detail";
        TixianActivity a = open(TixianActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TixianActivity.class).putExtra("url", post));
        WebView web = a.findViewById(R.id.webview);
        // The error control reloads whichever page the web view shows now: next after linking to
        // it, then post after linking back.
        link(web, next);
        a.findViewById(R.id.tv_error).performClick();
        assertEquals(next, lastLoaded(web));
        link(web, post);
        assertEquals(post, lastLoaded(web));
        a.findViewById(R.id.tv_error).performClick();
        assertEquals(post, lastLoaded(web));
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", null); // no page shown yet
        // Back then finishes the screen instead of going back in the web view.
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());

        // A share link passed as the url opens the popup at once here too.
        open(TixianActivity.class, new Intent(RuntimeEnvironment.getApplication(), TixianActivity.class).putExtra("url", SHARE));
        assertTrue(latestPopup().isShowing());
    }
}
