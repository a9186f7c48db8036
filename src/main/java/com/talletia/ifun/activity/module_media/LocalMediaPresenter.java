/*
 * Presenter with no members of its own; it ties AudioContract.View2 to AudioContract.Presenter
 * through BasePresenter.
 */
package com.talletia.ifun.activity.module_media;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.AudioContract;

public class LocalMediaPresenter extends BasePresenter<AudioContract.View2> implements
        AudioContract.Presenter
{

}
