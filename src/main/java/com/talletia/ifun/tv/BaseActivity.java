/*
 * Base FragmentActivity for TV screens that adds each instance to ActivityStack in onCreate and
 * removes it in onDestroy, so the stack lists only live activities.
 */
package com.talletia.ifun.tv;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.talletia.ifun.base.activitystack.ActivityStack;

public class BaseActivity extends FragmentActivity {
    /**
     * The return type comes from the caller's variable, so no cast is needed.
     */
    public <T extends View> T findViewByIdTyped (int id) {
        return findViewById(id);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
    }

}
