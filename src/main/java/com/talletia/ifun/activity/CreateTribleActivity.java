/*
 * Lets the user pick bound devices and create a chatting group from them through the IM tribe
 * service. Contacts from ContactTribeUtils fill a selectable list, and the confirm button runs
 * createTribe, which reads the adapter's selected ids. Tribe creation and a profile lookup for the
 * same users are sent one after the other, and the activity finishes at once. As a result, their
 * callbacks report only through logs and application-context toasts. compareVersion decides from
 * each member's profile whether that device is too old for group messages.
 */
package com.talletia.ifun.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.cloud.contact.YWProfileInfo;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeType;
import com.alibaba.mobileim.tribe.YWTribeCreationParam;
import com.talletia.ifun.R;
import com.talletia.ifun.adapter.ContactSelectAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.view.CommonTitleView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// 创建群组
public class CreateTribleActivity extends BaseUiActivity {
    private CommonTitleView titleView;

    private List<IYWDBContact> contacts;

    private ContactSelectAdapter contactAdapter;

    @Override
    protected String getPageName() {
        // Page name supplied to BaseUiActivity.
        return "创建群组";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_trible);
        initViews();
    }

    private void initViews() {
        titleView = (CommonTitleView) findView(R.id.activity_title_view);
        TextView noContact = (TextView) findViewById(R.id.no_contact);
        ListView list = (ListView) findViewById(R.id.list);
        Button confirm = (Button) findViewById(R.id.confirm);
        contacts = ContactTribeUtils.getContacts();
        contactAdapter = new ContactSelectAdapter(this, contacts);
        list.setAdapter(contactAdapter);
        // The no-contact notice is only ever turned on, and only when the list is empty when the
        // screen is created.
        if (contacts.isEmpty()) {
            noContact.setVisibility(View.VISIBLE);
        }
        titleView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTribe();
            }
        });
    }

    /**
     * Three outcomes: selected ids send the group request; no selection while contacts exist shows
     * a toast and keeps the screen; no contacts at all simply closes it.
     */
    private void createTribe() {
        HashSet<String> ids = contactAdapter.getSelectedIds();
        if (ids != null && !ids.isEmpty()) {
            YWIMCore imCore = ImCoreHolder.getImCore();
            // A missing IM core or tribe service ends the screen with a connection-failure toast
            // and sends nothing.
            if (imCore == null) {
                ToastDialogs.showWhiteToast(CreateTribleActivity.this, "网络连接失败，请退出后重试~~");
                finish();
            } else if (imCore.getTribeService() == null) {
                ToastDialogs.showWhiteToast(CreateTribleActivity.this, "网络连接失败，请退出后重试~~");
                finish();
            } else {
                YWTribeCreationParam tribeParam = new YWTribeCreationParam();
                tribeParam.setTribeName("我的亲友圈");
                tribeParam.setTribeType(YWTribeType.CHATTING_GROUP);
                // Copies the selected set into a list, which both setUsers and fetchUserProfiles
                // receive; its order follows HashSet iteration.
                List<String> users = new ArrayList<String>();
                for (String id : ids) {
                    users.add(id);
                }
                tribeParam.setUsers(users);
                imCore.getTribeService().createTribe(new IWxCallback() {
                    @Override
                    public void onSuccess(Object... objects) {
                        // On success the first callback argument is cast to the new tribe, whose
                        // id, name and member count are only logged.
                        YWTribe tribe = (YWTribe) objects[0];
                        tribe.getTribeId();
                        Logger2.debug("zyf", "create tribe success " + tribe.getTribeId() + " " + tribe.getTribeName()
                                + " " + tribe.getMemberCount());
                    }

                    @Override
                    public void onProgress(int i) {
                    }

                    @Override
                    public void onError(int i, String s) {
                        Logger2.debug("zyf", "create tribe error " + s);
                        // Uses the application context because this activity has normally finished
                        // by the time the result arrives.
                        ToastDialogs.showWhiteToast(App.getApplication(), "群组创建失败，请重试！");
                    }
                }, tribeParam);
                // 提示尚不支持群组消息的旧版本设备
                imCore.getContactService().fetchUserProfiles(users, new IWxCallback() {

                    @Override
                    public void onSuccess(Object... arg0) {
                        @SuppressWarnings("unchecked")
                        List<YWProfileInfo> profiles = (List<YWProfileInfo>) arg0[0];
                        // A null profile list shows no toasts; otherwise each profile is checked
                        // on its own, so several old devices give several toasts.
                        if (profiles != null) {
                            for (YWProfileInfo info : profiles) {
                                String vs = info.extra;
                                Logger2.debug("zyf create tribe", "profile success " + vs);
                                // extra is read as the member's version string and compared part by
                                // part with "3.9.0". A null, empty, "{}" or smaller value gets a
                                // per-member toast saying an upgrade is needed for tribe messages.
                                if (vs != null && !vs.isEmpty() && !vs.equals("{}") && (compareVersion(vs, "3.9.0") >= 0)) {
                                    continue;
                                } else {
                                    ToastDialogs.showCustomToast(App.getApplication(),
                                            ContactTribeUtils.getContactNickname(info.userId) + "需要升级版本后才能接收群组消息", 1);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(int arg0) {
                    }

                    @Override
                    public void onError(int arg0, String arg1) {
                        Logger2.debug("zyf create tribe", "profile error");
                    }
                });
                // Finishes right after sending both requests, without waiting for either callback.
                finish();
            }
        } else if (!contacts.isEmpty()) {
            // The screen stays open so the user can still pick a device.
            ToastDialogs.showWhiteToast(CreateTribleActivity.this, "至少要选一个设备哦~~");
        } else {
            finish();
        }
    }

    /**
     * Compares dot-separated numeric versions part by part, padding the shorter one with zeros.
     * For example, 3.10.0 against 3.9.0 gives 1 because 10 > 9, and 3.9 against 3.9.0 gives 0. Any
     * part that fails to parse falls back to plain string order.
     */
    static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                int x = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
                int y = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
                if (x != y) {
                    return x < y ? -1 : 1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            // Reached for values such as 3.9.0-beta, or an empty part; String.compareTo then
            // returns the character difference or length difference, not only -1, 0 or 1.
            return a.compareTo(b);
        }
    }
}
