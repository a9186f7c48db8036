package com.talletia.ifun;

import android.os.Binder;

/**
 * Binder that names the service handing it out.
 */
public abstract class NamedBinder extends Binder {

    public abstract String getServiceName();
}
