package com.daldaria.tikuanji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends JobSupport {

    @Test
    public void launcherOpensHomeAndTabsSwitchPanes() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        WebView web = (WebView) main.findViewById(R.id.webview);
        assertEquals("http://app.sample.example/index.php/home/index", shadowOf(web).getLastLoadedUrl());
        TextView title = (TextView) main.findViewById(R.id.title_text);
        assertEquals(main.getString(R.string.tab2), title.getText().toString());

        main.findViewById(R.id.apprentice_make).performClick();
        assertEquals(main.getString(R.string.tab3), title.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.shoutu_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.web_layout).getVisibility());

        main.findViewById(R.id.share_make).performClick();
        assertEquals(main.getString(R.string.tab1), title.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_layout).getVisibility());
    }
}
