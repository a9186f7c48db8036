/*
 * Supplies PlaceholderThumbLoader with a video's thumbnail taken at the clip's midpoint, a video
 * placeholder drawable, and a scheme string.
 */
package com.talletia.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.ifun.application.App;

/**
 * &#x52a0;&#x8f7d;&#x89c6;&#x9891;&#x7f29;&#x7565;&#x56fe;&#x8fdb;ImageView&#x7684;&#x5de5;&#x5177;&#x7c7b;
 *
 */
public class VideoThumbnailLoader extends PlaceholderThumbLoader {
	@Override
	public Bitmap extractFrame(MediaMetadataRetriever retriever) {
		String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// Duration metadata is in milliseconds; it is converted to microseconds and halved, so
		// 10000 ms gives 5000000 µs, the midpoint.
		long duration = durationStr != null ? Integer.valueOf(durationStr) : 0L;
		// Without a duration, -1 is passed, and getFrameAtTime then returns any frame it considers
		// representative.
		long durationUs = duration != 0 ? duration * 1000L / 2L : -1L;
		return retriever.getFrameAtTime(durationUs);
	}

	@Override
	public void showPlaceholder(ImageView image) {
		image.setImageDrawable(App.getApplication().getResources().getDrawable(R.drawable.img_def_loading_video_short));
	}

	@Override
	public String getScheme() {
		return "dptt_video://";
	}
}
