/*
 * Contract for decoding rectangles of an image at a sample size. init prepares the decoder from a
 * Uri and returns a Point, isReady reports whether it can decode, and recycle releases it.
 */
package com.talletia.ifun.view.subscaleview.decoder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;

public interface RegionDecoder {

  Point init(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;

  Bitmap decodeRegion(Rect sRect, int sampleSize);

  boolean isReady();

  void recycle();
}
