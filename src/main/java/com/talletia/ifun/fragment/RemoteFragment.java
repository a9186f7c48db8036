/*
 * Shows remote playback targets (contacts and tribes) in a pull-to-refresh list and lets the user
 * pick one as the current player. The devices field is the adapter's backing list, so each refill
 * is followed by notifyDataSetChanged. updateState picks one of five screens (device list, no
 * device, remote unavailable, not logged in, no network) from network, MAC registration, user
 * login and IM login state. Selecting a row either disconnects the remote player already pointing
 * at it, or installs a new RemoteMediaPlayer, posts a NameEvent and closes the host activity.
 */
package com.talletia.ifun.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseWebviewActivity;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.activity.newlogin.RegisterActivity;
import com.talletia.ifun.adapter.DmrListAdapter;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.manager.UserManager;
import com.talletia.ifun.model.MacIsRegisterModelImpl;
import com.talletia.util.stats.EventReporter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class RemoteFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private View rootView;
    private SwipeRefreshLayout refreshLayout;       // 长连接列表
    private SwipeRefreshLayout exceptionRefreshLayout;  // 异常连接
    private ListView listView;
    private DmrListAdapter adapter;
    /**
     * Shared with the adapter as its data, so clearing or refilling it changes what the list shows
     * once the adapter is notified.
     */
    private List<Object> devices = new ArrayList<>();
    private LinearLayout exceptionLayout;
    private TextView noNetText;
    private View noLoginLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated once and kept, so a view rebuilt after a back-stack return reuses
        // the same hierarchy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.remote_dmr_fragment, container, false);
        }
        // A view can have only one parent, so the kept root is detached from its old container
        // first; adding it again while attached would throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // initViews runs on every view creation, refilling the device list and rebinding listeners
        // on the kept views.
        initViews();
        // IM login is started each time the view is built; updateState shows the list only once
        // ImLoginManager reports a login.
        ImLoginManager.autoLogin();
        return rootView;
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findView(rootView, R.id.frag_remote_dmr_refresh);
        listView = (ListView) findView(rootView, R.id.listview);
        exceptionRefreshLayout = (SwipeRefreshLayout) findView(rootView, R.id.frag_remote_dmr_refresh_exception);
        noLoginLayout = findView(rootView, R.id.no_login_ll);
        rootView.findViewById(R.id.remote_register_tv).setOnClickListener(this);
        rootView.findViewById(R.id.remote_login_tv).setOnClickListener(this);
        exceptionLayout = (LinearLayout) findView(rootView, R.id.exception);
        noNetText = (TextView) findView(rootView, R.id.no_net_tv);
        TextView bindHelp = (TextView) findView(rootView, R.id.bind_remote_help);
        // Tribes are added before contacts, so group entries come first on this initial fill.
        devices.clear();
        devices.addAll(ContactTribeUtils.getTribes());
        devices.addAll(ContactTribeUtils.getContacts());
        adapter = new DmrListAdapter(getActivity(), devices);
        listView.setAdapter(adapter);
        // Runs after the adapter is set, so the empty or non-empty decision uses the list just
        // filled.
        updateState();
        exceptionRefreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnRefreshListener(this);
        bindHelp.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.remote_register_tv:
                startActivity(new Intent(getContext(), RegisterActivity.class));
                break;
            case R.id.remote_login_tv:
                startActivity(new Intent(getContext(), LoginNewActivity.class));
                break;
            // Opens the remote-binding guide in the in-app web view.
            case R.id.bind_remote_help:
                BaseWebviewActivity.start(getContext(), "http://www.help.example/ifun/doc/longDistanceGuide.html");
                break;
        }
    }

    // 更新页面
    private void updateState() {
        if (NetUtil.isNetworkAvailable(getContext())) {
            // Because && binds tighter than ||, this reads as (state is neither REGISTER nor
            // ERROR) or the user is logged in. Example: state REGISTER with no user login gives
            // false and the not-logged-in screen; the same state with a user login moves on to the
            // IM checks.
            if (MacIsRegisterModelImpl.MacRegisterState.REGISTER != MacIsRegisterModelImpl.getInstance().getRegisterState()
                    && MacIsRegisterModelImpl.MacRegisterState.ERROR != MacIsRegisterModelImpl.getInstance().getRegisterState()
                    || UserManager.getInstance().isLoggedIn()) {
                // IM login is checked before the list: without it the list stays hidden even when
                // devices are cached.
                if (!ImLoginManager.isLoggedIn()) {
                    showUnavailable();
                } else if (devices.size() > 0) {
                    // 有 设备可以操作
                    setListVisible(true);
                } else {
                    showNoDevice();
                }
            } else {
                // MAC处于REGISTER或ERROR状态且用户未登录时，显示未登录页面
                showNotLoggedIn();
            }
        } else {
            showNoNetwork();
        }
    }

    /**
     * Only redraws existing rows, and does nothing before initViews has created the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // 点击设备处理方法
    private void selectItem(int pos) {
        // Maps the row to the id a remote player keeps as its device address: a contact's user id,
        // a tribe's numeric id as text, or an empty string for any other row type.
        Object object = adapter.getItem(pos);
        String selectedUserId;
        if (object instanceof IYWDBContact) {
            selectedUserId = ((IYWDBContact) object).getUserId();
        } else if (object instanceof YWTribe) {
            selectedUserId = String.valueOf(((YWTribe) object).getTribeId());
        } else {
            selectedUserId = "";
        }
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        // 点击的设备已是当前的远程播放器时断开连接
        if (player != null && "remote_player".equals(player.getPlayerType()) && player.getDeviceAddress().equals(selectedUserId)) {
            Logger2.debug("DK", "当前点击设备已经是连接状态,断开Remote连接");
            PlayerManager.getInstance().setPlayer(null);
            EventBus.getDefault().post(new EventMessage.NameEvent(null));
            refreshList();
            return;
        }
        // Any other row replaces the current player, whatever its type, with a remote player built
        // from the row object.
        PlayerManager.getInstance().setPlayer(new RemoteMediaPlayer(object));
        // 界面变化
        ((ChooseDMRActivity) this.getActivity()).refreshDevices();
        trackClick(object);
        // 通知远程的界面变化
        EventBus.getDefault().post(new EventMessage.NameEvent(selectedUserId));
        // Closing comes last, after the player switch, the tracking call and the event post.
        finishActivity();
    }

    private void trackClick(Object object) {
        // Anything that isn't a contact, tribes included, is reported as remoteTribe.
        String type = object instanceof IYWDBContact ? "remote" : "remoteTribe";
        EventReporter.reportDmrConnect(getContext(), "click", type, "false", "TuiTui");
    }

    // 刷新所有设备
    public void reloadDevices() {
        // Unlike initViews, contacts go first here, so row order after a reload differs from the
        // first fill.
        devices.clear();
        devices.addAll(ContactTribeUtils.getContacts());
        devices.addAll(ContactTribeUtils.getTribes());
        PlayerManager.getInstance().connectRemotePlayer();
        updateState();
        adapter.notifyDataSetChanged();
    }

    // 刷新页面
    public void reload(boolean reLogin) {
        // With reLogin, tribes and contacts are requested again; without it only the screen state
        // is recomputed from the current list.
        if (reLogin) {
            ContactTribeUtils.fetchAllTribes(null);
            ContactTribeUtils.refreshContacts();
        }
        updateState();
    }

    // 刷新页面
    @Override
    public void onRefresh() {
        resetConnection();
        updateState();
        // The spinner is stopped on both layouts, since either one may be the one showing.
        refreshLayout.setRefreshing(false);
        exceptionRefreshLayout.setRefreshing(false);
    }

    // 重置长连接
    public void resetConnection() {
        // Restarts IM login, releases the player and empties the list at once; the list stays
        // empty until it is refilled, for example by reloadDevices, while tribes and contacts are
        // requested again and a ShowEvent is posted.
        ImLoginManager.autoLogin();
        PlayerManager.getInstance().releasePlayer();
        devices.clear();
        adapter.notifyDataSetChanged();
        ContactTribeUtils.fetchAllTribes(null);
        ContactTribeUtils.refreshContacts();
        EventBus.getDefault().post(new EventMessage.ShowEvent());
    }

    private void setListVisible(boolean visible) {
        // The list and the exception layout always show opposite states, so pull-to-refresh works
        // on whichever screen is visible.
        refreshLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        exceptionRefreshLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void showNoNetwork() {
        setListVisible(false);
        noLoginLayout.setVisibility(View.GONE);
        // The three exception screens share one TextView; only its text and top icon change
        // between them.
        exceptionLayout.setVisibility(View.VISIBLE);
        noNetText.setText(getString(R.string.no_connection));
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_remote_no_net);
        if (icon != null) {
            // setCompoundDrawables needs explicit bounds, so the icon is sized to its intrinsic
            // dimensions first; the null check skips the icon when the resource can't be loaded.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            noNetText.setCompoundDrawables(null, icon, null, null);
        }
    }

    private void showNoDevice() {
        setListVisible(false);
        noLoginLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.VISIBLE);
        noNetText.setText(getString(R.string.no_remote_device_hint));
        // Uses the logging-in icon rather than the no-network one.
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_remote_logining);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            noNetText.setCompoundDrawables(null, icon, null, null);
        }
    }

    private void showUnavailable() {
        setListVisible(false);
        noLoginLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.VISIBLE);
        noNetText.setText(getString(R.string.remote_is_not_available));
        // Same icon as the no-network screen; only the text differs.
        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_remote_no_net);
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            noNetText.setCompoundDrawables(null, icon, null, null);
        }
    }

    private void showNotLoggedIn() {
        setListVisible(false);
        // Hides both the list and the exception layout and shows the register and login prompt,
        // whose buttons are wired in initViews.
        noLoginLayout.setVisibility(View.VISIBLE);
        exceptionLayout.setVisibility(View.GONE);
    }

}
