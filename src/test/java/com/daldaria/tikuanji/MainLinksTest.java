/*
 * Drives MainActivity's web view client, share window and push handling directly, and checks which
 * screen each step opens and with what extras. Links go straight to shouldOverrideUrlLoading and
 * onPageFinished without real page loads. The started-activity queue is drained before the checks,
 * so only intents caused by the step under test are read. The PageWebView shadow, installed for
 * every test here, makes getUrl report the last real page rather than the last script run.
 */
package com.daldaria.tikuanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daldaria.tikuanji.activity.JinRiJianWenMainActivity;
import com.daldaria.tikuanji.activity.MakingMoneyActivity;
import com.daldaria.tikuanji.activity.RealTixianActivity;
import com.daldaria.tikuanji.activity.SecondActivity;
import com.daldaria.tikuanji.activity.WebviewShowActivity;
import com.daldaria.tikuanji.utils.DownloadWebImgTask;
import com.daldaria.tikuanji.utils.MyJSInterfaceGetShareParma;
import com.daldaria.tikuanji.wxapi.ShareParam;
import com.daldaria.tikuanji.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** What the home web view's links, the share window and push messages open. */
@Config(shadows = MainLinksTest.PageWebView.class)
public class MainLinksTest extends JobSupport {

    /** A web view whose getUrl() stays on the page when script runs, as a real one does. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Stays null until a non-script URL is loaded.
         */
        private String page;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // javascript: URLs run inside the current page, so they do not replace it as the page
            // URL.
            if (!url.startsWith("javascript:")) {
                page = url;
            }
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected String getUrl() {
            return page;
        }
    }

    private static final String HOME = "http://app.sample.example/index.php/home/index";

    /**
     * Unlike the inherited started(Class), this only reads the component's class name and asserts
     * nothing. A null intent ends the test with a NullPointerException.
     */
    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void homeLinksOpenTheirScreens() throws Exception {
        MainActivity main = MainScreenTest.launch();
        WebView web = (WebView) main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        TextView title = (TextView) main.findViewById(R.id.title_text);
        // Drains the intents queued during launch, so later reads see only what each link starts.
        while (nextStarted() != null) { }

        client.shouldOverrideUrlLoading(web, "http://app.sample.example/index.php/withdraw/index");
        assertEquals(RealTixianActivity.class.getName(), started(nextStarted()));
        client.shouldOverrideUrlLoading(web, "http://app.sample.example/index.php/sz/index?from=home");
        Intent sz = nextStarted();
        assertEquals(JinRiJianWenMainActivity.class.getName(), started(sz));
        // The full link, query included, is passed on as the url extra.
        assertEquals("http://app.sample.example/index.php/sz/index?from=home", sz.getStringExtra("url"));
        client.shouldOverrideUrlLoading(web, "http://app.sample.example/guide/more");
        Intent more = nextStarted();
        assertEquals(WebviewShowActivity.class.getName(), started(more));
        assertEquals("http://app.sample.example/guide/more", more.getStringExtra("url"));
        client.shouldOverrideUrlLoading(web, "invite://?type=qrcode&url=http%3A%2F%2Fapp.sample.example%2Finvite%2Fqrcode");
        Intent qr = nextStarted();
        assertEquals(WebviewShowActivity.class.getName(), started(qr));
        // The invite link's url parameter arrives percent-decoded, and this title is added.
        assertEquals("二维码收徒", qr.getStringExtra("title"));
        assertEquals("http://app.sample.example/invite/qrcode", qr.getStringExtra("url"));

        client.shouldOverrideUrlLoading(web, "invite://?type=wechat");
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MakingMoneyActivity.class.getName(), started(invite.intent));
        // The wechat invite starts MakingMoneyActivity for a result with request code 300. Sending
        // result code 400 back moves main to the apprentice tab, as its title shows.
        assertEquals(300, invite.requestCode);
        shadowOf(main).receiveResult(invite.intent, 400, null);
        assertEquals(main.getString(R.string.tab3), title.getText().toString());

        client.shouldOverrideUrlLoading(web, "http://app.sample.example/index.php/home/article");
        // These two home links switch tabs inside main instead of starting an activity: article to
        // the share tab's title, invite to the apprentice tab's.
        assertEquals(main.getString(R.string.tab1), title.getText().toString());
        client.shouldOverrideUrlLoading(web, "http://app.sample.example/index.php/home/invite");
        assertEquals(main.getString(R.string.tab3), title.getText().toString());
        main.findViewById(R.id.home).performClick();

        client.shouldOverrideUrlLoading(web, "http://app.sample.example/index.php/login/index");
        // The login page loads in the same web view, and once it finishes, the tab bar and action
        // bar are hidden. The home/task page loaded next shows the tab bar again.
        assertEquals("http://app.sample.example/index.php/login/index", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, "http://app.sample.example/index.php/login/index");
        assertEquals(View.GONE, main.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.action_bar_layout).getVisibility());
        client.shouldOverrideUrlLoading(web, "http://app.sample.example/index.php/home/task");
        assertEquals("http://app.sample.example/index.php/home/task", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, "http://app.sample.example/index.php/home/task");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_layout).getVisibility());

        client.shouldOverrideUrlLoading(web, "http://app.sample.example/index.php/s/42");
        Intent other = nextStarted();
        assertEquals(SecondActivity.class.getName(), started(other));
        // The s/ link opens SecondActivity with the link itself as the url extra.
        assertEquals("http://app.sample.example/index.php/s/42", other.getStringExtra("url"));
    }

    @Test
    public void shareLinkAndButtonOpenTheShareWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = MainScreenTest.launch();
        main.findViewById(R.id.apprentice_make).performClick(); // the apprentice tab allows copying
        main.findViewById(R.id.home).performClick();
        WebView web = (WebView) main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, HOME);

        // The share link carries percent-encoded title, url, image and desciption parameters. The
        // assertions below expect them decoded into the ShareParam held by the getshare JavaScript
        // interface.
        client.shouldOverrideUrlLoading(web, "share://title=%E7%9C%8B%E6%96%B0%E9%97%BB%E8%B5%9A%E9%92%B1"
                + "&url=http%3A%2F%2Fapp.sample.example%2Fs%2F10001&image=http%3A%2F%2Fapp.server.example%2Fimages%2Fa.png"
                + "&desciption=%E4%B8%80%E8%B5%B7%E6%9D%A5");
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof SharePopupWindow && popup.isShowing());
        String image = "http://app.server.example/images/a.png";
        // The image is downloaded from the test backend on another thread, so the test polls until
        // DownloadWebImgTask finds the cached file.
        waitUntil(() -> DownloadWebImgTask.isExist(app, image) != null); // the link's picture, fetched for the thumb
        // The bg view is visible while the share window is open and hidden after it closes.
        assertEquals(View.VISIBLE, main.findViewById(R.id.bg).getVisibility());
        ShareParam param = ((MyJSInterfaceGetShareParma) shadowOf(web).getJavascriptInterface("getshare")).getShareParam();
        assertEquals("看新闻赚钱", param.getTitle());
        assertEquals("http://app.sample.example/s/10001", param.getUrl());
        assertEquals("http://app.server.example/images/a.png", param.getImageUrl());
        assertEquals("一起来", param.getDescription());

        popup.getContentView().findViewById(R.id.share_copy_link).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the share url on the clipboard, not the page url. It also shows a toast and
        // closes the window.
        assertEquals("http://app.sample.example/s/10001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功!", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.bg).getVisibility());

        main.findViewById(R.id.share_btn).performClick();
        PopupWindow again = shadowOf(app).getLatestPopupWindow();
        // The share button builds a new window rather than showing the closed one again.
        assertNotSame(popup, again);
        assertTrue(again instanceof SharePopupWindow && again.isShowing());
        while (nextStarted() != null) { }
        again.getContentView().findViewById(R.id.share_wx_friend).performClick();
        // Sharing to a friend closes the window. It appears as a started WXEntryActivity whose
        // _wxapi_thumb extra holds the encoded thumbnail.
        byte[] thumb = started(WXEntryActivity.class).getByteArrayExtra("_wxapi_thumb");
        assertFalse(again.isShowing());
        // The middle pixel of the 100 px thumbnail is compared with the cached picture's corner
        // pixel, one channel at a time. Shifts 0, 8 and 16 take blue, green and red, alpha is left
        // out, and each channel may differ by up to 8.
        int sent = BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getPixel(50, 50);
        int picture = BitmapFactory.decodeFile(DownloadWebImgTask.isExist(app, image).getPath()).getPixel(0, 0);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(picture >> shift & 0xff, sent >> shift & 0xff, 8);
        }
    }

    @Test
    public void clickedPushOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each row pairs a push type with the activity a clicked push of that type must open. For
        // start, the url is not checked.
        String[][] pushes = {{"article", SecondActivity.class.getName()},
                {"notice", WebviewShowActivity.class.getName()}, {"start", MainActivity.class.getName()}};
        for (String[] push : pushes) {
            String url = "http://app.sample.example/index.php/home/" + push[0] + "/1";
            // The broadcast stands for a clicked notification delivered to this app's package
            // only, with the type and url in a JSON content string.
            app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                    .putExtra("message_type", "notification_clicked")
                    .putExtra("content", "{\"type\":\"" + push[0] + "\",\"url\":\"" + url + "\"}"));
            // Idling the main looper lets the receiver run before the started queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = nextStarted();
            assertEquals(push[1], started(opened));
            if (!push[0].equals("start")) {
                assertEquals(url, opened.getStringExtra("url"));
            }
        }
    }

    @Test
    public void launchWithPushExtrasOpensItsScreen() throws Exception {
        String[][] pushes = {{"article", SecondActivity.class.getName()}, {"notice", WebviewShowActivity.class.getName()}};
        for (String[] push : pushes) {
            String url = "http://app.sample.example/index.php/home/" + push[0] + "/2";
            // Here the push type and url arrive as launch extras on StartActivity instead of
            // through a broadcast.
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                    .putExtra("push_url", url).putExtra("push_type", push[0]);
            StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
            Intent next = shadowOf(start).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started(next));
            while (nextStarted() != null) { }
            // MainActivity is built from the forwarded intent, so this screen opens only if the
            // start screen passed the push extras through.
            Robolectric.buildActivity(MainActivity.class, next).setup();
            Intent opened = nextStarted();
            assertEquals(push[1], started(opened));
            assertEquals(url, opened.getStringExtra("url"));
        }
    }
}
