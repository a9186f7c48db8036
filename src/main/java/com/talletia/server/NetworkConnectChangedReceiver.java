/*
 * Broadcast receiver that follows Wi-Fi and mobile connectivity. On a Wi-Fi connect, it reads the
 * current Wi-Fi IPv4 address and stores it with port 8192 as MediaServerManager's serverAddress.
 * On connectivity changes, it posts EventBus events: VisibleChangeEvent for Wi-Fi and ToggleEvent
 * for mobile or WiMAX, true on connect and false on disconnect. A single instance comes from
 * getInstance.
 */
package com.talletia.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.application.App;

import org.greenrobot.eventbus.EventBus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 监听wifi变化的广播接收器
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {


    /**
     * lastHostAddress keeps the last address stored, so repeated connect broadcasts for the same
     * IP change nothing.
     */
    String hostAddress,lastHostAddress;
    private static volatile NetworkConnectChangedReceiver instance;



    public interface NetworkChangeListener{
        void onNetworkChanged();
    }
    public List<NetworkChangeListener> listeners=new ArrayList<>();
    public static NetworkConnectChangedReceiver getInstance(){
        if (instance==null){
            synchronized (NetworkConnectChangedReceiver.class){
                if (instance==null){
                    instance=new NetworkConnectChangedReceiver();
                }
            }
        }
        return instance;
    }


    /**
     * Duplicate registrations are skipped, so each listener appears at most once.
     */
    public void addListener(NetworkChangeListener listener){
        if (!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkChangeListener listener){
        if (listeners.contains(listener)){
            listeners.remove(listener);
        }
    }
    @Override
    public void onReceive(final Context context, Intent intent) {
        // 这个监听wifi的连接状态即是否连上了一个有效无线路由器
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // 获取联网状态的NetworkInfo对象
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                // 获取联网状态
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                if (networkInfo.isConnected()) {
                    try {
                        // getWifiIpAddress rebuilds the address from the WifiInfo integer.
                        hostAddress=getWifiIpAddress().getHostAddress();
                        if (!hostAddress.equals(lastHostAddress)) {
                            if (!hostAddress.equals("0.0.0.0")&&!hostAddress.equals(MediaServerManager.getInstance().serverAddress)) {
                                MediaServerManager.getInstance().serverAddress=hostAddress+":8192";
                                lastHostAddress=hostAddress;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Checked separately from the Wi-Fi block, but a broadcast carries one action, so at most
        // one block runs.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // 获取联网状态的NetworkInfo对象
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                int networkType = info.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    NetworkInfo.State networkState = info.getState();
                    if (networkState != null) {
                        // States other than CONNECTED and DISCONNECTED, such as CONNECTING, post
                        // nothing.
                        if (networkState.equals(NetworkInfo.State.CONNECTED)) {
                            EventBus.getDefault().post(new EventMessage.VisibleChangeEvent(true));

                        }
                        if (networkState.equals(NetworkInfo.State.DISCONNECTED)) {
                            EventBus.getDefault().post(new EventMessage.VisibleChangeEvent(false));
                        }
                    }

                } else if (networkType == ConnectivityManager.TYPE_MOBILE|| networkType == ConnectivityManager.TYPE_WIMAX) {
                    //这边是关于移动网络的信息
                    NetworkInfo.State networkState = info.getState();
                    if (networkState != null) {
                        if (networkState.equals(NetworkInfo.State.CONNECTED)) {
                            EventBus.getDefault().post(new EventMessage.ToggleEvent(true));
                        }
                        if (networkState.equals(NetworkInfo.State.DISCONNECTED)) {
                            EventBus.getDefault().post(new EventMessage.ToggleEvent(false));
                        }
                    }

                }

            }
        }
    }


    /**
     * get Wi-Fi IP address
     */
    private InetAddress getWifiIpAddress()  throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        // Given a numeric literal, getByName parses it without a DNS lookup.
        return InetAddress.getByName(String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),(ipAddress >> 8 & 0xff),      //通过移位运算后与0xff做与运算，获取IP中的每段
                (ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff)));
    }
}
