/*
 * Hosts the TV home screen: a three-tab bar of fragments plus a header showing the device code,
 * the user's display name and the current network (Wi-Fi SSID or wired) with its IP address. On
 * create it builds the tabs, subscribes to the event bus, registers the device with the server
 * once, starts the IM auto-login and listens for connectivity broadcasts. On each resume it makes
 * sure the rendering service is running and, once a user id and IM login exist, posts a sticky
 * DeviceIdEvent that this class's own subscriber turns into the formatted device code.
 * Connectivity broadcasts refresh the network labels. On destroy it releases the receiver and bus,
 * clears the image caches and the per-contact head-image preferences, and reports contact and
 * tribe counts as an analytics event.
 */
package com.talletia.ifun.tv;

import com.talletia.util.CommonUtils;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.beldevia.pocketbox.RenderingService;
import com.beldevia.pocketbox.util.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sina.helper.MD5;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.R;
import com.talletia.ifun.bus.event.DeviceIdEvent;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.bean.RegistBean;
import com.talletia.ifun.bean.httpobjs.HttpRegister;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.im.SelfContact;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.AppConfig;
import com.talletia.util.PreferenceStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class TVMainActivity extends BaseActivity {
    private FragmentTabHost tabHost;
    /**
     * tabIconIds, tabTitles and tabFragments are parallel arrays: index i gives one tab's view id,
     * its title (also its spec id and tag) and its fragment class, so they must stay the same
     * length as each other and as tabTitleViews.
     */
    private int[] tabIconIds = {R.id.main_remote, R.id.main_history, R.id.main_setting};
    private String[] tabTitles = {"投屏", "投屏历史", "设置"};
    private Class[] tabFragments = {RemoteFragment.class, HistoryFragment.class,
            SettingFragment.class};

    private TextView deviceIdText;
    private TextView deviceInfoText;

    private TextView wifiText;
    private TextView ipText;

    private BroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setupTabs();

        // Registering delivers any DeviceIdEvent still sticky from an earlier post at once, and
        // that handler writes to deviceIdText, which is why setupTabs has to run first.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        registerTvDevice();

        // 开电视时候就把IM连接起来
        ImLoginManager.autoLogin();

        // Each CONNECTIVITY_ACTION broadcast re-runs updateNetworkInfo; the instance is kept in a
        // field so onDestroy can unregister the same receiver.
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onResume() {
        super.onResume();

        ensureRenderingService();

        // Only when a device user id exists and the IM session is up: the sticky event reaches
        // handleMessage below, which rewrites the device code text, and the contacts are then
        // resynced and refreshed.
        if (!CommonUtils.getUserId().isEmpty() && ImLoginManager.isLoggedIn()) {
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new DeviceIdEvent(true));
            //重启获取手机好友 用户的实时信息
            ContactTribeUtils.syncContacts();
            ContactTribeUtils.refreshContacts();
        }

        MobclickAgent.onPageStart("电视主页");
        MobclickAgent.onResume(this);
    }

    /**
     * Checked on every resume, so a stopped RenderingService is started again while one the system
     * already reports as running under that class name is left alone.
     */
    private void ensureRenderingService() {
        boolean runing = false;
        String name = "com.beldevia.pocketbox.RenderingService";
        runing = CommonUtil.isServiceRunning(getApplicationContext(), name);
        if (!runing) { //如果没启动
            Intent i = new Intent(this, RenderingService.class);
            startService(i);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("电视主页");
        MobclickAgent.onPause(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        //退出时清除图片保存的sp
        List<IYWDBContact> contactList = ContactTribeUtils.getContacts();
        if (contactList != null && !contactList.isEmpty()) {
            for (Object o : contactList) {
                if (o instanceof IYWDBContact) {
                    IYWDBContact iywdbContact = (IYWDBContact) o;
                    PreferenceStore.getInstance().remove(iywdbContact.getUserId()+"head");
                }
            }
        }

        // Reports how many contacts and tribes existed at exit: with 5 contacts and 2 tribes, the
        // strings "5" and "2" are sent under the dms_dmr_max_num event.
        HashMap<String, String> eventMap = new HashMap<>(1);
        eventMap.put("remote_tv_max_num", "" + (contactList == null ? 0 : contactList.size()));
        eventMap.put("remote_tv_max_tribe_num", "" + (ContactTribeUtils.getTribes() != null ? ContactTribeUtils.getTribes().size() : 0));
        MobclickAgent.onEvent(this, "dms_dmr_max_num", eventMap);
    }

    /**
     * Set by the first back press and cleared 2000 ms later on the Timer's own thread, which is
     * why it is volatile. A second press while it is still true finishes the activity.
     */
    private volatile boolean exitPending = false;
    @Override
    public void onBackPressed() {
        if (!exitPending) {
            ToastDialogs.showWhiteToast(this, "再按一次返回退出程序");
            exitPending = true;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);


        } else {
            finish();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Finishes the activity once the system reports moderate memory pressure or worse, meaning
        // any level at or above TRIM_MEMORY_MODERATE.
        if (level >= TRIM_MEMORY_MODERATE) {
            finish();
        }
        super.onTrimMemory(level);
    }

    /**
     * Indicator views for the three tabs, filled by setupTabs and restyled by index in the tab
     * change listener.
     */
    private TitleView[] tabTitleViews = new TitleView[3];

    /**
     * Builds the FragmentTabHost with one TitleView indicator per tab, then binds the header text
     * views. Tab 0 is styled as selected (size 42, bold) up front because the change listener only
     * fires on later switches; after that the current tab gets 42 bold and the others 36 plain.
     */
    private void setupTabs() {
        tabHost = (FragmentTabHost) findViewByIdTyped(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        for (int i = 0; i < tabTitles.length; i++) {
            tabTitleViews[i] = new TitleView(this, tabTitles[i]);
            tabTitleViews[i].setId(tabIconIds[i]);
            tabTitleViews[i].setTag(tabTitles[i]);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTitles[i]).setIndicator(tabTitleViews[i]);
            tabHost.addTab(tabSpec, tabFragments[i], new Bundle());
        }
        // Pressing down on the settings or history indicator moves focus to the given view in that
        // tab's content; tab 0 gets no explicit target.
        tabTitleViews[2].setNextFocusDownId(R.id.setting_copy);
        tabTitleViews[1].setNextFocusDownId(R.id.firstFocus);
        tabHost.getTabWidget().setDividerDrawable(null);
        tabTitleViews[0].setTextSize(42);
        tabTitleViews[0].getPaint().setFakeBoldText(true);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                int currenTab = tabHost.getCurrentTab();

                for (int i = 0; i < tabTitleViews.length; i++) {
                    if (currenTab == i) {
                        tabTitleViews[i].setTextSize(42);
                        tabTitleViews[i].getPaint().setFakeBoldText(true);
                    } else {
                        tabTitleViews[i].setTextSize(36);
                        tabTitleViews[i].getPaint().setFakeBoldText(false);
                    }
                }
            }
        });

        //如果设备码存在 则显示出来
        deviceIdText = (TextView) findViewByIdTyped(R.id.device_id);
        // deviceIdText has just been bound, and updateDeviceId writes to it without a null check.
        updateDeviceId();
        deviceInfoText = (TextView) findViewByIdTyped(R.id.deviceInfo);
        deviceInfoText.setText(SelfContact.getInstance().getShowName());

        // network info
        wifiText = (TextView) findViewByIdTyped(R.id.wifi);
        ipText = (TextView) findViewByIdTyped(R.id.ip);
        updateNetworkInfo();
    }

    /**
     * Picks one of three texts: an error string when there is no user id, a connecting message
     * while IM is not logged in, otherwise the code split 4-4-rest. For the code 123456789012 the
     * text is 设备码:1234-5678-9012. The 4-character prefix puts the dashes at indices 8 and 13,
     * which are the ranges the two spans colour. The code needs at least 8 characters for the
     * substrings.
     */
    private void updateDeviceId() {
        String code = CommonUtils.getUserId();
        if (code.isEmpty()) {
            deviceIdText.setText(R.string.create_QRcode_failed);
        } else if (!ImLoginManager.isLoggedIn()) {
            deviceIdText.setText("远程服务连接中...");
        } else {

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append("设备码:");
            ssb.append(code.substring(0, 4));
            ssb.append("-");
            ssb.append(code.substring(4, 8));
            ssb.append("-");
            ssb.append(code.substring(8));

            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#aadddddd")), 8, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#aadddddd")), 13, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            deviceIdText.setText(ssb);
        }
    }

    /**
     * A sticky subscriber on the main thread, so an event posted before registration is still
     * delivered. ready=true re-runs updateDeviceId against the current login state, and
     * ready=false shows a not-found message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(DeviceIdEvent event) {
        if (event.ready) {
            updateDeviceId();
        }else {
            deviceIdText.setText("未取到设备码");
        }
    }

    /**
     * Tries Wi-Fi first, then Ethernet, otherwise shows the error. Wi-Fi details are read
     * synchronously from WifiManager, while the Ethernet address is looked up off the main thread
     * by fetchEthernetIp.
     */
    private void updateNetworkInfo() {
        if (NetUtil.isWifiConnected(App.getInstance())) {
            WifiManager wifiManager = (WifiManager) App.getInstance().getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifiText != null) {
                wifiText.setText("wifi");
                wifiText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wifi, 0, 0, 0);
                if (wifiManager != null) {
                    String str = wifiManager.getConnectionInfo().getSSID();
                    // getSSID may return the name wrapped in double quotes, in which case the
                    // first and last characters are dropped, so a quoted Home becomes Home. Values
                    // shorter than 3 characters fall back to the plain wifi label.
                    if (str != null && str.length() >= 3) {
                        if (str.startsWith("\"")) {
                            wifiText.setText(str.substring(1, str.length() - 1));
                        } else {
                            wifiText.setText(str);
                        }
                    } else {
                        wifiText.setText("wifi");
                    }
                    wifiText.setTextColor(getResources().getColor(R.color.r_grey));
                    int address = wifiManager.getConnectionInfo().getIpAddress();
                    // getIpAddress packs the first octet into the lowest byte, so the bytes are
                    // read from low to high: 0x0101A8C0 gives 192.168.1.1.
                    ipAddress = "" + (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + (address >> 24 & 0xff);
                    if (ipText.getVisibility() != View.VISIBLE)
                        ipText.setVisibility(View.VISIBLE);
                    ipText.setText("IP: " + ipAddress);
                }
            }
        } else if (NetUtil.isEthernetConnected(App.getInstance())) {
            fetchEthernetIp();
        } else {
            showNetworkError();
        }
    }

    /**
     * Hides the IP line and replaces the network label with the failure message. It does nothing
     * while ipText is still unbound.
     */
    private void showNetworkError() {
        if (ipText != null) {
            if (ipText.getVisibility() == View.VISIBLE)
                ipText.setVisibility(View.GONE);
            wifiText.setText("连接网络失败，请检查您的网络设置！");
            wifiText.setTextColor(getResources().getColor(R.color.app_theme_color));
        }
    }

    /**
     * Runs NetUtil.getLocalIpAddress on a background thread, and any exception leaves the result
     * null. onPostExecute, on the main thread, then shows either the wired label with the address
     * or the network error.
     */
    private void fetchEthernetIp() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String ipAddress = null;
                try {
                    ipAddress = NetUtil.getLocalIpAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ipAddress;
            }

            @Override
            protected void onPostExecute(String ipAddress) {
                if (ipText != null) {
                    if (ipAddress == null) {
                        showNetworkError();
                    } else {
                        // Stored in the activity field so getIpAddress2 returns the last address
                        // shown.
                        TVMainActivity.this.ipAddress = ipAddress;
                        ipText.setVisibility(View.VISIBLE);
                        ipText.setText(String.format("IP:%s", TVMainActivity.this.ipAddress));
                        wifiText.setText("有线网络");
                        wifiText.setTextColor(getResources().getColor(R.color.r_grey));
                        wifiText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ethernet, 0, 0, 0);
                    }
                }
            }
        }.execute();
    }

    /**
     * The last IPv4 address shown, set by either the Wi-Fi or the Ethernet path; null until one of
     * them succeeds.
     */
    private String ipAddress;
    public String getIpAddress2() {
        return ipAddress;
    }

    // 尚未注册时向服务器注册电视设备
    public static void registerTvDevice() {
        if (!(boolean) PreferenceStore.getInstance().getValue("isTVRegistered", false)) {
            PreferenceStore.getInstance().putValue("localDmrName", AppConfig.getDeviceName());

            String userId = CommonUtils.getUserId();
            String password = MD5.hexdigest(CommonUtils.getMacAddress());
            String vGroup = CommonUtils.getUserId();
            HttpRegister registerRequest = new HttpRegister();
            registerRequest.setData(userId, "3", password, vGroup);
            HttpFacade.postAsync(registerRequest, new HttpCallback<RegistBean>() {
                @Override
                public void onSuccess(RegistBean response) {
                    onRegistered(response);
                }

                @Override
                public void onFailure(int status, IOException e, String errorMsg) {
                    Logger2.debug("tvreg", "" + CommonUtils.getUserId() + " register fail " + errorMsg);
                }

                @SuppressWarnings("WeakerAccess")
                public void onRegistered(RegistBean response) {
                    PreferenceStore.getInstance().putValue("isTVRegistered", true);
                    Logger2.debug("tvreg", "" + CommonUtils.getUserId() + " register " + response.IMid);
                }
            });

        }
    }

    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is handled the same way as a connectivity change.
            if (intent.getAction() == null || intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateNetworkInfo();
            }
        }
    }
}
