/*
 * Checks the SMS-code login screen, launched through the generated LoginVerifyActivity_ builder
 * with the phone number extra, as the app does. Opening the screen sends a code request at once.
 * The tests follow the resend countdown, the server's refusal and network-failure dialogs, the
 * voice-code request, and four single-digit boxes that move focus forward on input and back on
 * delete. A full fourth digit submits the login. Success leaves the uid and cookie in preferences,
 * the device id on the backend user, and the session cookie in the WebView CookieManager.
 */
package com.daldaria.tikuanji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.daldaria.tikuanji.JobSupport;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;

import java.net.CookieHandler;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SMS login, started as the app starts it (LoginVerifyActivity_ with the "phone" extra). */
public class LoginVerifyActivityTest extends JobSupport {

    private static final String PHONE = "13800000001";

    private static LoginVerifyActivity open(String phone) {
        // The generated builder puts the number under the extra key the activity reads, so the
        // screen opens just as it does when the app starts it.
        Intent intent = LoginVerifyActivity_.intent(RuntimeEnvironment.getApplication()).phone_number(phone).get();
        return Robolectric.buildActivity(LoginVerifyActivity_.class, intent).setup().get();
    }

    /**
     * Returns null when no dialog is showing or the dialog lacks that view, so waitUntil can poll
     * safely before the dialog appears.
     */
    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : (TextView) d.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void opensWithNumberSendsCodeAndCountsDown() throws Exception {
        LoginVerifyActivity a = open(PHONE);
        assertEquals(PHONE, ((TextView) a.findViewById(R.id.phone_num)).getText().toString());
        // Both conditions are awaited: the backend has stored a code for the number, and the
        // screen has toasted its success.
        waitUntil(() -> backend.lastCode(PHONE) != null && "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.asked().contains("https://app.sample-host.example/index.php/api/sms/login"));
        TextView send = (TextView) a.findViewById(R.id.send);
        View voice = a.findViewById(R.id.voice_code);
        // During the countdown the send label counts down, and both send buttons stop taking
        // clicks.
        assertTrue(send.getText().toString().endsWith("秒后重发"));
        assertFalse(send.isClickable());
        assertFalse(voice.isClickable());

        // Advancing the main looper's clock by 61 seconds runs the countdown to its end without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新发送", send.getText().toString());
        assertTrue(send.isClickable());
        assertTrue(voice.isClickable());
    }

    @Test
    public void refusedSendShowsServerMessage() throws Exception {
        // The backend rejects a malformed number, and its message reaches the dialog's first text
        // line.
        open("12345");
        waitUntil(() -> "手机号码格式不正确".equals(dialogText(R.id.txt1)));
    }

    @Test
    public void voiceCodeAsksByVoice() throws Exception {
        // A copy-on-write list, because the handler may be called on a request thread while the
        // test thread reads it.
        final List<String> asked = new CopyOnWriteArrayList<String>();
        // The HTTP stack asks the default CookieHandler for every request, so recording each URI
        // path proves the app itself sent the voice request. The handler adds no cookies and
        // ignores any set.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                asked.add(uri.getPath());
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        try {
            LoginVerifyActivity a = open(PHONE);
            waitUntil(() -> backend.lastCode(PHONE) != null);
            a.findViewById(R.id.voice_code).performClick();
            waitUntil(() -> asked.contains("/index.php/api/sms/login/voice"));
            waitUntil(() -> backend.asked().contains("https://app.sample-host.example/index.php/api/sms/login/voice"));
        } finally {
            // Restoring the null default keeps the recording handler from leaking into later
            // tests.
            CookieHandler.setDefault(null);
        }
    }

    /** The code box that has the focus, where the keyboard types. */
    private static EditText focused(EditText[] box) {
        // Returns the first box with focus. It fails with a clear message instead of a
        // NullPointerException when focus has left the boxes.
        for (EditText b : box) {
            if (b.isFocused()) {
                return b;
            }
        }
        throw new AssertionError("no code box has the focus");
    }

    @Test
    public void codeBoxesMoveFocusAndFourthDigitLogsIn() throws Exception {
        // a phone with an IMEI (Robolectric's has none, and the login request carries it)
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000001");
        final LoginVerifyActivity a = open(PHONE);
        final EditText[] box = {(EditText) a.findViewById(R.id.et_code1), (EditText) a.findViewById(R.id.et_code2),
                (EditText) a.findViewById(R.id.et_code3), (EditText) a.findViewById(R.id.et_code4)};
        Thread.sleep(600); // the screen's timer focuses the first box after 500 ms
        waitUntil(() -> backend.lastCode(PHONE) != null && box[0].isFocused());
        // Typing one digit into each of the first three boxes must move focus to the next box
        // every time.
        String code = backend.lastCode(PHONE);
        for (int i = 0; i < 3; i++) {
            focused(box).setText(code.substring(i, i + 1));
            assertTrue(box[i + 1].isFocused());
        }
        // (d + 1) % 10 always differs from the real digit, for example 9 gives 0. The filled boxes
        // therefore submit a wrong code, and the server's "验证码错误" message is shown.
        focused(box).setText(String.valueOf((code.charAt(3) - '0' + 1) % 10));
        waitUntil(() -> "验证码错误".equals(dialogText(R.id.txt1)));

        // The same key event is dispatched twice. The first press clears the full fourth box and
        // keeps focus; the second finds it empty and steps back.
        KeyEvent del = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        focused(box).dispatchKeyEvent(del); // clears the fourth box
        assertTrue(box[3].isFocused());
        assertEquals("", box[3].getText().toString());
        focused(box).dispatchKeyEvent(del); // empty: back to the third, cleared
        assertTrue(box[2].isFocused());
        assertEquals("", box[2].getText().toString());
        // Retyping the third digit moves focus forward again, and the correct fourth digit
        // completes the code and logs in.
        focused(box).setText(code.substring(2, 3));
        assertTrue(box[3].isFocused());
        focused(box).setText(code.substring(3));

        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = nextStarted()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The stored cookie is "uid=…;auth=…;" built from the backend user's auth token.
        String cookie = "uid=10001;auth=" + backend.user("10001").auth + ";";
        assertEquals("10001", prefs().getString("uid", null));
        assertEquals(cookie, prefs().getString("cookie", null));
        assertEquals("860000000000001", backend.user("10001").device_id);
        assertTrue(backend.asked().contains("https://app.sample-host.example/index.php/api/login"));
        // The same uid and auth must also reach the web pages' host through CookieManager, so the
        // web view is signed in too.
        String web = CookieManager.getInstance().getCookie("http://app.sample-host.example/index.php/home/index");
        assertTrue(web, web.contains("uid=10001") && web.contains("auth=" + backend.user("10001").auth));
    }

    @Test
    public void withoutNetworkSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection. The dialog is checked without waiting
        // because the screen reports the failure at once instead of sending a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(PHONE);
        assertEquals("网络错误", dialogText(R.id.txt1));
        assertEquals("请稍后再试", dialogText(R.id.txt2));
    }
}
