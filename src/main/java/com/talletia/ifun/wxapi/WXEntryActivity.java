/*
 * Activity that takes all its behaviour from the imported WXCallbackActivity; onCreate only calls
 * through to it.
 */
package com.talletia.ifun.wxapi;

import android.os.Bundle;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
