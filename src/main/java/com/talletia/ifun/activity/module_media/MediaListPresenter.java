/*
 * Presenter with no members of its own; it ties VideoContract.View2 to VideoContract.Presenter
 * through BasePresenter.
 */
package com.talletia.ifun.activity.module_media;

import com.talletia.ifun.base.BasePresenter;
import com.talletia.ifun.contract.VideoContract;

public class MediaListPresenter extends BasePresenter<VideoContract.View2> implements
        VideoContract.Presenter
{

}
