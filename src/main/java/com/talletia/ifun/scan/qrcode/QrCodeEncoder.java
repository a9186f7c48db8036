/*
 * Renders text as a QR code bitmap: ZXing produces a bit matrix of the requested size, which is
 * copied pixel by pixel into an ARGB bitmap, black for set modules and white elsewhere.
 */
package com.talletia.ifun.scan.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a square QR code of the given text, size pixels wide.
 */
public class QrCodeEncoder {
    private final String content;
    private final int size;

    public QrCodeEncoder(Context context, String content, int size) {
        this.content = content;
        this.size = size;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        // Null or empty text yields no bitmap rather than an encoder error.
        if (content == null || content.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A one-module quiet zone keeps the code tight inside the requested square.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        // The matrix size is read back instead of reusing size, since the writer can return a
        // larger matrix when the code needs more modules than size allows.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are row-major: in a 300-wide matrix, module (10, 2) lands at index 610.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
