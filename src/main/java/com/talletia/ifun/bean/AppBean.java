package com.talletia.ifun.bean;

/**
 * A third-party app the phone can open on a cast device: from the downloaded app list (icon by
 * URL) or from the built-in resources (icon by resource id).
 */
public class AppBean {
    public String name;
    public String packageUrl;
    public String iconUrl;
    public String storeUrl;
    public int iconRes;

    public AppBean() {
    }

    public AppBean(String name, String packageUrl, int iconRes, String storeUrl) {
        this.name = name;
        this.packageUrl = packageUrl;
        this.iconRes = iconRes;
        this.storeUrl = storeUrl;
    }

    public String getName() {
        return name;
    }

    /** The app's package name. */
    public String getPackageUrl() {
        return packageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIconRes() {
        return iconRes;
    }

    /** Where the app can be downloaded. */
    public String getStoreUrl() {
        return storeUrl;
    }
}
