/*
 * Base fragment that gives subclasses three shared behaviours. It reports page starts and ends to
 * two analytics helpers whenever getPageName returns a non-empty name. It keeps the hidden or
 * shown state across recreation by saving it in onSaveInstanceState and reapplying it in onCreate.
 * It owns one loading dialog that is built on first use, reused afterwards and dismissed in
 * onDestroy.
 */
package com.talletia.ifun.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.statistics.StatisticsHelper;
import com.talletia.ifun.view.LoadingView;

public class BaseFragment extends Fragment {

    /**
     * Returns null by default, which turns page reporting off; subclasses override it to get
     * onResume/onPause tracking.
     */
    protected String getPageName() {
        return null;
    }

    /**
     * The cast to T is unchecked, so asking for the wrong view type fails with ClassCastException
     * where the result is assigned, not here.
     */
    protected final <T extends View> T findView(View v, @IdRes int id) {
        if (v == null) {
            throw new NullPointerException("parent can not be null");
        }
        return (T) v.findViewById(id);
    }

    private final String saveHiddenKey = "STATE_SAVE_IS_HIDDEN";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreHiddenState(savedInstanceState);
    }

    /**
     * Runs only for a recreated fragment; it commits a hide or show transaction so visibility
     * matches the value onSaveInstanceState stored under the same key.
     */
    public void restoreHiddenState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean(saveHiddenKey);
            if (isHidden) {
                getFragmentManager().beginTransaction().hide(this).commit();
            } else {
                getFragmentManager().beginTransaction().show(this).commit();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(saveHiddenKey, isHidden());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start and end go out with the same name from onResume and onPause, so each page start is
        // closed when the fragment pauses.
        String pageName = getPageName();
        if (!TextUtils.isEmpty(pageName)) {
            MobclickAgent.onPageStart(pageName);
            StatisticsHelper.onPageStart(App.getApplication(), pageName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        String pageName = getPageName();
        if (!TextUtils.isEmpty(pageName)) {
            MobclickAgent.onPageEnd(pageName);
            StatisticsHelper.onPageEnd(App.getApplication(), pageName);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing loading dialog from outliving its
        // fragment.
        dismissLoading();
        super.onDestroy();
    }

    public void finishActivity() {
        // Skips the call when the fragment is detached or its activity is already finishing.
        if ((getActivity() != null) && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    private Dialog loadingDialog;
    private LoadingView loadingView;
    private TextView loadingText;

    /**
     * The back button can always cancel; cancelSide only decides whether a tap outside does.
     */
    protected void showLoading(String loadingText, boolean cancelSide) {
        showLoadingDialog(loadingText, cancelSide, true);
    }

    protected void showLoadingDialog(String loadingTip, boolean tapOutSideCanClose,
                                     boolean backBtnCanClose) {
        try {
            // Only the first call builds the dialog; later calls reuse it and just update the
            // cancel rules and text.
            if (loadingDialog == null) {
                loadingDialog = new Dialog(getActivity(), R.style.common_dialog);
                View rootView = LayoutInflater.from(getContext()).inflate(R.layout.common_loading_layout, null);
                loadingView = (LoadingView) rootView.findViewById(R.id.loading_view);
                loadingText = (TextView) rootView.findViewById(R.id.loading_text);
                loadingDialog.setContentView(rootView);
            }

            loadingDialog.setCanceledOnTouchOutside(tapOutSideCanClose);
            loadingDialog.setCancelable(backBtnCanClose);
            // A null or empty tip hides the text line, so the dialog shows without a message.
            if (TextUtils.isEmpty(loadingTip)) {
                this.loadingText.setVisibility(View.GONE);
            } else {
                this.loadingText.setVisibility(View.VISIBLE);
                this.loadingText.setText(loadingTip);
            }
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showDefaultLoading() {
        showLoading(null, true);
    }

    protected void dismissLoading() {
        // Does nothing when the dialog was never built or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
