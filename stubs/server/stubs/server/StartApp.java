package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.StartActivity;
import com.daldaria.tikuanji.bean.TabBean;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app from StartActivity under Robolectric against the Backend, prints what
 * the main screen shows and saves target/start-app.png. Run on demand:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstubs.uid=10001]
 * (with -Dstubs.uid the app starts signed in as that seeded user).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        System.out.println("backend on 127.0.0.1:" + backend.port());
        String uid = System.getProperty("stubs.uid");
        if (uid != null && !uid.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("tikuanji", Context.MODE_PRIVATE).edit()
                    .putString("uid", uid).putString("cookie", "uid=" + uid + ";").commit();
            CookieManager.getInstance().setCookie("http://app.sample.example/index.php/home/index", "uid=" + uid);
        }

        // The emulated phone has an IMEI (the app posts it as device_id; Robolectric's is null).
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000001");
        StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("StartActivity started: " + next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        // Replies arrive on worker threads and are posted to the main looper: run it until the
        // categories are in, then a little longer for the other replies (bounded).
        long end = System.currentTimeMillis() + 20000, settle = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, settle)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (settle == Long.MAX_VALUE && !MainActivity.tabs.isEmpty()) settle = System.currentTimeMillis() + 1500;
        }

        System.out.println("title: " + text(main, R.id.title_text));
        System.out.println("tab bar: " + text(main, R.id.share_make_txt) + " | " + text(main, R.id.home_txt)
                + " | " + text(main, R.id.apprentice_make_txt));
        WebView web = (WebView) main.findViewById(R.id.webview);
        System.out.println("home web view loaded: " + shadowOf(web).getLastLoadedUrl() + " (url " + web.getUrl() + ")");
        StringBuilder cats = new StringBuilder();
        for (TabBean t : MainActivity.tabs) cats.append(t.id).append('=').append(t.name).append(' ');
        System.out.println("categories from server: " + cats);
        PagerAdapter pages = ((ViewPager) main.findViewById(R.id.id_view_pager)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; pages != null && i < pages.getCount(); i++) titles.append(pages.getPageTitle(i)).append(' ');
        System.out.println("category tabs: " + titles);
        Backend.User me = uid == null ? null : backend.user(uid);
        if (me != null) System.out.println("server side, user " + uid + ": startups=" + me.startups + " app start at " + me.last_start);

        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + ": " + png.getAbsolutePath());
    }

    private static String text(MainActivity a, int id) {
        View v = a.findViewById(id);
        return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : String.valueOf(v);
    }
}
