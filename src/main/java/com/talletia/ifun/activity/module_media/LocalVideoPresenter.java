/*
 * Presenter for DownloadContract.View2 that declares no members of its own.
 */
package com.talletia.ifun.activity.module_media;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.DownloadContract;

public class LocalVideoPresenter extends BasePresenter<DownloadContract.View2>
		implements DownloadContract.Presenter {

}
