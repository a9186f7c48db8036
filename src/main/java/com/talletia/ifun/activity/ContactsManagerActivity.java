/*
 * Shows bound devices and group chats in a two-group expandable list, and lets the user delete a
 * device, disband a group or start creating a group. Contacts and tribes come from
 * ContactTribeUtils and are held as list objects inside groupData, which is handed to the adapter;
 * a ClickEvent refills those same lists in place. Every adapter change, and every network,
 * visibility, toggle or selection event, ends in refreshEmptyState, which chooses between the
 * list, an empty hint and an error text. EventBus registration in onCreate is paired with
 * unregistration in onDestroy.
 */
package com.talletia.ifun.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.umeng.analytics.MobclickAgent;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.ContactsExpandableAdapter;
import com.talletia.ifun.base.utils.NetUtil;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.view.CommonTitleView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// 远程设备界面
public class ContactsManagerActivity extends BaseUiActivity {
    private ImageView addButton;
    private TextView emptyErrorText;

    private TextView emptyHintText;

    private View emptyLayout;

    /**
     * Prompt row shown over a non-empty list when there are contacts but no tribes.
     */
    private LinearLayout tribleHintLayout;

    private TextView createTribeButton;

    private ExpandableListView contactList;

    private ContactsExpandableAdapter adapter;

    private DataSetObserver dataSetObserver;

    /**
     * Same list object that initViews places at groupData index 0; the ClickEvent handler refills
     * it rather than replacing it.
     */
    private List<IYWDBContact> contacts;

    /**
     * Same list object that initViews places at groupData index 1; it is refilled in place like
     * contacts.
     */
    private List<YWTribe> tribes;

    /**
     * Adapter data: index 0 holds contacts and index 1 holds tribes, matching the group labels
     * built in initViews.
     */
    private List<List<?>> groupData;

    /**
     * Cache so buildHintText builds and colours the span only once.
     */
    private SpannableString hintText;

    private CommonTitleView titleView;

