/*
 * Builds an ExpandableListView with two groups, current members and contacts outside the group,
 * backed by two lists that GroupedContactAdapter receives by reference. Each sticky
 * TribeMembersEvent refills both lists in place and refreshes the adapter. Registration comes last
 * in onCreate, because a sticky event is delivered during register and needs the adapter and the
 * list view to exist.
 */
package com.talletia.ifun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.adapter.GroupedContactAdapter;
import com.talletia.ifun.im.ContactTribeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One group (extra "tribeid"): its members, whose check removes them, and the other contacts,
 * whose check invites them. The member list comes from the TribeMembersEvent that
 * ContactTribeUtils posts after each fetch.
 */
public class ManageTribleActivity extends Activity {
    private final List<YWTribeMember> members = new ArrayList<>();
    private final List<IYWDBContact> others = new ArrayList<>();
    private GroupedContactAdapter adapter;
    private ExpandableListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, and the title is set only if a group is found for the id.
        long tribeId = getIntent().getLongExtra("tribeid", 0);
        YWTribe tribe = ContactTribeUtils.getTribe(String.valueOf(tribeId));
        if (tribe != null) {
            setTitle(tribe.getTribeName());
        }
        listView = new ExpandableListView(this);
        List<List<?>> groups = new ArrayList<>();
        groups.add(members);
        groups.add(others);
        // The group names are the section headings, in the same order as the lists in groups.
        adapter = new GroupedContactAdapter(this, tribeId, groups, Arrays.asList("群成员", "邀请好友"));
        listView.setAdapter(adapter);
        setContentView(listView);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMembers(EventMessage.TribeMembersEvent event) {
        members.clear();
        others.clear();
        if (event.getMembers() != null) {
            members.addAll(event.getMembers());
        }
        // Every contact whose user id matches no member goes into the second group. For example,
        // contacts A, B and C with member B give others A and C.
        for (IYWDBContact contact : ContactTribeUtils.getContacts()) {
            boolean member = false;
            for (YWTribeMember m : members) {
                member |= m.getUserId().equals(contact.getUserId());
            }
            if (!member) {
                others.add(contact);
            }
        }
        adapter.notifyDataSetChanged();
        // Both groups are expanded again after every refill.
        listView.expandGroup(0);
        listView.expandGroup(1);
    }
}
