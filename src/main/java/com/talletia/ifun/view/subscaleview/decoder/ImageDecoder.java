/*
 * Contract for decoding a whole image, identified by a Uri, into a Bitmap with the help of a
 * Context.
 */
package com.talletia.ifun.view.subscaleview.decoder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

public interface ImageDecoder {

  Bitmap decode(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;
}
