package com.talletia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.ifun.application.App;

import java.lang.ref.SoftReference;

/**
 * 加载音频封面
 *
 */
public class AudioCoverLoader extends PlaceholderThumbLoader {
	@Override
	public Bitmap extractFrame(MediaMetadataRetriever retriever) {
		return decodeCover(retriever.getEmbeddedPicture());
	}

	@Override
	public void showPlaceholder(ImageView image) {
		image.setImageDrawable(App.getApplication().getResources()
			.getDrawable(R.drawable.img_def_loading_music_short));
	}

	@Override
	public String getScheme() {
		return "dptt_audio://";
	}

	/**
	 * 解码音频封面
	 * Decodes cover works in byte array
	 *
	 * @param bytes 封面二进制数据
	 * @return Bitmap
	 */
	public static Bitmap decodeCover(byte[] bytes) {
		if (bytes == null) {
			return null;
		} else {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateInSampleSize(options, 200, 200);
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
			return bitmapRef.get();
		}
	}

	/**
	 * Computes the sample size based on the size of the bitmap.
	 * 计算出图片的最佳缩放比例
	 *
	 * @param options   图片参数
	 * @param reqWidth  设定的宽度
	 * @param reqHeight 设定的高度
	 * @return 缩放值
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
	                                        int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
				&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}

			long totalPixels = height * (width / inSampleSize) / inSampleSize;

			// Anything more than 2x the requested pixels we'll sample down further
			final long totalReqPixelsCap = reqWidth * reqHeight * 2;

			while (totalPixels > totalReqPixelsCap) {
				totalPixels /= 2L;
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
