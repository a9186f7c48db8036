/*
 * Reports through a callback whether registration succeeded: false for an empty IM number,
 * otherwise the stored registerSuccessFlag preference, which defaults to false. A null callback
 * makes the method do nothing.
 */
package com.talletia.ifun.im;

import android.text.TextUtils;

import com.talletia.util.PreferenceStore;

public class RegisterStateChecker {

  public static void checkRegistered(String iMNumber,
      RegisterCallback callback) {
    if (callback != null) {
      if (TextUtils.isEmpty(iMNumber)) {
        callback.onResult(false);
      } else {
        boolean flag = (Boolean) PreferenceStore.getInstance()
            .getValue("registerSuccessFlag", false);
        if (flag) {
          callback.onResult(true);
        } else {
          callback.onResult(false);
        }
      }
    }
  }

  public interface RegisterCallback {

    public void onResult(boolean registerResult);
  }
}
