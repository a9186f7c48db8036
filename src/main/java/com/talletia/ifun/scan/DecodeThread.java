/*
 * A looper thread for decoding. getHandler blocks until run has built the handler. Each
 * R.id.decode message carries a frame as a byte array with its width and height in arg1 and arg2.
 * The frame is cropped through the activity's camera manager, decoded with the hints set up in the
 * constructor, and the outcome is sent to the activity's handler. The reader's state is reset
 * after every frame, and R.id.quit stops the looper so run returns.
 */
package com.talletia.ifun.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.talletia.ifun.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The decoding thread: decodes the preview frames sent to its handler (R.id.decode) and answers
 * the activity's handler with decode_succeeded or decode_failed; R.id.quit ends it.
 */
final class DecodeThread extends Thread {
    private final CaptureActivity activity;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Opened once run has created the handler, so getHandler never returns the field before it is
     * set.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet,
                 ResultPointCallback resultPointCallback) {
        this.activity = activity;
        // With no formats given, or an empty collection, only QR codes are searched for.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Passes the callback to the reader, so points found mid-decode reach it on this thread.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    Handler getHandler() {
        try {
            // Blocks until run has started; if start() was never called this waits forever. If the
            // wait is interrupted, the handler may still be null.
            handlerReady.await();
        } catch (InterruptedException e) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        // Must come before the Handler is built, so the handler binds to this thread's looper, not
        // to the caller's.
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    // arg1 and arg2 carry the frame's width and height, matching decode's
                    // parameters.
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.quit) {
                    // Quitting the looper lets Looper.loop() return, which ends run and the
                    // thread.
                    Looper.myLooper().quit();
                }
            }
        };
        handlerReady.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = activity.getCameraManager().buildLuminanceSource(data, width, height);
        // With a null source the frame is not decoded and counts as a failure.
        if (source != null) {
            try {
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // not found in this frame
            } finally {
                // Runs whether or not a code was found, so no state from this frame carries into
                // the next.
                reader.reset();
            }
        }
        Handler resultHandler = activity.getHandler();
        // With no activity handler, the outcome of this frame is dropped.
        if (resultHandler != null) {
            if (rawResult != null) {
                Message.obtain(resultHandler, R.id.decode_succeeded, rawResult).sendToTarget();
            } else {
                Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
