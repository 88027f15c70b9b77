/*
 * Starts UpdateService under Robolectric twice with the same Intent and follows the notification
 * it posts under tag "test" and id 0. The first run gets a URL that serves an APK. Its
 * notification must read "0%" straight after startCommand and end with a tap action that opens the
 * downloaded file as an Android package archive. The second run gets a URL with nothing to
 * download and must end with the failure text and a tap action that opens MainActivity.
 */
package com.daldaria.tikuanji.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.daldaria.tikuanji.JobSupport;
import com.daldaria.tikuanji.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The update service downloads the APK with a progress notification, then offers to install it. */
public class UpdateServiceTest extends JobSupport {

    private static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null" instead of throwing, so a
        // notification without text fails the assertEquals with a readable message.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadsWithProgressThenOffersInstall() throws Exception {
        // Reports external storage as mounted to the service under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, UpdateService.class)
                .putExtra("url", "http://app.server.example/download/tikuanji-1.0.0.apk");
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checked straight after startCommand, so the 0% notification must already be posted when
        // startCommand returns, before the download makes progress.
        assertEquals("0%", text(shadowOf(nm).getNotification("test", 0)));

        // A successful download is recognised by the content intent switching to ACTION_VIEW, not
        // by the text.
        waitUntil(() -> Intent.ACTION_VIEW.equals(shadowOf(shadowOf(nm).getNotification("test", 0).contentIntent)
                .getSavedIntent().getAction()));
        Notification done = shadowOf(nm).getNotification("test", 0);
        assertEquals("下载完成，点击安装", text(done));
        Intent install = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Taking only the URI's path means the install URI must point straight at a file on disk.
        File apk = new File(install.getData().getPath());
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(apk.toPath()))) {
            assertEquals("update.txt", zip.getNextEntry().getName());
        }
        // Removes the downloaded file before the second run; assertTrue also proves the file
        // existed.
        assertTrue(apk.delete());

        // The same Intent is reused, so only the URL changes; startId 2 marks it as a second
        // start.
        start.putExtra("url", "http://app.server.example/download/none");
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 2);
        // Any text other than "0%" ends the wait, so a progress text shown before the failure
        // would make the next assertion fail.
        waitUntil(() -> !"0%".equals(text(shadowOf(nm).getNotification("test", 0))));
        Notification failed = shadowOf(nm).getNotification("test", 0);
        assertEquals("下载失败", text(failed));
        assertEquals(MainActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
