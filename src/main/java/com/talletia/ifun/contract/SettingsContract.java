/*
 * Defines a settings presenter that loads and saves settings. Its view receives each loaded value
 * (volume, name, title, enabled, auto-play, notify, vibrate, visible) through its own show method,
 * plus loading, progress and unbound-phone states.
 */
package com.talletia.ifun.contract;

import com.talletia.ifun.base.mvp.BaseContract;

public interface SettingsContract {

    interface Presenter {
        void loadSettings();

        void saveSettings();
    }

    interface View2 extends BaseContract.View2 {

        void showVolume(int volumeLevel);

        void showName(String deviceName);

        void showEnabled(boolean enabled);

        void showLoading2();

        void showAutoPlay(boolean autoPlay);

        void showTitle(String deviceTitle);

        void showNotify(boolean notify);

        void showVibrate(boolean vibrate);

        void showVisible(boolean visible);

        void showPhoneUnbound();

        void showProgress(boolean show);
    }
}
