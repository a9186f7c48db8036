/*
 * Binds MessageContract's view to BasePresenter and declares no members.
 */
package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.MessageContract;

public class MessagePresenter extends BasePresenter<MessageContract.View2> implements MessageContract.Presenter {
}
