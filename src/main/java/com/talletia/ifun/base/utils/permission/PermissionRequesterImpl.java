/*
 * Requests Android runtime permissions on behalf of an Activity or support Fragment.
 * requestPermissions drops the permissions already granted and asks the system for the rest under
 * a fresh request code. It keeps the callback in a SparseArray keyed by that code. The host must
 * pass its onRequestPermissionsResult to this object, which removes the matching callback and
 * reports granted and denied lists. Every denial is also reported through CrashUtils.
 */
package com.talletia.ifun.base.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.talletia.ifun.base.utils.CrashUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求权限的实现类
 */
public class PermissionRequesterImpl implements PermissionRequester {

    /**
     * requestCode是递增的int类型
     */
    private int requestCode = 10000;

    private Context context;
    private Activity activity;
    private Fragment fragment;

    /**
     * Pre-increment, so the first code is 10001. Codes are counted per instance.
     */
    private int nextRequestCode() {
        return ++requestCode;
    }

    /**
     * Created on first use. Entries are removed when taken, so a callback fires at most once per
     * request code.
     */
    private SparseArray<Callback> pendingCallbacks;

    public PermissionRequesterImpl(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    public PermissionRequesterImpl(Fragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getContext();
    }

    @Override
    public boolean hasPermission(String permission) {
        //如果permission为null，返回true。
        return permission == null ||
                //ContextCompat每个版本使用相对应的API方法
                ContextCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED;
    }


    //只请求尚未授予的权限
    @Override
    public void requestPermissions(Callback callback, String... permissions) {
        //如果传入的参数为空，默认权限为成功即可。
        if (permissions == null || permissions.length == 0) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        List<String> deniedPermissionList = null;
        //逐个检查权限，未授予的加入列表
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                if (deniedPermissionList == null) {
                    deniedPermissionList = new ArrayList<>();
                }
                deniedPermissionList.add(permission);
            }
        }
        //如果权限列表为空，回调成功
        if (deniedPermissionList == null) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        //requestCode递增
        int localRequestCode = nextRequestCode();
        //如果activity不为空，即使使用activity执行请求权限；如果fragment不为空，使用Fragment执行请求权限操作
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, toArray(deniedPermissionList), localRequestCode);
            // A null callback is stored as well. takePendingCallback then returns null, and the
            // result is ignored.
            storePendingCallback(callback, localRequestCode);
        } else if (fragment != null) {
            fragment.requestPermissions(toArray(deniedPermissionList), localRequestCode);
            storePendingCallback(callback, localRequestCode);
        } else if (callback != null) {
            //回调执行拒绝操作
            String[] deniedPermissions = toArray(deniedPermissionList);
            callback.onDenied(null, deniedPermissions);
            CrashUtils.reportError("permission is denied,permission:" + joinPermissions(deniedPermissions));


        }
    }

    /**
     * Each entry is followed by a comma: ["A", "B"] gives "A,B,". A null array gives an empty
     * builder.
     */
    private String joinPermissions(String[] permissions) {
        StringBuilder permission = new StringBuilder();
        if (permissions != null) {
            for (String string : permissions) {
                permission.append(string).append(",");
            }
        }
        return permission.toString();
    }


    //权限请求发出后，根据结果回调onGranted()或onDenied()
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Unknown codes, and codes already handled, find no callback, so the result is dropped.
        Callback callback = takePendingCallback(requestCode);
        if (callback == null) {
            //没有对应此requestCode的回调
            return;
        }


        List<String> grantedPermissionList = null;
        List<String> deniedPermissionList = null;
        //获取permissions的权限个数length
        int lengthRequest = permissions.length;
        int lengthResult = grantResults.length;
        //按位置把每个权限分到已授予或被拒绝的列表
        for (int i = 0; i < lengthRequest; i++) {
            String permission = permissions[i];
            // Permissions past the end of grantResults count as denied.
            //grantResults储存每个对应的权限结果
            //如果返回“0”代表成功返回。
            if (i < lengthResult && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (grantedPermissionList == null) {
                    grantedPermissionList = new ArrayList<>();
                }
                grantedPermissionList.add(permission);
            } else {
                if (deniedPermissionList == null) {
                    deniedPermissionList = new ArrayList<>();
                }
                deniedPermissionList.add(permission);
            }
        }
        // An interrupted request returns empty arrays; nothing was granted.
        if (deniedPermissionList == null && (lengthRequest == 0 || lengthResult == 0)) {
            deniedPermissionList = new ArrayList<>();
        }
        //如果返回的错误列表集合为null。回调成功的方法
        if (deniedPermissionList == null) {
            //全部授权
            callback.onGranted();
        } else {
            //回调失败的方法
            String[] deniedPermissions = toArray(deniedPermissionList);
            // The granted array is null when nothing was granted. The denied array is non-null
            // here, but it is empty after an interrupted request.
            callback.onDenied(toArray(grantedPermissionList), deniedPermissions);
            CrashUtils.reportError("permission is denied,permission:" + joinPermissions(deniedPermissions));

        }
    }

    private String[] toArray(List<String> list) {
        if (list == null) {
            return null;
        }
        String[] array = new String[list.size()];
        for (int i = 0, size = array.length; i < size; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private void storePendingCallback(Callback callback, int requestCode) {
        if (pendingCallbacks == null) {
            pendingCallbacks = new SparseArray<>();
        }
        pendingCallbacks.put(requestCode, callback);
    }

    private Callback takePendingCallback(int requestCode) {
        if (pendingCallbacks == null) {
            return null;
        }
        // SparseArray.get returns null for an absent key, and remove on that key does nothing.
        Callback callback = pendingCallbacks.get(requestCode);
        pendingCallbacks.remove(requestCode);
        return callback;
    }
}
