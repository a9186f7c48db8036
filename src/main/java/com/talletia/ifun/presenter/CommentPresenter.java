/*
 * Binds CommentContract's view and presenter types to BasePresenter without adding any behaviour
 * of its own.
 */
package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.CommentContract;

public class CommentPresenter extends BasePresenter<CommentContract.View2> implements CommentContract.Presenter {
}
