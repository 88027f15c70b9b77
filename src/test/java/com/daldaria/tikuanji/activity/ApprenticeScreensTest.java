package com.daldaria.tikuanji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaria.tikuanji.JobSupport;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.adapter.MyApprenticeAdapter;
import com.daldaria.tikuanji.bean.MyApprenticeBean;
import com.daldaria.tikuanji.fragment.ShoutuFragmentTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** MakingMoneyActivity (invite:// links), MyApprenticesActivity and OthersApprenticesActivity. */
public class ApprenticeScreensTest extends JobSupport {

    /**
     * Kept after followInviteLink so a test can later deliver MakingMoneyActivity's result back to
     * the home screen.
     */
    private MainActivity main;

    /** Opens an invite:// link in the home page as the app does and returns the started request. */
    private IntentForResult followInviteLink(String uid) {
        signIn(uid);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) main.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "invite://"));
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MakingMoneyActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private static ViewGroup methodRows(MakingMoneyActivity screen) throws Exception {
        final ViewGroup rows = (ViewGroup) screen.findViewById(R.id.container_layout);
        // Rows are added only after the methods arrive asynchronously. Three matches the entries
        // the test reads from the backend's invite_methods.
        waitUntil(() -> rows.getChildCount() == 3);
        return rows;
    }

    @Test
    public void inviteMethodsShowWithIconsAndOpenTheirPages() throws Exception {
        IntentForResult link = followInviteLink("10001");
        MakingMoneyActivity screen = Robolectric.buildActivity(MakingMoneyActivity.class, link.intent).setup().get();
        ViewGroup rows = methodRows(screen);
        // Rows must appear in the same order as the backend's invite_methods array, compared by
        // name.
        JsonArray methods = backend.data().getAsJsonArray("invite_methods");
        for (int i = 0; i < 3; i++) {
            assertEquals(methods.get(i).getAsJsonObject().get("name").getAsString(),
                    ((TextView) rows.getChildAt(i).findViewById(R.id.rule)).getText().toString());
            final ImageView icon = (ImageView) rows.getChildAt(i).findViewById(R.id.rule_img);
            // Each icon loads asynchronously, so every row's drawable is awaited before moving on.
            waitUntil(() -> icon.getDrawable() != null);
        }
        // Drains anything started so far, so the nextStarted calls below see only what each click
        // starts.
        while (nextStarted() != null) { }
        rows.getChildAt(1).performClick();
        JsonObject qr = methods.get(1).getAsJsonObject();
        Intent page = nextStarted();
        assertEquals(WebviewShowActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(qr.get("url").getAsString(), page.getStringExtra("url"));
        assertEquals(qr.get("name").getAsString(), page.getStringExtra("title"));
        screen.findViewById(R.id.intro_layout).performClick();
        assertEquals("http://app.cashapp.example/guide/share", nextStarted().getStringExtra("url"));

        // The /home/invite row closes with 400, which sends MainActivity to its apprentice tab.
        rows.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(400, shadowOf(screen).getResultCode());
        // The result is handed to main by hand, the way the system would deliver it to the caller
        // of startActivityForResult.
        shadowOf(main).receiveResult(link.intent, 400, null);
        // The tab3 title and the visible shoutu_container together confirm that main switched to
        // the apprentice tab.
        assertEquals(main.getString(R.string.tab3), ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.shoutu_container).getVisibility());
    }

    @Test
    public void myApprenticesEmptyStateButtonComesBackAs400() throws Exception {
        IntentForResult link = followInviteLink("10020");
        MakingMoneyActivity screen = Robolectric.buildActivity(MakingMoneyActivity.class, link.intent).setup().get();
        screen.findViewById(R.id.my_apprentice).performClick();
        IntentForResult mine = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MyApprenticesActivity.class.getName(), mine.intent.getComponent().getClassName());
        final MyApprenticesActivity list = Robolectric.buildActivity(MyApprenticesActivity.class, mine.intent).setup().get();
        // With no apprentices, the list shows no_btn and no_text and hides the refresh container;
        // the wait covers the asynchronous fetch.
        waitUntil(() -> list.findViewById(R.id.no_btn).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_text).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.refresh).getVisibility());

        list.findViewById(R.id.no_btn).performClick();
        assertTrue(list.isFinishing());
        // The list's result code is forwarded to MakingMoneyActivity, which then finishes with 400
        // itself. This passes the request one level further up, towards MainActivity.
        shadowOf(screen).receiveResult(mine.intent, shadowOf(list).getResultCode(), null);
        assertTrue(screen.isFinishing());
        assertEquals(400, shadowOf(screen).getResultCode());
    }

    @Test
    public void myApprenticesPageOnAndOpenTheirOwnApprentices() throws Exception {
        signIn("10001");
        final MyApprenticesActivity mine = Robolectric.buildActivity(MyApprenticesActivity.class).setup().get();
        assertEquals("我的徒弟", ((TextView) mine.findViewById(R.id.title)).getText().toString());
        final ListView list = (ListView) mine.findViewById(R.id.apprentice_list);
        // The first page fills the adapter to 11 entries. Pulling up then loads one more page and
        // grows it to 12, whose last entry is apprentice 10012.
        waitUntil(() -> list.getAdapter().getCount() == 11);
        assertEquals("11名徒弟", ((TextView) mine.findViewById(R.id.name_intro)).getText().toString());
        ShoutuFragmentTest.pullUp(mine.findViewById(R.id.refresh), list);
        waitUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("10012", ((MyApprenticeBean) list.getAdapter().getItem(11)).id);

        // A row that showed an avatar, reused for an apprentice without one, drops the picture.
        MyApprenticeBean bare = new MyApprenticeBean();
        bare.avatar = "";
        // A fresh adapter over one apprentice with an avatar and one with an empty avatar.
        // Rendering position 1 into the view built for position 0 reproduces ListView's reuse of a
        // convertView.
        MyApprenticeAdapter rows = new MyApprenticeAdapter(mine, Arrays.asList((MyApprenticeBean) list.getAdapter().getItem(1), bare));
        View row = rows.getView(0, null, list);
        final ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        // A RoundedDrawable shows the image loader finished and applied its rounded displayer, so
        // the picture is really there before the row is reused.
        waitUntil(() -> avatar.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        rows.getView(1, row, list);
        assertNull(avatar.getDrawable());

        while (nextStarted() != null) { }
        // Position 0 is the header row, and clicking it starts nothing.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0)); // the header row
        assertNull(nextStarted());
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        final OthersApprenticesActivity theirs = Robolectric.buildActivity(OthersApprenticesActivity.class, nextStarted()).setup().get();
        assertEquals("我的徒孙", ((TextView) theirs.findViewById(R.id.title)).getText().toString());
        final ListView sub = (ListView) theirs.findViewById(R.id.apprentice_list);
        waitUntil(() -> sub.getAdapter().getCount() == 3);
        // The sub-list's intro line names the apprentice clicked and counts their apprentices.
        assertEquals("阿花有2名徒弟", ((TextView) theirs.findViewById(R.id.name_intro)).getText().toString());
        assertEquals("徒孙甲", ((MyApprenticeBean) sub.getAdapter().getItem(1)).nickname);

        list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        final OthersApprenticesActivity none = Robolectric.buildActivity(OthersApprenticesActivity.class, nextStarted()).setup().get();
        // An apprentice with no apprentices of their own gets the no_tusun message and a hidden
        // refresh container.
        waitUntil(() -> none.findViewById(R.id.no_tusun).getVisibility() == View.VISIBLE);
        assertEquals("老王还没有徒弟", ((TextView) none.findViewById(R.id.no_tusun)).getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.refresh).getVisibility());
    }
}
