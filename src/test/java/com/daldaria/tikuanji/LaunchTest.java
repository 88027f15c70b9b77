/*
 * Checks the launch path and the bottom tabs. The start screen must hand over to MainActivity,
 * which opens on the home tab with the home page loaded. Taps on the other two tabs must change
 * the title, the visible pane, and every tab's icon and text colour together.
 */
package com.daldaria.tikuanji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends JobSupport {

    @Test
    public void launcherOpensHomeAndTabsSwitchPanes() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start activity's next started intent is used to build MainActivity, so it runs with
        // whatever extras the start screen put in.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        WebView web = (WebView) main.findViewById(R.id.webview);
        assertEquals("http://app.sample.example/index.php/home/index", shadowOf(web).getLastLoadedUrl());
        TextView title = (TextView) main.findViewById(R.id.title_text);
        assertEquals(main.getString(R.string.tab2), title.getText().toString());
        // Index 1 is the home tab, the second row in assertTabs' order.
        assertTabs(main, 1, R.mipmap.tabbar_home_icon_normal, R.mipmap.dis_selected, R.mipmap.tabbar_me_icon_mormal);

        main.findViewById(R.id.apprentice_make).performClick();
        assertEquals(main.getString(R.string.tab3), title.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.shoutu_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.web_layout).getVisibility());
        assertTabs(main, 2, R.mipmap.tabbar_home_icon_normal, R.mipmap.tabbar_find_icon_normal, R.mipmap.mine_selected);

        main.findViewById(R.id.share_make).performClick();
        assertEquals(main.getString(R.string.tab1), title.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_layout).getVisibility());
        assertTabs(main, 0, R.mipmap.reco_selected, R.mipmap.tabbar_find_icon_normal, R.mipmap.tabbar_me_icon_mormal);
    }

    /** The three tabs show the given icons, and the chosen tab's text alone has the selected colour. */
    private static void assertTabs(MainActivity main, int chosen, int shareIcon, int homeIcon, int apprenticeIcon) {
        // Each row holds a tab's icon view id, its text view id and the mipmap the icon must come
        // from. Rows follow the order share, home, apprentice, which is what the chosen index
        // refers to.
        int[][] tabs = {{R.id.share_make_img, R.id.share_make_txt, shareIcon},
                {R.id.home_img, R.id.home_txt, homeIcon}, {R.id.apprentice_make_img, R.id.apprentice_make_txt, apprenticeIcon}};
        for (int i = 0; i < 3; i++) {
            int[] t = tabs[i];
            ImageView icon = (ImageView) main.findViewById(t[0]);
            // The shadow drawable records the resource id it was loaded from, which identifies the
            // icon.
            assertEquals(t[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // getColor resolves the colour resource to the same int that getCurrentTextColor
            // returns.
            int colour = main.getResources().getColor(i == chosen ? R.color.selected : R.color.normal);
            assertEquals(colour, ((TextView) main.findViewById(t[1])).getCurrentTextColor());
        }
    }
}
