/*
 * Subclasses WBShareCallBackActivity as is, adding no behavior of its own.
 */
package com.talletia.ifun;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
