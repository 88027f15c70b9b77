/*
 * Downloads an APK on a worker thread and reports progress and the result through one
 * notification. onStartCommand reads the url, chooses a target file on external storage, posts a
 * 0% notification and starts UpdateRunnable. The runnable calls downloadUpdateFile, which streams
 * the response into the file and refreshes the notification as it goes. It then sends a Message to
 * updateHandler, which on success points the notification's tap action at an installer Intent, or
 * on failure shows a failure text, and stops the service. The builder, notification manager and
 * pending intent are fields shared by these steps.
 */
package com.daldaria.tikuanji.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.daldaria.tikuanji.MainActivity;
import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.utils.ConstantValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    //下载地址
    private String url;

    /**
     * Created anew on each start command and reused by every later update, so settings such as the
     * content intent carry over unless set again.
     */
    public NotificationCompat.Builder builder;
    public BitmapDrawable bd;

    /**
     * Read from the extra key "titileId", spelled as it stands, with a default of 0.
     */
    private int titleId = 0;
    //下载应用保存路径
    private File updateDir = null;
    /**
     * Stays null when external storage is not mounted.
     */
    private File updateFile = null;
    /**
     * 通知栏标识
     */
    private NotificationManager updateNotificationManager = null;
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;
    /**
     * 下载成功
     */
    public final static int DOWNLOAD_COMPLETE = 0;
    /**
     * 下载失败
     */
    public final static int DOWNLOAD_FAIL = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //初始化
        bd = (BitmapDrawable) getResources().getDrawable(
                R.mipmap.ic_launcher);


        builder = new NotificationCompat.Builder(this);
        // With a null Intent, url keeps its earlier value, which is null on a new instance.
        if (intent != null) {
            //获取名字和地址
            titleId = intent.getIntExtra("titileId", 0);
            url = intent.getStringExtra("url");
        }
        //以SD卡为参照
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState())) {
            // If storage is not mounted, updateDir stays null, the worker's first check throws,
            // and the catch reports DOWNLOAD_FAIL.
            updateDir = new File(Environment.getExternalStorageDirectory(), ConstantValues.downloadDir);
            updateFile = new File(updateDir + "/"
                    + getResources().getString(R.string.app_name) + ".apk");
        }
        //获取通知栏
        updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        updateIntent = new Intent(this, MainActivity.class);
        // Until the download completes, tapping the notification opens MainActivity.
        updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        // Tag "test" with id 0 is reused by every later post, so each one replaces this
        // notification.
        updateNotificationManager.notify("test", 0, builder.setContentIntent(updatePendingIntent)
                .setContentText("0%")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setTicker("开始下载")
                .build());
        /**
         * 在子线程中下载
         */
        UpdateRunnable ur = new UpdateRunnable();
        // The network download runs off the main thread; returning super's result keeps Service's
        // default restart mode.
        new Thread(ur).start();
        return super.onStartCommand(intent, flags, startId);
    }

    class UpdateRunnable implements Runnable {
        /**
         * The Message is taken from updateHandler when the runnable is built, so it is delivered
         * to that handler.
         */
        Message message = updateHandler.obtainMessage();

        @Override
        public void run() {
            message.what = DOWNLOAD_COMPLETE;
            try {
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }
                // A download that returns 0 bytes sends no message, so neither the final
                // notification nor stopSelf follows.
                if (downloadUpdateFile(url, updateFile) > 0) {
                    updateHandler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception, whether from creating the directory or file or from the network,
                // is reported as DOWNLOAD_FAIL.
                message.what = DOWNLOAD_FAIL;
                updateHandler.sendMessage(message);
            }

        }
    }

    //用Handler让安装包可以按进度动态下载并安装
    private Handler updateHandler = new Handler() {
        // The Handler is built with no Looper argument while the service is constructed, so
        // handleMessage runs on that thread, the main thread.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                //下载完成
                case DOWNLOAD_COMPLETE:

                    // A file Uri paired with the package-archive MIME type lets the system
                    // installer handle the tap.
                    Uri uri = Uri.fromFile(updateFile);
                    //点击安装
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // Replacing updatePendingIntent makes the finished notification open the
                    // installer instead of MainActivity.
                    updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0,
                            installIntent, 0);
                    //下载成功后实现intent跳转
                    updateNotificationManager.notify("test", 0, builder.setContentIntent(updatePendingIntent).setContentText
                            ("下载完成，点击安装").setContentTitle(getResources().getString(R.string.app_name)).setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND).build());

                    stopSelf();
                    break;

                    //下载失败
                case DOWNLOAD_FAIL:
                    //用notify方法让其显示出来,下载失败后点击跳到首页
                    updateNotificationManager.notify("test", 0, builder.setContentIntent(updatePendingIntent).setContentText
                            ("下载失败").setContentTitle(getResources().getString(R.string.app_name)).setSmallIcon(R.mipmap.ic_launcher)
                            .build());
                // DOWNLOAD_FAIL has no break and falls into default, which only breaks.
                default:
                    break;
            }
            // Runs after every message, so the service stops once a result arrives.
            stopSelf();
        }
    };

    /**
     * 下载文件
     *
     * @param urlStr
     * @param file
     * @return
     * @throws Exception
     */
    public long downloadUpdateFile(String urlStr, File file) throws Exception {

        // Counts the bytes written and is returned; the caller treats a value above 0 as success.
        long totalSize = 0;
        //读下的文件总数
        int readSum = 0;
        HttpURLConnection httpConn = null;
        //用来存储数据
        InputStream is = null;
        //用以持久化数据读取
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlStr);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("User-Agent", "PacificHttpClient");
            if (readSum > 0) {
                httpConn.setRequestProperty("RANGE", "bytes=" + readSum + "-");
            }
            httpConn.setConnectTimeout(10000);
            httpConn.setReadTimeout(20000);
            int updateTotalSize = httpConn.getContentLength();
            // Only a 404 becomes an explicit exception; for other error statuses, getInputStream
            // itself throws an IOException.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }
            is = httpConn.getInputStream();
            // Passing false overwrites an earlier file instead of appending to it.
            fos = new FileOutputStream(file, false);
            byte[] buffer = new byte[4096];
            int readsize = 0;
            //读取到的数据存在readsize中
            //在此处写进度显示，每增加10%更新一次
            int notifiedPercent=0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                // This is the current percent minus 10. With a 1000-byte total, totalSize reaching
                // 100 notifies because notifiedPercent is 0 (it becomes 10). At 250, 15 > 10
                // notifies (20); at 400, 30 > 20 notifies (30).
                int percentLessStep = (int) (totalSize * 100 / updateTotalSize)-10;
                    if(percentLessStep>notifiedPercent||notifiedPercent==0)

                    {
                        notifiedPercent=notifiedPercent+10;

                        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
                                R.mipmap.ic_launcher);
                        // Reposts under the same tag and id, replacing the progress notification
                        // with the current percent.
                        updateNotificationManager.notify("test", 0, builder.setContentIntent(updatePendingIntent).setContentText((int) (totalSize * 100 / updateTotalSize) + "%").setContentTitle(getResources().getString(R.string.app_name)).setSmallIcon(R.mipmap.ic_launcher)
                                .setAutoCancel(true).setTicker("开始下载").build
                                        ());


                }
            }
        } finally {
            // The connection and both streams are released in finally, whether the copy finishes
            // or throws.
            if (httpConn != null) {
                httpConn.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return totalSize;
    }
}
