/*
 * Shows the bound contacts and groups as a five-column grid and rebuilds it whenever a
 * MessageSyncEvent arrives while the fragment is resumed. The fragment owns the items list and
 * hands that same instance to RemoteDeviceAdapter, so refresh only refills the list and notifies
 * the adapter.
 */
package com.talletia.ifun.tv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talletia.ifun.R;
import com.talletia.ifun.bus.event.MessageSyncEvent;
import com.talletia.ifun.im.ContactTribeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The cast history tab: the bound phones and groups with their unseen casts; OK opens the
 * sender's casts (TVChatContentActivity).
 */
public class HistoryFragment extends Fragment {
    /**
     * Shared with the adapter by reference; contacts come first, then groups.
     */
    private final List<Object> items = new ArrayList<>();
    private RemoteDeviceAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setId(R.id.firstFocus);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        adapter = new RemoteDeviceAdapter(getActivity(), items);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing only between onResume and onPause limits refreshes to when the tab is
        // visible; the direct refresh(null) then picks up any changes posted while it was paused.
        EventBus.getDefault().register(this);
        refresh(null);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(MessageSyncEvent event) {
        // The event itself is ignored and may be null; each call rebuilds the whole list.
        // onCreateView must have run first, since the adapter is created there.
        items.clear();
        items.addAll(ContactTribeUtils.getContacts());
        items.addAll(ContactTribeUtils.getTribes());
        adapter.notifyDataSetChanged();
    }
}
