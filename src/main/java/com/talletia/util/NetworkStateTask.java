package com.talletia.util;

import android.content.Context;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.base.utils.NetUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Checks the network off the caller's thread and, when notify is set, posts the result as a
 * NetworkEvent.
 */
public class NetworkStateTask extends Thread {
    private final Context context;
    private final boolean notify;

    public NetworkStateTask(Context context, boolean notify) {
        this.context = context.getApplicationContext();
        this.notify = notify;
    }

    @Override
    public void run() {
        boolean online = NetUtil.isNetworkAvailable(context);
        if (notify) {
            EventBus.getDefault().post(new EventMessage.NetworkEvent(online));
        }
    }
}
