/*
 * Validates input for binding a phone and drives two server requests. requestCode asks whether a
 * phone number is already registered, and bindPhone submits the number with a hashed password.
 * Both methods return early when no view is attached or the network is down, then run their checks
 * in a fixed order so only the first failing rule is reported. Each asynchronous callback fetches
 * the view again, because the view may have detached while the request was in flight, and the
 * loading indicator shown before a request is hidden in onFinish.
 */
package com.talletia.ifun.presenter;

import com.umeng.socialize.sina.helper.MD5;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.bean.IsRegistedBean;
import com.talletia.ifun.bean.httpobjs.HttpBindPhone;
import com.talletia.ifun.bean.httpobjs.HttpGetUserIsRegisted;
import com.talletia.ifun.contract.PushContract;
import com.talletia.util.StringUtils;

public class BindPhonePresenter extends BasePresenter<PushContract.View2> implements PushContract.Presenter {
    @Override
    public void bindPhone(String phone, final String password, boolean verifySuccess) {
        PushContract.View2 view = getView();
        if (view == null) {
            return;
        }
        if (!NetUtil.isNetworkAvailable(App.getApplication())) {
            view.showMessage(R.string.network_error_hint, 0);
            return;
        }
        // Checks run in the order phone, password, code. For example, a malformed phone together
        // with a bad password shows only the phone message.
        if (!StringUtils.isValidPhone(phone)) {
            view.showMessage(R.string.please_input_right_phonenum, 0);
        } else if (!StringUtils.isValidUsername(password)) {
            view.showMessage(R.string.password_not_ok, 0);
        } else if (view.isReady() && !verifySuccess) {
            view.showMessage(R.string.verification_code_error, 0);
        } else {
            view.showLoading();
            HttpBindPhone httpBindPhone = new HttpBindPhone();
            httpBindPhone.setPhoneNum(phone);
            // The password is sent as its MD5 hex digest rather than as typed.
            httpBindPhone.setPassword(MD5.hexdigest(password));
            HttpFacade.postAsync(httpBindPhone, new MessageHttpCallback<BaseHttpResultBean>() {
                @Override
                public void onFinish() {
                    PushContract.View2 view = getView();
                    if (view == null) {
                        return;
                    }
                    view.hideLoading();
                }

                @Override
                public void onSuccess(BaseHttpResultBean baseHttpResultBean) {
                    PushContract.View2 view = getView();
                    if (view == null) {
                        return;
                    }
                    view.showMessage(R.string.bind_success_hint, 0);
                    // After the success message, onPhoneBound receives null and then the dialog is
                    // dismissed.
                    view.onPhoneBound(null);
                    view.dismissDialog();
                }
            });
        }
    }

    @Override
    public void requestCode(final String phone) {
        PushContract.View2 view = getView();
        if (view == null) {
            return;
        }
        if (!NetUtil.isNetworkAvailable(App.getApplication())) {
            view.showMessage(R.string.network_error_hint, 0);
            return;
        }
        if (!StringUtils.isValidPhone(phone)) {
            view.showMessage(R.string.please_input_right_phonenum, 0);
        } else {
            view.showLoading();
            HttpGetUserIsRegisted httpGetUserIsRegisted = new HttpGetUserIsRegisted();
            httpGetUserIsRegisted.setData(phone);
            // The callback is raw-typed, so the result arrives as a BaseHttpResultBean and is cast
            // below. A response of any other type throws ClassCastException.
            HttpFacade.postAsync(httpGetUserIsRegisted, new MessageHttpCallback() {
                @Override
                public void onFinish() {
                    PushContract.View2 view = getView();
                    if (view == null) {
                        return;
                    }
                    view.hideLoading();
                }

                @Override
                public void onSuccess(BaseHttpResultBean baseHttpResultBean) {
                    handleRegisterResult((IsRegistedBean) baseHttpResultBean);
                }

                public void handleRegisterResult(IsRegistedBean isRegisted) {
                    PushContract.View2 view = getView();
                    if (view == null) {
                        return;
                    }
                    // An isRegistered value of 1 means the number is taken. Any other value, 0
                    // included, passes the phone and a fixed code string to onPhoneAvailable.
                    if (isRegisted.isRegistered == 1) {
                        view.showMessage(R.string.phonenum_isregister, 0);
                    } else {
                        view.onPhoneAvailable(phone, "10085029");
                    }
                }
            });
        }
    }
}
