/*
 * Shows a popup 400 pixels high with three choices: take a photo, pick one from the gallery, or
 * cancel. Any choice closes the popup and hides PersonalInfoActivity's static bg view. The two
 * photo choices then start an activity for result on the host activity, tagged TAKE_PHOTO or
 * SELECT_PHOTO, so the host's onActivityResult must handle those codes.
 */
package com.daldaria.tikuanji.popupWindow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daldaria.tikuanji.R;
import com.daldaria.tikuanji.activity.PersonalInfoActivity;
import com.daldaria.tikuanji.utils.ConstantValues;

import java.io.File;
import java.io.IOException;

/** 修改头像点击弹出框 */
public class AvatarPopupWindow extends PopupWindow implements OnClickListener {

	/** 拍照的标识 */
	public static final int TAKE_PHOTO = 1;

	/** 裁剪图片的标识 */
	public static final int CROP_PHOTO = 2;

	/** 选取相册中的图片 */
	public static final int SELECT_PHOTO = 3;

	// 用于Java代码导入xml文件描述某个view视图
	private LayoutInflater inflater;

	private View avatar_pop_view;

	// 消息视图中的子控件
	private TextView from_camera;
	private TextView from_pictures;
	private Button cancle;

	private Activity activity;

	public AvatarPopupWindow(Activity activity) {
		this.activity = activity;

		/**
		 * 初始化布局
		 */
		inflater = LayoutInflater.from(activity);
		avatar_pop_view = inflater.inflate(R.layout.pop_avatar_xml, null, false);

		// 设置显示的view
		this.setContentView(avatar_pop_view);

		// 设置PopupWindow的宽度
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置PopupWindow的高度
		this.setHeight(400);

		// 初始化控件
		from_camera = (TextView) avatar_pop_view.findViewById(R.id.from_camera);
		from_pictures = (TextView) avatar_pop_view.findViewById(R.id.from_pictures);
		cancle = (Button) avatar_pop_view.findViewById(R.id.cancel_pop);

		from_camera.setOnClickListener(this);
		from_pictures.setOnClickListener(this);
		cancle.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// Dismisses before the switch, so the later dismiss in cancel_pop finds the window already
		// closed and does nothing.
		if (isShowing()) {
			dismiss();
			if (PersonalInfoActivity.bg!=null) {
				PersonalInfoActivity.bg.setVisibility(View.GONE);
			}
		}

		switch (v.getId()) {
		// 拍照的标识
		case R.id.from_camera:

			// The camera writes its picture to ConstantValues.DIC plus img_head.jpg. The folder is
			// created if missing, and any old file is removed and recreated empty first, so a
			// capture that fails leaves an empty file rather than the previous photo.
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File dir = new File(ConstantValues.DIC);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// DIC must end with a path separator, because the file name is appended directly to
			// it.
			File headFile = new File(ConstantValues.DIC + "img_head.jpg");
			if (headFile.exists()) {
				headFile.delete();
			}
			try {
				headFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Uri uri = Uri.fromFile(headFile);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			activity.startActivityForResult(camera, AvatarPopupWindow.TAKE_PHOTO);
			break;
		// 从本地相册中选择
		case R.id.from_pictures:

			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, AvatarPopupWindow.SELECT_PHOTO);
			break;
		case R.id.cancel_pop:
			if (isShowing()) {
				dismiss();
			}
			break;
		}

	}

}
