/*
 * Provides small view helpers. One switches a button between two text, colour and background
 * states, and others load avatars through ImageLoader2 with a placeholder chosen by gender. Others
 * render views into RGB_565 bitmaps, optionally stacking a view above an image. Each helper
 * ignores a null view argument instead of throwing.
 */
package com.talletia.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.imagepicker.ImageLoader2;

public class ViewUtil {

	public static void updateFocusButton(TextView btn, boolean focused) {
		if (btn != null) {
			if (focused) {
				btn.setBackgroundResource(R.drawable.unfocus_person_selector);
				btn.setText(R.string.already_focused);
				btn.setTextColor(btn.getResources().getColor(R.color._999999));
			} else {
				btn.setBackgroundResource(R.drawable.focus_person_selector);
				btn.setText(R.string.add_focus);
				btn.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * 按性别加载头像(使用对应的默认图)
	 * 
	 * @param gender
	 * @param imageView
	 * @param avatarUrl
	 */
	public static void loadAvatar(String gender, ImageView imageView, String avatarUrl) {
		if (imageView != null) {
			if (TextUtils.isEmpty(gender)) {
				ImageLoader2.loadThumbnail(imageView, avatarUrl, R.drawable.img_head_default);
			} else {
				// Only a gender that normalises to the female value gets the girl placeholder. Any
				// other non-empty value gets the boy placeholder.
				if (StringUtils.normalizeGender(gender).equals("女")) {
					ImageLoader2.loadThumbnail(imageView, avatarUrl, R.drawable.img_head_girl);
				} else {
					ImageLoader2.loadThumbnail(imageView, avatarUrl, R.drawable.img_head_boy);
				}
			}
		}
	}

	public static void loadDefaultAvatar(ImageView imageView, String avatarUrl) {
		if (imageView != null) {
			ImageLoader2.loadThumbnail(imageView, avatarUrl, R.drawable.img_head_default);
		}
	}

	public static Bitmap captureView(View view) {
		Bitmap captureBitmap = null;
		if (view != null) {
			try {
				// If the view has not been laid out, its width or height is zero, so createBitmap
				// throws and null is returned.
				captureBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Config.RGB_565);
				Canvas canvas = new Canvas(captureBitmap);
				view.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return captureBitmap;
	}

	/* 将图片和View合并 */
	public static Bitmap mergeBitmapWithView(Bitmap iconBitmap, View view) {
		Bitmap mergeBitmap = null;

		if (view == null && iconBitmap == null) {
			return null;
		} else if (view == null && iconBitmap != null) {
			return iconBitmap;
		}

		if (iconBitmap == null) {
			return captureView(view);
		}

		/* 获取两个位图的宽和高 */
		int iconWidth = iconBitmap.getWidth();
		int iconHeight = iconBitmap.getHeight();
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		int width = Math.max(iconWidth, viewWidth);

		/* 创建能容纳两者的位图, View在上, 图片在下 */
		try {
			// The view is drawn at the origin and the image below it from y = viewHeight, over a
			// white fill. A 300x100 view with a 200x400 image gives a 300x500 bitmap.
			mergeBitmap = Bitmap.createBitmap(width, viewHeight + iconHeight, Config.RGB_565);
			Canvas cv = new Canvas(mergeBitmap);
			cv.drawRGB(0xFF, 0xFF, 0xFF);
			view.draw(cv);// 将在Window中的View控件画到Canvas中，生成bitmap
			cv.drawBitmap(iconBitmap, 0, viewHeight, new Paint());

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The icon is recycled whenever a merge was attempted, even a failed one, so callers
			// must not use it afterwards. The early returns leave it intact.
			if (iconBitmap.isRecycled() == false) {
				iconBitmap.recycle();
			}
		}

		return mergeBitmap;
	}
}
