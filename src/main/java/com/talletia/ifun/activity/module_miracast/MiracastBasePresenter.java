/*
 * Empty presenter that adds nothing to BasePresenter for this package.
 */
package com.talletia.ifun.activity.module_miracast;

import com.talletia.ifun.base.BasePresenter;

public class MiracastBasePresenter extends BasePresenter {
}
