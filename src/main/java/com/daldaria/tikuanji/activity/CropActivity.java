package com.daldaria.tikuanji.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.daldaria.tikuanji.BaseActivity;
import com.daldaria.tikuanji.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picture given as the intent data and, on "裁剪", crops its central square into a file
 * in the cache dir. The file:// Uri of that file is returned as the result data with result code
 * RESULT_CROP.
 */
public class CropActivity extends BaseActivity implements View.OnClickListener {

    /** Result code PersonalInfoActivity waits for. */
    public static final int RESULT_CROP = 8888;
    /** Longest side of the decoded picture, and of the cropped square. */
    private static final int MAX_SIZE = 1024;
    private static final int OUT_SIZE = 400;

    private ImageView image;
    private Button crop;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop);
        image = (ImageView) findViewById(R.id.crop_image);
        crop = (Button) findViewById(R.id.crop_btn);
        crop.setOnClickListener(this);

        bitmap = decode(getIntent().getData());
        if (bitmap == null) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        image.setImageBitmap(bitmap);
    }

    /** Decodes the picture, sampled down so that its longest side is about MAX_SIZE. */
    private Bitmap decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIZE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return b;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crop_btn) {
            cropAndReturn();
        }
    }

    private void cropAndReturn() {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
        if (size > OUT_SIZE) {
            square = Bitmap.createScaledBitmap(square, OUT_SIZE, OUT_SIZE, true);
        }
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent data = new Intent();
        data.setData(Uri.fromFile(file));
        // The result stays inside this package, so the file:// Uri is not treated as exposed.
        data.setPackage(getPackageName());
        setResult(RESULT_CROP, data);
        finish();
    }
}
