/*
 * Robolectric tests drive the profile screen against the stub backend and its recorded requests,
 * both taken from JobSupport. Every test starts with openProfile, which sets the shared fields
 * profile and screen; text and startChangeInfo read them, so they only work after it has run. The
 * test stands in for the system between activities. It builds each child screen (change-info,
 * crop, verification code) from the intent the parent started, then relays that child's result
 * back with receiveResult. Checks read the views, the toasts and the backend's stored user record.
 */
package com.daldaria.tikuanji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daldaria.tikuanji.JobSupport;
import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.popupWindow.AvatarPopupWindow;
import com.daldaria.tikuanji.popupWindow.SexPopupWindow;
import com.daldaria.tikuanji.wheelview.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The profile jobs, each from PersonalInfoActivity as MainActivity's myInfo_btn opens it. */
public class PersonalInfoActivityTest extends JobSupport {

    /**
     * The controller is kept, not just the activity, so tests can pause and resume the profile to
     * make it load its data again.
     */
    private ActivityController<PersonalInfoActivity> profile;
    private PersonalInfoActivity screen;

    /** Signs in as 10001, opens the profile from the home screen and waits for it to load. */
    private void openProfile() throws Exception {
        signIn("10001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every intent MainActivity started during setup, so the nextStarted after the
        // click returns the profile intent and not an earlier one.
        while (nextStarted() != null) { }
        main.findViewById(R.id.myInfo_btn).performClick();
        Intent next = nextStarted();
        assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
        profile = Robolectric.buildActivity(PersonalInfoActivity.class, next).setup();
        screen = profile.get();
        // The fields fill in only when the info request answers, so an empty nickname means the
        // data has not arrived yet.
        waitUntil(() -> text(R.id.nickname).length() > 0);
    }

    /**
     * Reads the shown text of a TextView on the profile screen; it needs openProfile to have set
     * screen.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The nickname and phone rows both open ChangeInfoActivity, so the row clicked decides what
     * the started intent asks it to edit; the assertion fails if the row opened anything else.
     */
    private ChangeInfoActivity startChangeInfo(int row) {
        screen.findViewById(row).performClick();
        Intent next = nextStarted();
        assertEquals(ChangeInfoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ChangeInfoActivity.class, next).setup().get();
    }

    /** The media scanner, which a target SDK below 30 sends file:// camera outputs through. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * The other provider operations do nothing, so the provider serves only through call.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static boolean startedLast(Class<?> cls) {
        // Only peeks, leaving the intent queued, so waitUntil can poll this repeatedly; the null
        // checks cover an empty queue and implicit intents.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return last != null && last.getComponent() != null && cls.getName().equals(last.getComponent().getClassName());
    }

    @Test
    public void profileShowsTheUsersData() throws Exception {
        openProfile();
        assertEquals("小明", text(R.id.nickname));
        assertEquals("男", text(R.id.sex));
        assertEquals("1990-01-02", text(R.id.birthday));
        assertEquals("13800000001", text(R.id.tel));
        assertEquals("注册时间: 2017-03-01 10:00:00", text(R.id.re_time));
        assertEquals("用户ID: 10001", text(R.id.re_id));
        final ImageView avatar = (ImageView) screen.findViewById(R.id.avatar);
        waitUntil(() -> avatar.getDrawable() != null);
        // The info request carries the uid followed by a further path segment, so only the prefix
        // is matched.
        assertTrue(backend.asked().stream().anyMatch(u -> u.startsWith("https://app.server.example/index.php/api/user/info/10001/")));

        // reloaded on resume, an error page in place of the JSON
        backend.answer("/api/user/info/", "Service Unavailable");
        // Clearing the log first makes the following wait see only what the reload logs.
        ShadowLog.clear();
        profile.pause().resume();
        // A log entry under "personalInfo" marks that the bad reply was handled; the nickname must
        // still show the earlier value.
        waitUntil(() -> !ShadowLog.getLogsForTag("personalInfo").isEmpty());
        assertEquals("小明", text(R.id.nickname));
    }

    @Test
    public void avatarFromCameraIsCroppedUploadedAndShown() throws Exception {
        // The provider has to exist before the screen opens so that the camera flow can reach
        // "media".
        Robolectric.buildContentProvider(MediaScanner.class).create("media");
        openProfile();
        final ImageView avatar = (ImageView) screen.findViewById(R.id.avatar);
        waitUntil(() -> avatar.getDrawable() != null); // the current one
        screen.findViewById(R.id.avatar_layout).performClick();
        PopupWindow pop = latestPopup();
        assertTrue(pop instanceof AvatarPopupWindow && pop.isShowing());
        pop.getContentView().findViewById(R.id.from_camera).performClick();
        assertFalse(pop.isShowing());
        // Dismissing the popup also hides the dimming bg view.
        assertEquals(View.GONE, screen.findViewById(R.id.bg).getVisibility());
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera writes its picture where it was asked to.
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // The test plays the camera: it writes an 80x60 PNG to the file named in EXTRA_OUTPUT.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No data intent is returned, so the screen has to find the picture through the output
        // location it asked for.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.crop_btn).performClick();
        Intent cropped = shadowOf(cropper).getResultIntent();
        // The cropper's own result code and intent are relayed back, as the system would do.
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);

        // The uploaded picture replaces the loaded (rounded) one.
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
        // The upload has reached the backend once the user record holds an avatar.
        assertNotNull(backend.user("10001").avatar);
    }

    @Test
    public void avatarFromPicturesGoesToCropAndPopupCloses() throws Exception {
        openProfile();
        screen.findViewById(R.id.avatar_layout).performClick();
        latestPopup().getContentView().findViewById(R.id.from_pictures).performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The picked Uri goes on to the crop screen unchanged.
        assertEquals(picture, crop.intent.getData());

        // This part checks both ways of closing the popup, cancel and a tap on bg, and that each
        // hides bg again.
        View bg = screen.findViewById(R.id.bg);
        screen.findViewById(R.id.avatar_layout).performClick();
        PopupWindow pop = latestPopup();
        assertEquals(View.VISIBLE, bg.getVisibility());
        pop.getContentView().findViewById(R.id.cancel_pop).performClick();
        assertFalse(pop.isShowing());
        assertEquals(View.GONE, bg.getVisibility());
        screen.findViewById(R.id.avatar_layout).performClick();
        pop = latestPopup();
        bg.performClick();
        assertFalse(pop.isShowing());
        assertEquals(View.GONE, bg.getVisibility());
    }

    @Test
    public void nicknameIsSavedAndAnEmptyOneRefused() throws Exception {
        openProfile();
        final ChangeInfoActivity change = startChangeInfo(R.id.nickname_layout);
        EditText name = (EditText) change.findViewById(R.id.change_nickname);
        assertEquals("小明", name.getText().toString());
        // Blank spaces count as empty, so the save is refused with a toast and no request is sent.
        name.setText("   ");
        change.findViewById(R.id.save).performClick();
        assertEquals("昵称不能为空~", ShadowToast.getTextOfLatestToast());
        // Gives any delayed work 300 ms to run; the screen must still be open and the stored name
        // unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(change.isFinishing());
        assertEquals("小明", backend.user("10001").nickname);

        name.setText("大明");
        change.findViewById(R.id.save).performClick();
        // Saving waits for the server, so the screen finishes only after the reply.
        waitUntil(change::isFinishing);
        assertEquals("大明", backend.user("10001").nickname);
        assertTrue(backend.asked().contains("https://app.server.example/index.php/api/user/putNickname"));
    }

    @Test
    public void sexChoiceIsPostedAndShown() throws Exception {
        openProfile();
        screen.findViewById(R.id.sex_layout).performClick();
        PopupWindow pop = latestPopup();
        assertTrue(pop instanceof SexPopupWindow && pop.isShowing());
        // The id "famale" is used as it stands; the label and the backend both end up showing
        // female.
        pop.getContentView().findViewById(R.id.famale).performClick();
        waitUntil(() -> "女".equals(text(R.id.sex)));
        assertEquals("女", backend.user("10001").gender);
        assertEquals(View.GONE, screen.findViewById(R.id.bg).getVisibility());
    }

    @Test
    public void birthdayPickedIsPostedAndShown() throws Exception {
        openProfile();
        screen.findViewById(R.id.birthday_layout).performClick();
        View picker = latestPopup().getContentView();
        // as the window does before anything can be tapped: measure, lay out and draw
        picker.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        picker.layout(0, 0, picker.getMeasuredWidth(), picker.getMeasuredHeight());
        picker.draw(new Canvas(Bitmap.createBitmap(480, picker.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
        WheelView year = (WheelView) picker.findViewById(R.id.wheel_year);
        WheelView month = (WheelView) picker.findViewById(R.id.wheel_month);
        // Wheel items count from 1900, so item 90 is 1990, the year shown.
        assertEquals(1990, 1900 + year.getCurrentItem()); // starts at the shown birthday
        // Item 95 gives 1995; month item 10 gives 11 as shown, and the day stays 02, so the
        // confirmed date is 1995-11-02.
        year.setCurrentItem(year.getCurrentItem() + 5);
        month.setCurrentItem(10);
        picker.findViewById(R.id.date_confirm).performClick();
        waitUntil(() -> "1995-11-02".equals(text(R.id.birthday)));
        assertEquals("1995-11-02", backend.user("10001").birthday);
    }

    @Test
    public void phoneIsChangedWithAnSmsCode() throws Exception {
        openProfile();
        final ChangeInfoActivity change = startChangeInfo(R.id.tel_layout);
        assertEquals("更改手机号", ((TextView) change.findViewById(R.id.title)).getText().toString());
        EditText number = (EditText) change.findViewById(R.id.tel_edit);
        number.setText("1381111222");
        change.findViewById(R.id.next).performClick();
        // Ten digits fail the format check during the click itself, since no wait is needed for
        // the toast.
        assertEquals("请输入正确的手机格式", ShadowToast.getTextOfLatestToast());
        number.setText("13800000002"); // another user's
        change.findViewById(R.id.next).performClick();
        // This check waits on the server, and a refused number must not open the code screen.
        waitUntil(() -> "该手机号已被绑定".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(startedLast(VerificationCodeActivity.class));

        number.setText("13811112222");
        change.findViewById(R.id.next).performClick();
        waitUntil(() -> startedLast(VerificationCodeActivity.class));
        IntentForResult verify = shadowOf(change).getNextStartedActivityForResult();
        // Pausing the profile here lets the later resume trigger the reload that shows the new
        // number.
        profile.pause();
        final VerificationCodeActivity code = Robolectric.buildActivity(VerificationCodeActivity.class, verify.intent).setup().get();
        assertEquals("13811112222", ((TextView) code.findViewById(R.id.tel_text)).getText().toString());
        final TextView send = (TextView) code.findViewById(R.id.send);
        // The resend countdown starts when the code screen opens; after 61 s in all, the button
        // offers resending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("29秒后重发", send.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("重新发送", send.getText().toString());
        // A manual resend asks for a new code and restarts the countdown.
        send.performClick();
        waitUntil(() -> "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(send.getText().toString().endsWith("秒后重发"));

        String right = backend.lastCode("13811112222");
        EditText entry = (EditText) code.findViewById(R.id.verfi_edit);
        // Picks a four-digit code that is certain to differ from the right one.
        entry.setText("0000".equals(right) ? "1111" : "0000");
        code.findViewById(R.id.next).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(code.isFinishing());
        entry.setText(right);
        code.findViewById(R.id.next).performClick();
        waitUntil(code::isFinishing);
        assertEquals("修改手机号成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("13811112222", backend.user("10001").phone);

        // Relaying the verification result makes ChangeInfoActivity finish itself.
        shadowOf(change).receiveResult(verify.intent, shadowOf(code).getResultCode(), null);
        assertTrue(change.isFinishing());
        // Resuming reloads the profile, which then shows the new number.
        profile.resume();
        waitUntil(() -> "13811112222".equals(text(R.id.tel)));
    }

    @Test
    public void qrCodeRowOpensTheQrPage() throws Exception {
        openProfile();
        screen.findViewById(R.id.erweima_layout).performClick();
        Intent page = nextStarted();
        assertEquals(WebviewShowActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app.sample.example/invite/qrcode", page.getStringExtra("url"));
        assertEquals("我的二维码", page.getStringExtra("title"));
    }
}
