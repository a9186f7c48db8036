/*
 * Connects FileListContract's view and presenter types through BasePresenter, with no extra logic.
 */
package com.talletia.ifun.presenter;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.FileListContract;

public class FileListPresenter extends BasePresenter<FileListContract.View2> implements FileListContract.Presenter {
}
