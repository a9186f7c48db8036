/*
 * Base activity for presenter-backed screens. On creation it notifies the push service and
 * registers itself on a shared activity stack; on destruction it removes itself and dismisses its
 * loading dialog. Page analytics are reported on resume and pause only when a subclass returns a
 * non-empty page name. One loading dialog is built on first use and reused by the View2 callbacks
 * showLoading and hideLoading. When enabled, touch dispatch hides the soft keyboard on a down
 * press outside the focused text field, unless the press lands inside a view that a subclass lists
 * as ignored.
 */
package com.talletia.ifun.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.activitystack.ActivityStack;
import com.talletia.ifun.base.mvp.base.BaseMVPActivity;
import com.talletia.ifun.base.mvp.presenter.Presenter;
import com.talletia.ifun.base.mvp.view.View2;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.view.LoadingView;
import com.talletia.util.push.PushServiceProxy;

public abstract class BaseCoreActivity<P extends Presenter> extends BaseMVPActivity<P> implements View2 {
    /**
     * Off by default. Subclasses turn it on through setHideKeyboardOnTouch, and dispatchTouchEvent
     * checks it on every event.
     */
    private boolean hideKeyboardOnTouch = false;
    /**
     * Built on the first showLoadingDialog call and reused afterwards. loadingView and loadingText
     * point into its content view and are non-null only once it exists.
     */
    private Dialog loadingDialog;
    private LoadingView loadingView;
    private TextView loadingText;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushServiceProxy.getInstance().onAppStart(this);
        // Pushed here and removed in onDestroy, so the stack holds only activities that have been
        // created and not yet destroyed.
        ActivityStack.getInstance().push(this);
    }

    /**
     * Returning null or an empty string turns off analytics page tracking in onResume and onPause.
     * Subclasses override this to supply a name.
     */
    protected String getPageName() {
        return null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        String pageName = getPageName();
        // onPause uses the same empty check, so onPageStart/onPageEnd and onResume/onPause calls
        // stay paired for each page.
        if (!TextUtils.isEmpty(pageName)) {
            MobclickAgent.onPageStart(pageName);
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        String pageName = getPageName();
        if (!TextUtils.isEmpty(pageName)) {
            MobclickAgent.onPageEnd(pageName);
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().remove(this);
        // The dialog is dismissed before the reference is dropped, so a showing dialog is not left
        // attached to a destroyed window.
        dismissLoadingDialog();
        loadingDialog = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }


    protected void showLoadingDialog(String tipStr, boolean outsideCancel) {
        showLoadingDialog(tipStr, outsideCancel, true);
    }

    /**
     * Only the first call creates the dialog and looks up its views. Later calls just update the
     * cancel flags and text, then show it, so a dialog that is already visible takes the new
     * settings. A null or empty tip hides the text line instead of showing blank text.
     */
    protected void showLoadingDialog(String tipStr, boolean outsideCancel, boolean canCancel) {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.common_dialog);
            View v = LayoutInflater.from(this).inflate(R.layout.common_loading_layout, null);
            loadingView = (LoadingView) v.findViewById(R.id.loading_view);
            loadingText = (TextView) v.findViewById(R.id.loading_text);
            loadingDialog.setContentView(v);
        }
        loadingDialog.setCanceledOnTouchOutside(outsideCancel);
        loadingDialog.setCancelable(canCancel);
        if (TextUtils.isEmpty(tipStr)) {
            loadingText.setVisibility(View.GONE);
        } else {
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(tipStr);
        }

        loadingDialog.show();
    }

    /**
     * Shows the dialog with no text, cancellable both by an outside tap and by back.
     */
    protected void showDefaultLoading() {
        showLoadingDialog(null, true);
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so onDestroy and
     * hideLoading can call it without checks.
     */
    protected void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void setHideKeyboardOnTouch(boolean hideKeyboardOnTouch) {
        this.hideKeyboardOnTouch = hideKeyboardOnTouch;
    }

    /**
     * Compares the event coordinates with the view's bounds in the window, using strict
     * inequalities, so a touch exactly on an edge counts as outside. A view that is null or not an
     * EditText counts as inside, so the keyboard is hidden only while an EditText has focus.
     * Example: a field at (20, 100) sized 200x50 treats x=120, y=130 as inside and x=120, y=160 as
     * outside.
     */
    private boolean isTouchOutsideEditText(View v, MotionEvent ev) {
        boolean inside;
        if (v != null && v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);

            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            inside = ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom;
        } else {
            inside = true;
        }
        return !inside;
    }

    protected void onKeyboardHidden() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only down presses are checked, so one tap hides the keyboard once rather than on every
        // move event.
        if (hideKeyboardOnTouch && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] ignoreViewIds = getTouchIgnoredViewIds();
            // A press inside an ignored view skips the keyboard logic but is still dispatched
            // normally.
            if (isTouchInsideViews(ignoreViewIds, ev)) {
                return super.dispatchTouchEvent(ev);
            }
            View currentFocus = getCurrentFocus();
            if (isTouchOutsideEditText(currentFocus, ev)) {
                CommonUtils.hideSoftInput(App.getAppContext(), currentFocus);
                onKeyboardHidden();
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Null by default, meaning no view is exempt. Subclasses return the ids of views where a tap
     * must not hide the keyboard.
     */
    public int[] getTouchIgnoredViewIds() {
        return null;
    }

    /**
     * Returns true at the first listed view, looked up in this activity's hierarchy, whose window
     * bounds strictly contain the event. Ids with no matching view are skipped, and a null array
     * gives false.
     */
    public boolean isTouchInsideViews(int[] ignoredViewIds, MotionEvent ev) {
        if (ignoredViewIds != null) {
            int[] location = new int[2];
            for (int viewId : ignoredViewIds) {
                View dialog = findViewById(viewId);
                if (dialog != null) {
                    dialog.getLocationInWindow(location);
                    int left = location[0];
                    int top = location[1];
                    int right = left + dialog.getWidth();
                    int bottom = top + dialog.getHeight();
                    if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * The cast is unchecked, so a wrong type argument shows up as a ClassCastException where the
     * result is assigned.
     */
    @SuppressWarnings("unchecked")
    protected final <T extends View> T findViewOf(@IdRes int id) {
        return (T) findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected final <T extends View> T findChildView(View parent, @IdRes int id) {
        if (parent != null) {
            return (T) parent.findViewById(id);
        } else {
            throw new NullPointerException("parent view can not be null");
        }
    }

    /**
     * Closes the whole activity, not a dialog. The isFinishing check avoids calling finish a
     * second time.
     */
    public void dismissDialog() {
        if (!isFinishing()) {
            finish();
        }
    }

    protected void openActivity(Class mClass) {
        Intent intent = new Intent(this, mClass);
        startActivity(intent);
    }

    @Override
    public void showLoading() {
        showDefaultLoading();
    }

    @Override
    public void hideLoading() {
        dismissLoadingDialog();
    }

    @Override
    public void showEmpty() {
    }

    @Override
    public void showError() {
    }

    @Override
    public void showMessage(String message,int duration) {
        ToastDialogs.showCustomToast(this, message, duration);
    }

    /**
     * Resolves the string resource and then uses the same custom toast as the String overload.
     */
    @Override
    public void showMessage(@StringRes int messageRes, int duration) {
        ToastDialogs.showCustomToast(this, getResources().getString(messageRes), duration);
    }
}
