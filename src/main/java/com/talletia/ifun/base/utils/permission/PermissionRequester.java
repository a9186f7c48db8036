/*
 * Contract for checking runtime permissions and requesting the missing ones. Results arrive later
 * through Callback, once the host forwards onRequestPermissionsResult.
 */
package com.talletia.ifun.base.utils.permission;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 权限请求
 */

public interface PermissionRequester {

    void requestPermissions(Callback callback, String... permissions);

    boolean hasPermission(String permission);

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    public interface Callback {
        void onGranted();

        void onDenied(@Nullable String[] grantedPermissions, @Nullable String[] deniedPermissions);
    }
}
