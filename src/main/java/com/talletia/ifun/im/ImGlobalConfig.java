/*
 * Supplies the IM SDK's global switches as a lazily built singleton: automatic login, compressed
 * contact avatars and message read status are turned on, and launcher shortcut badges are turned
 * off.
 */
package com.talletia.ifun.im;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.custom.YWSDKGlobalConfig;

public class ImGlobalConfig extends YWSDKGlobalConfig {

    public static volatile ImGlobalConfig instance = null;

    private ImGlobalConfig(Pointcut pointcut) {
        super(pointcut);
    }

    /**
     * Double-checked locking: the volatile field lets threads outside the lock see the finished
     * instance, which is built with a null pointcut.
     */
    public static ImGlobalConfig getInstance() {
        if (instance == null) {
            synchronized (ImGlobalConfig.class) {
                if (instance == null) {
                    instance = new ImGlobalConfig(null);
                }
            }
        }
        return instance;
    }

    @Override
    public boolean enableAutoLogin() {
        return true;
    }

    @Override
    public boolean enableCompressContactHead() {
        return true;
    }

    @Override
    public boolean enableMsgReadStatus() {
        return true;
    }

    @Override
    public boolean enableShortcutBadger() {
        return false;
    }

}
