package com.talletia.ifun.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.message.CommentMessageActivity;
import com.talletia.ifun.activity.message.FansMessageActivity;
import com.talletia.ifun.activity.message.PraiseMessageActivity;
import com.talletia.ifun.activity.newlogin.LoginNewActivity;
import com.talletia.ifun.adapter.MessageListAdapter;
import com.talletia.ifun.adapter.MessageListAdapter.MessageItem;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.manager.NoOpUnreadStatsListener;
import com.talletia.ifun.manager.UnreadStatsManager;
import com.talletia.ifun.manager.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageFragment extends BaseFragment {

    private RelativeLayout titleLayout;
    private RecyclerView recyclerView;
    private MessageListAdapter messageAdapter;

    private List<MessageItem> items;
    private MessageItem fansItem;
    private MessageItem commentItem;
    private MessageItem praiseItem;
    private MessageItem extraItem;

    private UnreadStatsManager.StatsListener messageCountListener = new NoOpUnreadStatsListener() {
        @Override
        public void onStatsLoaded(int charCount, int favorCount, int commentCount, int extraCount) {
            super.onStatsLoaded(charCount, favorCount, commentCount, extraCount);
            fansItem.unreadCount = charCount > 99 ? 99 : charCount;
            praiseItem.unreadCount = favorCount > 99 ? 99 : favorCount;
            commentItem.unreadCount = commentCount > 99 ? 99 : commentCount;
            messageAdapter.notifyDataSetChanged();
        }
    };
    private void reserved() {
    }

    @Override
    protected String getPageName() {
        return "消息模块Fragment";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initItems();
    }

    private void initItems() {
        fansItem = new MessageItem(0, R.drawable.ic_message_fans,
                getString(R.string.message_fans),
                0, true, false);

        commentItem = new MessageItem(1, R.drawable.ic_message_reply,
                getString(R.string.message_comments),
                0, true, false);

        praiseItem = new MessageItem(2, R.drawable.ic_message_beizan,
                getString(R.string.message_praised),
                0, true, false);

        items = new ArrayList<>();
        items.add(fansItem);
        items.add(commentItem);
        items.add(praiseItem);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message, container, false);
        initRecyclerView(rootView);
        initTitleBar(rootView);
        initAdapter();
        registerMessageListener();
        return rootView;
    }

    private void initTitleBar(View rootView) {
        int height = CommonUtils.getStatusBarHeight(getContext());

        if (height <= 0) {
            height = CommonUtils.dpToPx(getContext(), 25);
        }

        if (Build.VERSION.SDK_INT >= 19) {
            titleLayout = findView(rootView, R.id.frag_message_top_title);
            ViewGroup.LayoutParams params = titleLayout.getLayoutParams();

            if (params != null) {
                params.height += height;
                titleLayout.setLayoutParams(params);
                titleLayout.setPadding(0, height, 0, 0);
            }
        }
    }

    private void registerMessageListener() {
        UnreadStatsManager.getInstance().addListener(messageCountListener);
        UnreadStatsManager.getInstance().loadStats();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UnreadStatsManager.getInstance().removeListener(messageCountListener);
        EventBus.getDefault().unregister(this);
    }

    private void initRecyclerView(View rootView) {
        recyclerView = findView(rootView, R.id.message_fragment_recyclerview);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false);

        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void initAdapter() {
        messageAdapter = new MessageListAdapter(items);
        recyclerView.setAdapter(messageAdapter);

        messageAdapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    Intent intentToLogin = new Intent(getContext(), LoginNewActivity.class);
                    startActivity(intentToLogin);
                    return;
                }

                MessageItem messageItem = messageAdapter.getItem(position);

                if (messageItem == null) return;

                switch (messageItem.itemId) {
                    case 0: {
                        Intent intentToFans = new Intent(getContext(), FansMessageActivity.class);
                        startActivity(intentToFans);
                        break;
                    }

                    case 1: {
                        Intent intentToComments = new Intent(getContext(), CommentMessageActivity.class);
                        startActivity(intentToComments);
                        break;
                    }

                    case 2: {
                        Intent intentToPraised = new Intent(getContext(), PraiseMessageActivity.class);
                        startActivity(intentToPraised);
                        break;
                    }

                    default: {
                        ToastDialogs.showErrorToast(getContext(), messageItem.title, Toast.LENGTH_SHORT);
                        break;
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.LoginTypeEvent event) {
        UnreadStatsManager.getInstance().loadStats();
    }
}
