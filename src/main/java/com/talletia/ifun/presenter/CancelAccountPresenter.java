/*
 * Posts an account-cancellation request and, on success, updates the view, releases the player if
 * it is remote, and logs the user out. The request carries no fields, and it is sent only when a
 * view is attached and the network is available. No loading indicator is shown for this request.
 */
package com.talletia.ifun.presenter;

import com.talletia.device.PlayerManager;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpFacade;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.bean.httpobjs.HttpCancelAccount;
import com.talletia.ifun.contract.PlayerContract;
import com.talletia.ifun.manager.UserManager;

/**
 * 注销账户
 */
public class CancelAccountPresenter extends BasePresenter<PlayerContract.View2> implements PlayerContract.Presenter {

    @Override
    public void cancelAccount() {
        PlayerContract.View2 view2 = getView();
        if (view2 == null) {
            return;
        }
        if (!NetUtil.isNetworkAvailable(App.getApplication())) {
            view2.showMessage(R.string.network_error_hint, 0);
            return;
        }

        // The request object is posted as constructed, with no data set on it.
        HttpCancelAccount httpCancelAccount = new HttpCancelAccount();
        HttpFacade.postAsync(httpCancelAccount, new MessageHttpCallback<BaseHttpResultBean>() {

            @Override
            public void onSuccess(BaseHttpResultBean baseHttpResultBean) {
                PlayerContract.View2 view = getView();
                if (view == null) {
                    return;
                }
                // showPlaying runs before the success message.
                view.showPlaying();
                view.showMessage("注销成功", 0);
                // Only a remote player is released. After the release, a ShowEvent is posted on
                // the default EventBus so subscribers elsewhere can react.
                if (PlayerManager.getInstance().isRemotePlayer()) {
                    PlayerManager.getInstance().releasePlayer();
                    org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.ShowEvent());
                }
                // Logout runs on every success, whether or not the remote-player branch was taken,
                // and it runs even if no view is attached.
                UserManager.getInstance().logout();
            }
        });
    }
}