    /**
     * Analytics page name; onPageStart in onResume is paired with onPageEnd in onPause.
     */
    private static final String REMOTE_DEVICE_NAME = "远程设备";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_manager);
        initViews();
        bindListeners();
        // Registration comes after initViews because a sticky ClickEvent is delivered at
        // registration and needs groupData, the adapter and the views to exist.
        EventBus.getDefault().register(this);
        // The login state started here is what refreshEmptyState later reads through
        // isLoggedInOrLogging.
        ImLoginManager.autoLogin();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for a reload of contacts and tribes every time the page returns to the foreground,
        // not just on first creation.
        ContactTribeUtils.refreshContacts();
        ContactTribeUtils.fetchAllTribes(null);
        MobclickAgent.onPageStart(REMOTE_DEVICE_NAME);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(REMOTE_DEVICE_NAME);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, EventBus would keep calling the handlers on a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (adapter != null && dataSetObserver != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
    }

    private void initViews() {
        titleView = (CommonTitleView) findView(R.id.activity_title_view);
        addButton = (ImageView) findView(R.id.activity_contact_manager_title_add_image);
        emptyErrorText = (TextView) findViewById(R.id.empty_layout_error_tv);
        emptyHintText = (TextView) findViewById(R.id.empty_layout_hint_tv);
        emptyHintText.setText(buildHintText());
        emptyLayout = findViewById(R.id.empty_layout);
        tribleHintLayout = (LinearLayout) findViewById(R.id.trible_hint);
        createTribeButton = (TextView) findViewById(R.id.trible_create);
        contactList = (ExpandableListView) findViewById(R.id.list);
        contacts = ContactTribeUtils.getContacts();
        groupData = new ArrayList<List<?>>();
        // Order matters: contacts at 0 and tribes at 1 line up with the labels in groupItems and
        // with the group positions the long-press handler reads.
        groupData.add(0, contacts);
        tribes = ContactTribeUtils.getTribes();
        groupData.add(1, tribes);
        List<String> groupItems = new ArrayList<String>();
        groupItems.add(0, "已绑定设备");
        groupItems.add(1, "群组");
        adapter = new ContactsExpandableAdapter(this, groupData, groupItems);
        // Any notifyDataSetChanged on the adapter runs refreshEmptyState again through this
        // observer.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshEmptyState();
            }
        };
        adapter.registerDataSetObserver(dataSetObserver);
        contactList.setAdapter(adapter);
        // Expands every group, so both lists are open without a tap.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            contactList.expandGroup(i);
        // Called directly here, since no change notification has fired yet.
        refreshEmptyState();

    }

    private void refreshEmptyState() {
        // Only the thread time spent in the network check is measured and logged; it does not
        // change which view is shown.
        long time = SystemClock.currentThreadTimeMillis();
        // Decision order: no network shows a connect-first error; otherwise, logged in or logging
        // in shows the list or the empty hint; otherwise a service-unavailable error.
        if (NetUtil.isNetworkAvailable(this)) {
            time = SystemClock.currentThreadTimeMillis() - time;
            Log.i("WXT", "T2-T1:" + time);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyHintText.setVisibility(View.GONE);
            emptyErrorText.setVisibility(View.VISIBLE);
            emptyErrorText.setText("请先连接网络后再试");
            return;
        }
        if (ImLoginManager.isLoggedInOrLogging()) {
            // A login still in progress counts as available, so two empty lists show the hint
            // instead of an error.
            if (contacts.isEmpty() && tribes.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyErrorText.setVisibility(View.GONE);
                emptyHintText.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
                // With at least one item the list shows; for example, 2 contacts and 0 tribes
                // shows the tribe prompt, and 2 contacts and 1 tribe hides it.
                if (tribes.isEmpty()) {
                    tribleHintLayout.setVisibility(View.VISIBLE);
                } else {
                    tribleHintLayout.setVisibility(View.GONE);
                }
            }
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyHintText.setVisibility(View.GONE);
            emptyErrorText.setVisibility(View.VISIBLE);
            emptyErrorText.setText("远程服务暂不可用，请稍后再试");
        }
    }

    private void bindListeners() {
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishIfNotFinishing();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPopup();
            }
        });
        contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Each item view carries its group and child positions as tags keyed by the two
                // item layout ids; a child position of -1 marks a group header, which gets no
                // popup.
                int groupPosition = (Integer) view.getTag(R.layout.contacts_group_item);
                int childPosition = (Integer) view.getTag(R.layout.contacts_item);
                if (childPosition != -1) {
                    Object child = adapter.getChild(groupPosition, childPosition);
                    if (child != null) {
                        // The child's type picks the action: a contact gets the delete popup keyed
                        // by user id, a tribe gets the disband popup keyed by tribe id.
                        if (child instanceof IYWDBContact) {
                            showDeleteContactPopup(((IYWDBContact) child).getUserId(), view);
                        } else if (child instanceof YWTribe) {
                            showDisbandGroupPopup(((YWTribe) child).getTribeId(), view);
                        }
                    }
                }
                // Returns true even for headers, so every long press is consumed.
                return true;
            }
        });
        createTribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the creation screen directly, without the no-contacts check that
                // bindCreateTribeClick applies.
                startActivity(new Intent(ContactsManagerActivity.this, CreateTribleActivity.class));

                com.talletia.util.CommonUtils.showMessage(ContactsManagerActivity.this, "remote_manager_create_group");
            }
        });
    }

    // 联系人改变事件更新联系人显示
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleMessage(EventMessage.ClickEvent event) {
        Log.i("ddd", "010101010101010101010101010101");
        // Clears groupData and refills the existing contacts and tribes lists from
        // ContactTribeUtils, then puts them back at indices 0 and 1, so the group order stays the
        // same as in initViews.
        groupData.clear();
        contacts.clear();
        contacts.addAll(ContactTribeUtils.getContacts());
        tribes.clear();
        tribes.addAll(ContactTribeUtils.getTribes());
        groupData.add(0, contacts);
        groupData.add(1, tribes);
        // The notification also fires the registered observer, so refreshEmptyState runs from
        // there as well as on the next line.
        adapter.notifyDataSetChanged();
        refreshEmptyState();
        // Groups are expanded again after the reload, so both stay open.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            contactList.expandGroup(i);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.VisibleChangeEvent event) {
        // A page that becomes visible retries login and both reloads before redrawing; a hidden
        // page only redraws.
        if (event.visible) {
            ImLoginManager.autoLogin();
            ContactTribeUtils.fetchAllTribes(null);
            ContactTribeUtils.refreshContacts();
        }
        refreshEmptyState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ToggleEvent event) {
        // Same retry as the visibility event, gated on enabled instead of visible.
        if (event.enabled) {
            ImLoginManager.autoLogin();
            ContactTribeUtils.fetchAllTribes(null);
            ContactTribeUtils.refreshContacts();
        }
        refreshEmptyState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.SelectionEvent event) {
        // Only a selected event redraws; an unselected one is ignored.
        if (event.selected) {
            refreshEmptyState();
        }
    }

    /**
     * Focusable popup below the long-pressed row: a tap anywhere on its content deletes the
     * contact by user id, and any dismissal restores the window alpha.
     */
    private void showDeleteContactPopup(final String userId, View anchor) {
        View view = LayoutInflater.from(this).inflate(R.layout.delete_contact_dialog, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Dims the activity to 0.6 while the popup is up; the dismiss listener below sets it back
        // to 1, whether the popup closes by tap, outside touch or back.
        setWindowAlpha(0.6f);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(anchor);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ContactTribeUtils.deleteContact(userId, null);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    /**
     * Reuses the delete popup layout with its text changed to the disband label and a gray
     * background; a tap disbands the tribe by id.
     */
    private void showDisbandGroupPopup(final long tribeId, View anchor) {
        View view = LayoutInflater.from(this).inflate(R.layout.delete_contact_dialog, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        setWindowAlpha(0.6f);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText("解散该群");
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.my_gray));
        // The popup is moved up 25 dp, so it overlaps the bottom of the row instead of sitting
        // fully below it.
        popupWindow.showAsDropDown(anchor, 0, -CommonUtils.dpToPx(this, 25.0f));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ContactTribeUtils.disbandTribe(tribeId, null);
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    /**
     * Fixed 120 by 62 dp menu placed 10 dp from the right and 67 dp from the top of the window
     * that addButton belongs to; unlike the row popups, it does not dim the activity.
     */
    private void showAddPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.bind_contacts, null);
        PopupWindow popupWindow = new PopupWindow(contentView, CommonUtils.dpToPx(this, 120.0f),
                CommonUtils.dpToPx(this, 62.0f));
        bindCreateTribeClick(contentView, popupWindow);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(addButton, Gravity.RIGHT | Gravity.TOP, CommonUtils.dpToPx(this, 10.0f),
                CommonUtils.dpToPx(this, 67.0f));
    }

    /**
     * With no bound device, the create entry only shows a hint dialog; in both cases the menu is
     * dismissed and showMessage is called.
     */
    private void bindCreateTribeClick(View contentView, final PopupWindow popupWindow) {
        TextView createTribeText = (TextView) contentView.findViewById(R.id.create_trible);
        createTribeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contacts.isEmpty()) {
                    showCreateHintDialog();
                } else {
                    startActivity(new Intent(ContactsManagerActivity.this, CreateTribleActivity.class));
                }
                popupWindow.dismiss();
                com.talletia.util.CommonUtils.showMessage(ContactsManagerActivity.this, "remote_manager_create_group");
            }
        });
    }

    /**
     * Single-button notice saying a device must be bound first; its confirm area only closes the
     * dialog.
     */
    private void showCreateHintDialog() {
        final Dialog dialog = new Dialog(this, R.style.new_dialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.not_tuitui_dialog, null);
        TextView tv = (TextView) layout.findViewById(R.id.tips);
        tv.setText("绑定设备后才可以创建群组");
        RelativeLayout confirmLayout = (RelativeLayout) layout.findViewById(R.id.confirm);
        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Adds FLAG_DIM_BEHIND and writes the alpha into the window attributes; nothing is done when
     * getWindow returns null.
     */
    private void setWindowAlpha(float alpha) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            lp.alpha = alpha;
            window.setAttributes(lp);
        }
    }

    // 将提示文字中的关键词标为红色
    private CharSequence buildHintText() {
        // Built on the first call; later calls return the cached span.
        if (hintText == null) {
            String text = getString(R.string.phone_remote_list_hint);
            hintText = new SpannableString(text);
            int begin = 0;
            String tuituiTxt = "多屏推推";
            int length = tuituiTxt.length();
            // Each pass colours one keyword occurrence opaque red and moves begin past it, so
            // later occurrences are found in turn; the loop ends at the first search that does not
            // return a positive index.
            while (begin <= text.length()) {
                int n = text.indexOf(tuituiTxt, begin);
                if (n > 0) {
                    begin = n + length;
                    hintText.setSpan(new ForegroundColorSpan(0xffff0000), n, n + length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else
                    break;
            }
            String tipsStr = "友情提示：";
            // Only the first occurrence of the tips label is coloured.
            int n = text.indexOf(tipsStr);
            if (n > 0) {
                begin = n + tipsStr.length();
                hintText.setSpan(new ForegroundColorSpan(0xffff0000), n, begin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return hintText;
        } else {
            return hintText;
        }
    }
}
