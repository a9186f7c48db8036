/*
 * Sets up a tone generator lazily and plays a short beep on demand; close frees it, and a later
 * prepare can build it again.
 */
package com.talletia.ifun.scan;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Beeps when a code is read. */
final class BeepManager {
    private ToneGenerator tone;

    BeepManager(Activity activity) {
        // Sends the volume keys to the music stream, the same stream the beep plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    synchronized void prepare() {
        if (tone == null) {
            try {
                // Half of the maximum volume. If the generator cannot be created, tone stays null
                // and playBeep stays silent.
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
            } catch (RuntimeException e) {
                tone = null;
            }
        }
    }

    synchronized void playBeep() {
        if (tone != null) {
            // A 150 ms beep. It does nothing until prepare has succeeded.
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }

    synchronized void close() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
