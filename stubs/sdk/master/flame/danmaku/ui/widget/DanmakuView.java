// Stand-in for DanmakuFlameMaster DanmakuView: a plain view that draws the text of the danmaku
// added to it scrolling right to left, one row each in turn, redrawing while it runs. The text has a dark
// outline, so light text reads over a light page too.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View {
    /** Time one danmaku takes to cross the view. */
    private static final long CROSS_MS = 4000;

    private final List<BaseDanmaku> shown = new ArrayList<>();
    private final List<Integer> rows = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawHandler.Callback callback;
    private volatile boolean prepared;
    private volatile boolean running;
    private long startedAt;
    private long stoppedTime;
    private int nextRow;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing in this stub, unlike DanmakuFlameMaster, which turns its drawing cache on or
     * off; every frame here draws the text straight to the canvas.
     */
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /**
     * The parser's danmaku are fetched and then dropped, and the context is ignored, unlike
     * DanmakuFlameMaster, which shows the parsed danmaku using the context's settings; here only
     * danmaku passed to addDanmaku are ever drawn.
     */
    public void prepare(final BaseDanmakuParser parser, DanmakuContext context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                parser.getDanmakus();
                prepared = true;
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void start() {
        startedAt = SystemClock.uptimeMillis();
        stoppedTime = 0;
        running = true;
        postInvalidate();
    }

    public boolean isPaused() {
        return !running;
    }

    public void resume() {
        if (prepared && !running) {
            startedAt = SystemClock.uptimeMillis() - stoppedTime;
            running = true;
            postInvalidate();
        }
    }

    public void release() {
        running = false;
        prepared = false;
        synchronized (shown) {
            shown.clear();
            rows.clear();
        }
    }

    public long getCurrentTime() {
        return running ? SystemClock.uptimeMillis() - startedAt : stoppedTime;
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        synchronized (shown) {
            shown.add(danmaku);
            rows.add(nextRow++);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = getCurrentTime();
        boolean any;
        synchronized (shown) {
            Iterator<Integer> row = rows.iterator();
            for (Iterator<BaseDanmaku> it = shown.iterator(); it.hasNext(); ) {
                BaseDanmaku d = it.next();
                int r = row.next();
                String text = String.valueOf(d.text);
                paint.setTextSize(d.textSize);
                float width = paint.measureText(text) + 2 * d.padding;
                float x = getWidth() - (getWidth() + width) * (now - d.getTime()) / CROSS_MS;
                if (x + width < 0) {
                    it.remove();
                    row.remove();
                    continue;
                }
                float line = d.textSize + 2 * d.padding;
                int fit = Math.max(1, (int) (getHeight() / line));
                float y = (r % fit) * line + d.padding + d.textSize;
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(2, d.textSize / 8));
                canvas.drawText(text, x + d.padding, y, paint);
                paint.setStrokeWidth(0);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(d.textColor);
                canvas.drawText(text, x + d.padding, y, paint);
                if (d.borderColor != 0) {
                    paint.setColor(d.borderColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(x, y - d.textSize - d.padding, x + width, y + d.padding, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            any = !shown.isEmpty();
        }
        if (running && any) {
            postInvalidateOnAnimation();
        }
    }
}
