/*
 * Adds gesture- and timer-driven playback controls on top of the danmaku overlay activity.
 * Position, duration and seeking are left to subclasses through abstract methods. A
 * GestureDetector turns vertical swipes on the right third of the screen into volume changes,
 * vertical swipes on the left third into brightness changes, and horizontal swipes into one-second
 * seeks; each shows the shared control bar with an icon and a readout. A one-second delay check
 * and a 300 ms speed refresh post messages to one handler: the first toggles the stall indicator
 * and drives the lock view's auto show and hide, the second updates the download speed text. A
 * separate position task runs on its own Timer, and onDestroy stops all three.
 */
package com.talletia.ifun.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldevia.pocketbox.upnp.PlayerPositonTimerTask;
import com.beldevia.pocketbox.util.AbstractTimer;
import com.beldevia.pocketbox.util.CheckDelayTimer;
import com.beldevia.pocketbox.util.CommonUtil;
import com.beldevia.pocketbox.util.SingleSecondTimer;
import com.talletia.ifun.R;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.base.utils.Logger2;

import java.util.Timer;

import org.jupnp.model.ModelUtil;

public abstract class BaseDLNAPlayActivity extends BaseDanmuActivity {
    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    private int maxVolume;
    private Timer positionTimer;
    private PlayerPositonTimerTask positionTask;
    private CheckDelayTimer delayTimer;
    /**
     * Declared as the abstract timer type but created as a SingleSecondTimer in startSpeedTimer.
     */
    private AbstractTimer speedTimer;
    /**
     * Both fields start at -1 to mean "no swipe in progress". The first adjustment of a swipe
     * captures the current level, and ACTION_UP resets the value, so each swipe is measured from
     * the level it started at.
     */
    private int startVolume = -1;
    private float startBrightness = -1f;

    /**
     * Minimum distance in pixels between the gesture's down point and the current point before a
     * swipe has any effect.
     */
    private static final float SWIPE_THRESHOLD = 100;
    private static final int MSG_UPDATE_SPEED = 17;
    private static final int MSG_CHECK_DELAY = 18;

    protected LinearLayout controlBar;
    protected TextView iconView, infoText;
    protected TextView speedText;
    protected RelativeLayout speedLayout;
    protected TextView lockView;

    /**
     * Advanced once per delay-check tick by updateControlVisibility.
     */
    private int idleCounter = 0;
    private int hideCounter = 0;
    private int visibleCounter = 0;

