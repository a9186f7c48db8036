/*
 * TV home screen: it checks with the server whether this device is registered and registers it if
 * not, shows one of three states (no network, logging in, or the QR code holding the device id and
 * name), and lists IM contacts and tribes in a focus-driven RecyclerView. EventBus events update
 * it afterwards: network changes move between states, click events reload the lists, refresh
 * events redraw them, a sticky selection event forces the QR state and progress events drive a
 * download dialog. A ConnectivityReceiver reloads the local IP on connectivity changes, and
 * onDestroy undoes each registration made in onCreate and initData.
 */
package com.talletia.ifun.tv;

import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.util.CommonUtils;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.beldevia.pocketbox.RenderingService;
import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sina.helper.MD5;
import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.bean.IsRegistedBean;
import com.talletia.ifun.bean.RegistBean;
import com.talletia.ifun.bean.httpobjs.HttpGetUserIsRegisted;
import com.talletia.ifun.bean.httpobjs.HttpRegister;
import com.talletia.ifun.im.SelfContact;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.scan.qrcode.QrCodeEncoder;
import com.talletia.util.PreferenceStore;
import com.talletia.util.Log2File;
import com.talletia.util.NetworkStateTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewTVMainActivity extends FragmentActivity
{
    private RecyclerView contactsList;
    private ProgressDialog progressDialog;
    private RemoteDeviceAdapter adapter;
    private QrCodeEncoder qrEncoder;
    private TextView deviceNameView;
    private TextView deviceIdView;
    private TextView failedView;

    private TextView ipAddressView;

    private String userId;
    private String showName;

    /**
     * The same list instance is handed to the adapter, so the ClickEvent handler refills it in
     * place instead of replacing it.
     */
    private List<Object> displayItems;
    private List<IYWDBContact> contacts;
    private List<YWTribe> tribes;

    /**
     * Kept so onDestroy can remove exactly the listener that initViews added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private View qrParent;
    /**
     * Kept so onDestroy can unregister it from the adapter.
     */
    private RecyclerView.AdapterDataObserver adapterObserver;
    private View contactsListView;
    private LinearLayout noNetworkHint;
    private LinearLayout loggingInHint;

    private ConnectivityReceiver connectivityReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_main_activity_new);

        // The registration check is asynchronous, so the views below are built without waiting for
        // the server.
        checkRegistration();
        // initViews must come before initData, which writes into deviceNameView, deviceIdView and
        // contactsList.
        initViews();
        initData();

        if(NetUtil.isNetworkAvailable(getApplicationContext()))
        {
            // Started only when a network is already available when the screen opens.
            new NetworkStateTask(this, true).start();
        }

        // Registered after the views exist because the handlers, including a sticky SelectionEvent
        // that may be delivered during this call, touch noNetworkHint, loggingInHint and qrParent.
        EventBus.getDefault().register(this);
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void checkRegistration()
    {
        String deviceId = CommonUtils.getUserId();
        HttpGetUserIsRegisted registeredRequest = new HttpGetUserIsRegisted();
        registeredRequest.setData(deviceId);

        HttpFacade.postAsync(registeredRequest, new HttpCallback<IsRegistedBean>() {

            @Override
            public void onSuccess(IsRegistedBean resultBean) {
                handleRegisteredResult(resultBean);
            }

            @Override
            public void onFailure(int errcode, IOException exception, String msg) {
            }

            public void handleRegisteredResult(IsRegistedBean result){
                String logTag = "tvRegister";
                // Only a value of exactly 1 counts as registered; any other value starts
                // registerDevice.
                if (result.isRegistered == 1){
                    // 1--已注册
                    Log2File.log(logTag, "tv已注册");
                }else {
                    registerDevice();
                }
            }
        });
    }

    private void registerDevice(){
        String deviceId = CommonUtils.getUserId();
        // The salt is the MD5 hex digest of the MAC address, so it stays the same for a given
        // device.
        String salt = MD5.hexdigest(CommonUtils.getMacAddress());
        String deviceType = "3";

        HttpRegister request = new HttpRegister();
        request.setData(deviceId, deviceType, salt, CommonUtils.getUserId());
        HttpFacade.postAsync(request, new HttpCallback<RegistBean>() {

            @Override
            public void onSuccess(RegistBean resultBean) {
                handleRegisterResult(resultBean);
            }

            @Override
            public void onFailure(int errcode, IOException exception, String msg) {
            }

            public void handleRegisterResult(RegistBean result){
                // success
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Paired with the registerReceiver call in onCreate.
        unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;

        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        EventBus.getDefault().unregister(this);

        // Same clean-up of the "<userId>head" preference entries that initData performs, so no
        // cached entry outlives the screen.
        for (Object item : displayItems)
        {
            if(item instanceof IYWDBContact)
            {
                PreferenceStore.getInstance().remove(((IYWDBContact) item).getUserId() + "head");
            }
        }

        HashMap<String, String> map = new HashMap<>(1);

        // Counts are sent as strings, with "0" when ContactTribeUtils has no list.
        map.put("remote_tv_max_num", ContactTribeUtils.getContacts() == null
                ? "" + 0
                : "" + ContactTribeUtils.getContacts().size());

        // 设置最大群聊数量
        map.put("remote_tv_max_tribe_num",
                ContactTribeUtils.getTribes() == null ? "" + 0 :
                        "" + ContactTribeUtils.getTribes().size());
        MobclickAgent.onEvent(this, "dms_dmr_max_num", map);

        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older releases use
        // the deprecated removeGlobalOnLayoutListener with the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && contactsList != null
                && layoutListener != null)
        {
            contactsList.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else if (contactsList != null && layoutListener != null)
        {
            contactsList.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

        // Both must exist because initData, which creates them, runs only after initViews.
        if (adapterObserver != null && adapter != null)
        {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
    }

    private void initViews()
    {
        contactsList = (RecyclerView) findViewById(R.id.contacts_list);
        FocusLayoutManager layoutManager = new FocusLayoutManager(this, 4, 1, false);
        contactsList.setLayoutManager(layoutManager);
        // Turning animations off keeps changes from notifyDataSetChanged from animating on the TV
        // list.
        contactsList.setItemAnimator(null);
        contactsList.setFocusableInTouchMode(true);
        contactsList.setFocusable(true);

        contactsListView = findViewById(R.id.contacts_list_view);

        ipAddressView = (TextView) findViewById(R.id.ip_address);
        deviceIdView = (TextView) findViewById(R.id.device_id);
        deviceNameView = (TextView) findViewById(R.id.device_name);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // After every layout pass, if no row holds focus but rows exist, the first row
                // takes focus so the remote's D-pad always has a starting point.
                if (contactsList.getFocusedChild() == null && contactsList.getChildCount() > 0)
                {
                    View childAt0 = contactsList.getChildAt(0);

                    if (childAt0 != null)
                    {
                        childAt0.requestFocus();
                    }
                }
            }
        };

        contactsList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        failedView = (TextView) findViewById(R.id.failed);

        noNetworkHint = (LinearLayout) findViewById(R.id.hint_nonet);
        loggingInHint = (LinearLayout) findViewById(R.id.hint_logining);

        qrParent = findViewById(R.id.qrparent);

        // Picks the first state: no network wins, then a missing user id or IM login shows the
        // logging-in hint, and only a logged-in device shows the QR code.
        if(!NetUtil.isNetworkAvailable(NewTVMainActivity.this)) //网络不可用
        {
            showState(noNetworkHint);
        }
        else
        {
            // 此处判断登录是否成功
            if(CommonUtils.getUserId().isEmpty() ||
                    !ImLoginManager.isLoggedIn())
            {
                // 未登录时显示登录中的状态
                showState(loggingInHint);
            }
            else //已登陆
            {
                showState(qrParent);
            }
        }
    }

    /**
     * Makes exactly one of the three states visible; a null view returns early and any view other
     * than the three changes nothing. The QR state also hides contactsListView, while both hint
     * states show it.
     */
    private void showState(View stateView)
    {
        if(stateView == null)
        {
            return;
        }

        if(stateView == qrParent)
        {
            contactsListView.setVisibility(View.GONE);
            qrParent.setVisibility(View.VISIBLE);
            noNetworkHint.setVisibility(View.GONE);
            loggingInHint.setVisibility(View.GONE);
        }
        else if(stateView == loggingInHint)
        {
            contactsListView.setVisibility(View.VISIBLE);
            qrParent.setVisibility(View.GONE);
            noNetworkHint.setVisibility(View.GONE);
            loggingInHint.setVisibility(View.VISIBLE);
        }
        else if(stateView == noNetworkHint)
        {
            contactsListView.setVisibility(View.VISIBLE);
            qrParent.setVisibility(View.GONE);
            noNetworkHint.setVisibility(View.VISIBLE);
            loggingInHint.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.NetworkEvent event)
    {
        // Offline events change nothing here; the no-network hint is set only by initViews.
        if(event.online)
        {
            // Coming out of the no-network state, a logged-in device goes straight to the QR code;
            // otherwise the logging-in hint is shown if it is not already.
            if(noNetworkHint.getVisibility() == View.VISIBLE) //原来是没网状态
            {
                // 此处判断登录是否成功
                if(!CommonUtils.getUserId().isEmpty() && ImLoginManager.isLoggedIn())
                {
                    showState(qrParent);
                }
                else
                {
                    if(loggingInHint.getVisibility() == View.GONE)
                    {
                        // 未登录时显示登录中的状态
                        showState(loggingInHint);
                    }
                }
            }
            else
            {
                // While the logging-in hint is up, the screen moves to the QR state once both a
                // user id and IM login are present; otherwise it stays as it is.
                if(loggingInHint.getVisibility() == View.VISIBLE) //正在登录状态
                {
                    // 此处判断登录是否成功
                    if (!CommonUtils.getUserId().isEmpty() && ImLoginManager.isLoggedIn())
                    {
                        showState(qrParent);
                    }
                }
            }
        }
    }

    private void loadLocalIp()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Stays null if the lookup throws, which onPostExecute turns into a hidden IP
                // line.
                String ip = null;

                try
                {
                    ip = NetUtil.getLocalIpAddress();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                return ip;
            }

            @Override
            protected void onPostExecute(String s)
            {
                showLocalIp(s);
            }

            protected void showLocalIp(String localIp)
            {
                // The view may already be gone when the background lookup finishes, so a null view
                // is skipped.
                if (ipAddressView != null)
                {
                    if (localIp == null)
                    {
                        ipAddressView.setVisibility(View.GONE);
                        // The text is cleared as well as hidden so a stale address is never shown
                        // again.
                        ipAddressView.setText("");
                    } else
                    {
                        ipAddressView.setVisibility(View.VISIBLE);
                        ipAddressView.setText(String.format("IP:%s", localIp));

                        try
                        {
                            boolean isWifi = NetUtil.isWifiConnected(App.getContext());
                            int lengthTopBottom = (int) getResources().getDimension(R.dimen.y18);
                            int drawablePadding = (int) getResources().getDimension(R.dimen.y2);

                            if (isWifi)
                            {
                                Drawable leftDrawable = getResources().
                                        getDrawable(R.drawable.ic_net_type_wifi);
                                // setCompoundDrawables draws nothing without bounds; these make a
                                // square of side y18 shifted down by y2, e.g. y18 = 18 px and y2 =
                                // 2 px give bounds (0, 2, 18, 20).
                                leftDrawable.setBounds(0, drawablePadding, lengthTopBottom,
                                        lengthTopBottom + drawablePadding);
                                // The icon goes in the third slot, so it is drawn after the text,
                                // at its right.
                                ipAddressView.setCompoundDrawables(null, null,
                                        leftDrawable, null);
                            } else
                            {
                                Drawable leftDrawable = getResources().
                                        getDrawable(R.drawable.ic_net_type_other);
                                leftDrawable.setBounds(0, drawablePadding, lengthTopBottom,
                                        lengthTopBottom + drawablePadding);
                                ipAddressView.setCompoundDrawables(null, null, leftDrawable, null);
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }

    private void initData()
    {
        loadLocalIp();

        // Must be set before generateQrCode, which reads both fields.
        userId = SelfContact.getInstance().getUserId();
        showName = SelfContact.getInstance().getShowName();

        deviceNameView.setText(showName); //显示自己的名称
        deviceIdView.setText("设备码：" + userId);

        generateQrCode();

        displayItems = new ArrayList<>();

        ContactTribeUtils.registerListeners();
        ContactTribeUtils.registerListeners();

        contacts = ContactTribeUtils.getContacts();
        tribes = ContactTribeUtils.getTribes();

        displayItems.addAll(contacts);
        displayItems.addAll(tribes);

        adapter = new RemoteDeviceAdapter(this, displayItems);
        // Stable ids let the RecyclerView keep row identity, and focus with it, across
        // notifyDataSetChanged.
        adapter.setHasStableIds(true);

        adapterObserver = new RecyclerView.AdapterDataObserver()
        {

            @Override
            public void onChanged()
            {
                // An empty list shows contactsListView; a non-empty one hides it only once a user
                // id and IM login exist, leaving the current state otherwise.
                if (adapter.getItemCount() == 0)
                {
                    contactsListView.setVisibility(View.VISIBLE);
                }
                else
                {
                    if(CommonUtils.getUserId().isEmpty() ||
                            !ImLoginManager.isLoggedIn())
                    {
                        // 未登录时保持当前状态
                    }
                    else //已登陆
                    {
                        contactsListView.setVisibility(View.GONE);
                    }
                }
            }
        };

        adapter.registerAdapterDataObserver(adapterObserver);

        // Set after the observer is registered so the first data change is already seen.
        contactsList.setAdapter(adapter);

        // Removes the "<userId>head" preference entry for each contact in the freshly loaded list.
        for (Object item : displayItems)
        {
            if(item instanceof IYWDBContact)
            {
                PreferenceStore.getInstance().remove(((IYWDBContact) item).getUserId() + "head");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ClickEvent event)
    {
        // Fetched before the loop so a tribe present before but missing now can be detected.
        List<IYWDBContact> latestContacts = ContactTribeUtils.getContacts();
        List<YWTribe> latestTribes = ContactTribeUtils.getTribes();

        for (Object item : displayItems)
        {
            if (item instanceof YWTribe)
            {
                YWTribe tribe = (YWTribe) item;

                // Relies on YWTribe equality: a tribe from the old list absent from the new one
                // gets 0 stored under its tribe id.
                if (!latestTribes.contains(tribe))
                {
                    PreferenceStore.getInstance().putValue(String.valueOf(tribe.getTribeId()), 0);
                }
            }
        }

        // Refills the list the adapter already holds rather than creating a new one, so the
        // adapter sees the new items.
        displayItems.clear();
        displayItems.addAll(latestContacts);
        displayItems.addAll(latestTribes);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Called on every resume; starting an already running service only delivers another start
        // request to it.
        startRenderingService();

        // Page start here is matched by page end in onPause so analytics times each visit.
        MobclickAgent.onPageStart("电视主页");
        MobclickAgent.onResume(this);
    }

    private void startRenderingService()
    {
        Intent renderingIntent = new Intent(this, RenderingService.class);
        startService(renderingIntent);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        MobclickAgent.onPageEnd("电视主页");
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Menu opens the settings screen and Back closes this one; false is returned for every
        // key, so no key is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            startActivity(new Intent(NewTVMainActivity.this, TVSetActivity.class));
        } else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }

        return false;
    }

    /**
     * Shared by every QR failure path: makes the failure text visible and sets the create-failed
     * message.
     */
    private void showQrError()
    {
        if (failedView.getVisibility() != View.VISIBLE)
        {
            failedView.setVisibility(View.VISIBLE);
        }

        failedView.setText(R.string.create_QRcode_failed);
    }

    private void generateQrCode()
    {
        // An empty user id cannot produce QR content, so the error is shown without building an
        // encoder.
        if (userId.isEmpty())
        {
            showQrError();
        }
        else
        {
            int w = com.talletia.ifun.base.utils.CommonUtils.getScreenWidth(NewTVMainActivity.this);
            int h = com.talletia.ifun.base.utils.CommonUtils.getScreenHeight(NewTVMainActivity.this);
            int w2h = w < h ? w : h;
            // The code is a quarter of the shorter screen side, e.g. 1920 × 1080 gives 1080 / 4 =
            // 270 px.
            int size = w2h * 1 / 4;

            try
            {
                qrEncoder = new QrCodeEncoder(this, buildQrContent(), size);

                Bitmap qrBitmap = qrEncoder.encodeAsBitmap();

                // A null bitmap is handled like a WriterException: the encoder is dropped and the
                // error text shown.
                if (qrBitmap == null)
                {
                    qrEncoder = null;
                    showQrError();
                }
                else
                {
                    failedView.setVisibility(View.GONE);
                    //创建二维码
                    ((ImageView) findViewById(R.id.QRcode)).setImageBitmap(qrBitmap);
                }
            } catch (WriterException e)
            {
                qrEncoder = null;
                showQrError();
            }
        }
    }

    private String buildQrContent()
    {
        // Fields are joined with '|', e.g. user id "abc" and name "Living Room" give
        // "TUITUI|abc|Living Room".
        return "TUITUI|" + userId + "|" + showName;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.RefreshEvent event)
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Sticky, so a selection posted before this activity registered is still delivered during
     * register in onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.SelectionEvent event)
    {
        if(event.selected && contactsList != null)
        {
            showState(qrParent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ProgressEvent event)
    {
        float total;
        float downloaded;

        // A non-negative position means a download is running; a negative one closes the dialog.
        if (event.position >= 0)
        {
            // The dialog is built once per download, so its maximum is taken from the first
            // event's duration and not updated later.
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
                progressDialog.setTitle("下载中，请稍等...");
                progressDialog.setIcon(R.drawable.icon_ifun);
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax((int) event.duration);
                progressDialog.show();
            }

            progressDialog.setProgress((int) event.position);
            // Byte counts are shown in MB, e.g. duration 5242880 and position 1048576 display
            // "1.00M/5.00M".
            total = ((float) event.duration / 1024) / 1024;
            downloaded = ((float) event.position / 1024) / 1024;
            progressDialog.setProgressNumberFormat(String.format("%.2fM/%.2fM", downloaded, total));
        }
        else
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                // Cleared so the next download builds a fresh dialog with its own maximum.
                progressDialog = null;
            }
        }

    }

    @Override
    public void onTrimMemory(int level)
    {
        // TRIM_MEMORY_MODERATE (60) and TRIM_MEMORY_COMPLETE (80) finish the activity; lower
        // levels keep it alive.
        if (level >= TRIM_MEMORY_MODERATE)
        {
            finish();
        }

        super.onTrimMemory(level);
    }

    private void openChat(String userId)
    {
        startActivity(new Intent(NewTVMainActivity.this, TVChatContentActivity.class).putExtra("userid", userId));
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; each connectivity change reloads the
     * IP line, since the address or network type may have changed.
     */
    class ConnectivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                loadLocalIp();
            }
        }
    }
}
