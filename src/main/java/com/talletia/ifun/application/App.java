/*
 * Runs once per process before any screen. It stores itself as the static instance returned by all
 * four getters and caches the app's PackageInfo. It then starts activity tracking, the image
 * loader, the IM core and push registration, in that order. The getters return null until onCreate
 * has run.
 */
package com.talletia.ifun.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.util.push.PushServiceProxy;

/**
 * The application: holds the process-wide instance and sets up what the screens expect ready.
 */
public class App extends Application {
    private static App instance;
    public static PackageInfo appInfo;

    public static App getApplication() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: PreferenceStore and the data sources read it in their constructors.
        instance = this;
        // When the package cannot be found, an empty PackageInfo is kept, so readers of appInfo
        // see a null versionName and a versionCode of 0 instead of a null object.
        try {
            appInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = new PackageInfo();
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        ImCoreHolder.init();
        PushServiceProxy.getInstance().init(this);
        PushServiceProxy.getInstance().register(null);
    }
}