    /**
     * Bound to the looper of the thread that constructs the activity, so timer ticks are handled
     * there and can update views.
     */
    private Handler timerHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_CHECK_DELAY:
                    checkDelay();
                    updateControlVisibility();
                    break;
                case MSG_UPDATE_SPEED:
                    updateSpeed();
                    break;
            }
        }

        ;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(this, new GestureHandler());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Read once. adjustVolume scales swipe fractions by this value and computes its
            // percentage readout from it.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector handles are consumed. For any other event, an up action ends the
        // swipe: the captured start levels are cleared and the control bar is hidden.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    startVolume = -1;
                    startBrightness = -1f;
                    if (controlBar != null) {
                        controlBar.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only the sign of percent matters. Each call moves exactly 1000 ms forward or back, clamped
     * to 0 and the duration, and onScroll calls this on every move past the threshold. Example: at
     * 5000 of 60000 ms, a backward call seeks to 4000 and shows 00:00:04/00:01:00.
     */
    private void seekBy(float percent) {
        if (controlBar != null) {
            controlBar.setVisibility(View.VISIBLE);
            try {
                int curPos = getCurrentPosition();
                int totalLen = getDuration();
                int newPos = 0;
                if (percent >= 0) {
                    iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.fast_forward));
                    newPos = curPos + 1000;
                    if (newPos > totalLen) {
                        newPos = totalLen;
                    }
                } else {
                    iconView.setBackgroundDrawable(getResources().getDrawable(R.drawable.fast_backward));
                    newPos = curPos - 1000;
                    if (newPos < 0) {
                        newPos = 0;
                    }
                }
                seekTo(newPos);
                String time = ModelUtil.toTimeString(newPos / 1000);
                String length = ModelUtil.toTimeString(totalLen / 1000);
                infoText.setText(time + "/" + length);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public abstract void seekTo(int newpos);

    private void adjustVolume(float percent) {
        if (controlBar != null) {
            // On the first move of a swipe, the current volume becomes the base and the bar is
            // shown with the volume icon.
            if (startVolume == -1) {
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (startVolume < 0) {
                    startVolume = 0;
                }
                iconView.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.set_volume));
                controlBar.setVisibility(View.VISIBLE);
            }
            // turn to fit precision
            int change = (int) (maxVolume * percent);
            // The change is measured from the level at swipe start, not from the previous step, so
            // the total swipe distance sets the volume. Example: maxVolume 15, base 5 and an
            // upward fraction of 0.4 give a change of 6 and a volume of 11, shown as %73.
            int newVolume = startVolume + change;
            if (newVolume > maxVolume) {
                newVolume = maxVolume;
            } else if (newVolume < 0) {
                newVolume = 0;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
            int volumePercent = newVolume * 100 / maxVolume;
            infoText.setText("%" + volumePercent);
        }
    }

    private void adjustBrightness(float deltaBrightness) {
        if (controlBar != null) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lpa = window.getAttributes();
                // A negative startBrightness means no swipe is in progress. The window's own
                // screenBrightness is negative when it follows the system setting, so such a value
                // is clamped to 0 before it is used as the base.
                if (startBrightness < 0) {
                    startBrightness = lpa.screenBrightness;
                    if (startBrightness <= 0.00f) {
                        startBrightness = 0.0f;
                    }
                    if (startBrightness < 0.01f) {
                        startBrightness = 0.0f;
                    }
                    iconView.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.set_brightness));
                    controlBar.setVisibility(View.VISIBLE);
                }
                // The result is clamped to 1.0 at the top and snapped to 0 below 0.01. Example: a
                // base of 0.5 with an upward fraction of 0.3 gives 0.8, shown as %80.
                lpa.screenBrightness = startBrightness + deltaBrightness;
                if (lpa.screenBrightness > 1.0f) {
                    lpa.screenBrightness = 1.0f;
                } else if (lpa.screenBrightness < 0.01f) {
                    lpa.screenBrightness = 0.0f;
                }

                window.setAttributes(lpa);
                infoText.setText("%" + (int) (lpa.screenBrightness * 100));
            }
        }
    }

    public abstract int getCurrentPosition();

    /**
     * Does nothing while a timer already exists. The task runs every 1000 ms with no initial
     * delay, and obj is passed straight to it.
     */
    protected void startPositionTimer(Object obj) {
        if (positionTimer == null) {
            positionTimer = new Timer();
            positionTask = new PlayerPositonTimerTask(obj);
            positionTimer.schedule(positionTask, 0, 1000);
        }
    }

    protected void stopPositionTimer() {
        // Keyed on the task, and both references are cleared together, so a later start creates a
        // fresh timer.
        if (positionTask != null) {
            positionTask.cancel();
            positionTimer.cancel();
            positionTimer.purge();
            positionTask = null;
            positionTimer = null;
        }
    }

    protected void startDelayTimer() {
        // The null guard means a second start call leaves one timer running. stopDelayTimer clears
        // the field so the timer can be started again.
        if (delayTimer == null) {
            delayTimer = new CheckDelayTimer();
            delayTimer.setHandler(timerHandler, MSG_CHECK_DELAY);
            delayTimer.setTimeInterval(1000);
            delayTimer.startTimer();
        }
    }

    protected void stopDelayTimer() {
        if (delayTimer != null) {
            delayTimer.stopTimer();
            delayTimer = null;
        }
    }

    protected void startSpeedTimer() {
        if (speedTimer == null) {
            speedTimer = new SingleSecondTimer();
            speedTimer.setHandler(timerHandler, MSG_UPDATE_SPEED);
            // Fires every 300 ms, but updateSpeed writes text only while the speed layout is
            // visible.
            speedTimer.setTimeInterval(300);
            speedTimer.startTimer();
        }
    }

    protected void stopSpeedTimer() {
        if (speedTimer != null) {
            speedTimer.stopTimer();
            speedTimer = null;
        }
    }

    public void updateSpeed() {
        if (speedLayout != null && speedLayout.getVisibility() == View.VISIBLE) {
            // The system download speed is truncated to whole KB and followed by the localized
            // per-second unit.
            String downloadSpeedStr = (int) CommonUtil.getSysNetworkDownloadSpeed() + "KB/" + getResources().getString(R.string.second);
            speedText.setText(downloadSpeedStr);
        }
    }

    /**
     * If the subclass calls fail, the position stays 0 and the duration becomes 0 before the delay
     * test. The current position is stored after each check, so the next tick compares against it.
     */
    private void checkDelay() {
        int curPos = 0;
        int duration;
        try {
            curPos = getCurrentPosition();
            duration = getDuration();
        } catch (Exception e) {
            Logger2.debug("player", "check delay error");
            e.printStackTrace();
            duration = 0;
        }
        if (delayTimer != null) {
            if (delayTimer.isDelay(curPos, duration)) {
                if (speedLayout != null) {
                    speedLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (speedLayout != null) {
                    speedLayout.setVisibility(View.GONE);
                }
            }
            delayTimer.setPos(curPos);
        }
    }

    /**
     * While the lock view is hidden, idleCounter counts consecutive ticks with the speed layout
     * showing and resets when the layout hides. The lock view appears once the counter passes 100,
     * which is about 101 seconds at the one-second delay tick. Once the lock view is visible,
     * visibleCounter hides it again after 100 ticks.
     */
    public void updateControlVisibility() {
        if (lockView != null) {
            if (lockView.getVisibility() == View.GONE) {
                if (speedLayout.getVisibility() == View.VISIBLE) {
                    idleCounter++;
                } else {
                    if (idleCounter > 100) {
                        hideCounter++;
                    }
                    idleCounter = 0;
                }
                if (hideCounter == 50 || idleCounter > 100) {
                    lockView.setVisibility(View.VISIBLE);
                    hideCounter = 0;
                    idleCounter = 0;
                }
            } else {
                visibleCounter++;
                if (visibleCounter >= 100) {
                    visibleCounter = 0;
                    lockView.setVisibility(View.GONE);
                }
            }
        }
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            // Deltas are measured from the gesture's down point, not the last move, and are
            // positive when the finger moves left or up.
            float oldX = e1.getX();
            float oldY = e1.getY();
            float newX = e2.getX();
            float newY = e2.getY();
            float deltaX = oldX - newX;
            float deltaY = oldY - newY;

            int width = CommonUtils.getScreenWidth(BaseDLNAPlayActivity.this);
            int height = CommonUtils.getScreenHeight(BaseDLNAPlayActivity.this);

            // A vertical swipe that starts in the right third sets volume, and one in the left
            // third sets brightness, as a fraction of screen height. In the middle third, or when
            // vertical travel is short, horizontal travel past the threshold seeks forward for a
            // rightward swipe and backward for a leftward one.
            if (oldX > (width * 2.0) / 3.0
                    && Math.abs(oldY - newY) > SWIPE_THRESHOLD) {
                adjustVolume(deltaY / height);
                return true;
            } else if (oldX < width / 3.0
                    && Math.abs(oldY - newY) > SWIPE_THRESHOLD) {
                adjustBrightness(deltaY / height);
                return true;
            }
            if (deltaX > SWIPE_THRESHOLD) {
                seekBy(-deltaX / width);
            } else if (deltaX < -SWIPE_THRESHOLD) {
                seekBy(-deltaX / width);
            }

            // Seek gestures fall through to the default, which returns false, so onTouchEvent
            // still reaches its up handling.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public abstract int getDuration();

    @Override
    protected void onDestroy() {
        // The timers are stopped and queued messages dropped, so pending ticks are not processed
        // after destruction.
        super.onDestroy();
        stopPositionTimer();
        stopDelayTimer();
        stopSpeedTimer();
        timerHandler.removeCallbacksAndMessages(null);
    }
}
