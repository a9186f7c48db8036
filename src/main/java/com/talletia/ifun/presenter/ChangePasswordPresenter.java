package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.CommentContract;

/**
 * Presenter of the change-password screen, which posts its requests itself.
 */
public class ChangePasswordPresenter extends BasePresenter<CommentContract.View2> {
}
