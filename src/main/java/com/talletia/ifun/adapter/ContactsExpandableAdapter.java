/*
 * Drives an expandable contacts screen where each group is a list holding IM contacts
 * (IYWDBContact) or tribes (YWTribe), with group headers titled from groupTitles plus the child
 * count. A contact row shows its remark or a prompt and opens a remark dialog on tap; its action
 * button makes that contact the current remote player. A tribe row opens the tribe manager and can
 * likewise become the remote player. Choosing a player posts a NameEvent on the default EventBus
 * and finishes the host, so the context must be an Activity. Remark edits flow through
 * showRemarkDialog, bindRemarkDialog and saveContactRemark, which stores them locally and on the
 * IM server.
 */
package com.talletia.ifun.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.RemoteMediaPlayer;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.ManageTribleActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ImCoreHolder;
import com.talletia.ifun.im.ImLoginManager;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class ContactsExpandableAdapter extends BaseExpandableListAdapter
{
    private Context context;
    /**
     * One inner list per group, and an inner list may mix both item types. An element of any other
     * type gets no text or listeners in getChildView.
     */
    private List<List<?>> childLists;
    /**
     * Indexed in parallel with childLists. A title is drawn only when both lists reach the group's
     * index.
     */
    private List<String> groupTitles;

    public ContactsExpandableAdapter(Context context, List<List<?>> childLists, List<String> groupTitles)
    {
        this.childLists = childLists;
        this.groupTitles = groupTitles;
        this.context = context;
    }

    @Override
    public int getGroupCount()
    {
        return childLists == null ? 0 : childLists.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        int count = 0;
        // Bounds-checked, so an out-of-range group or a null inner list counts as 0 children
        // instead of throwing.
        if (groupPosition >= 0 && groupPosition < childLists.size())
        {
            List childList = childLists.get(groupPosition);
            count = childList == null ? 0 : childList.size();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // Returns the inner child list itself as the group object, not its title.
        return childLists.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Returns null for any out-of-range position or null inner list rather than throwing.
        Object child = null;
        if (groupPosition >= 0 && groupPosition < childLists.size())
        {
            List childList = childLists.get(groupPosition);
            if (childList != null && childPosition >= 0 && childPosition < childList.size())
            {
                child = childList.get(childPosition);
            }
        }
        return child;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions, which shift when the lists change, so they are reported as
        // unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.contacts_group_item, parent, false);
        }

        // Tags keyed by the two layout ids record the row's positions. A group row stores -1 as
        // its child position, a value no child row has.
        convertView.setTag(R.layout.contacts_group_item, groupPosition);
        convertView.setTag(R.layout.contacts_item, -1);

        TextView textView = (TextView)convertView.findViewById(R.id.title);
        if (groupTitles != null && childLists != null &&
                groupPosition < groupTitles.size() && groupPosition <childLists.size())
        {
            // For a group titled "Friends" with three children, the header reads "Friends[3]".
            textView.setText(groupTitles.get(groupPosition) + "[" + getChildrenCount(groupPosition) + "]");
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.contacts_item, parent, false);
        }
        ImageView iconView = (ImageView)convertView.findViewById(R.id.contacts_head);
        LinearLayout detailView = (LinearLayout) convertView.findViewById(R.id.nick_name);
        TextView titleView = (TextView) convertView.findViewById(R.id.contacts_name);
        final TextView idView = (TextView) convertView.findViewById(R.id.contacts_id);
        Button actionButton = (Button) convertView.findViewById(R.id.btn_contacts_share);

        convertView.setTag(R.layout.contacts_group_item, groupPosition);
        convertView.setTag(R.layout.contacts_item, childPosition);

        // All views and listeners are set again here, because convertView may come from another
        // child.
        if (childLists != null && groupPosition < childLists.size())
        {
            List childList = childLists.get(groupPosition);
            if (childList != null && childPosition < childList.size())
            {
                Object obj = childList.get(childPosition);
                if (obj instanceof IYWDBContact)
                {
                    final IYWDBContact contact = (IYWDBContact)obj;
                    final String id = contact.getUserId();
                    iconView.setImageResource(R.drawable.icon_tv);

                    idView.setText(id);
                    final String remark = ContactTribeUtils.getDisplayName(id);
                    // getDisplayName gives back the id when no remark exists. In that case the
                    // title shows a prompt inviting the user to add a remark.
                    if (!id.equals(remark))
                    {
                        titleView.setText(remark);
                    }
                    else
                    {
                        titleView.setText("点我添加备注名");
                    }
                    detailView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The remark variable holds the current display name, which the dialog
                            // shows as the edit box hint.
                            showRemarkDialog(contact, remark);
                        }

                    });
                    actionButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Installs a remote player aimed at this contact, posts its user id,
                            // and closes the host Activity; the cast requires the context to be an
                            // Activity.
                            PlayerManager.getInstance().setPlayer(new RemoteMediaPlayer(contact));
                            EventBus.getDefault().post(new EventMessage.NameEvent(id));
                            ((Activity) context).finish();
                        }
                    });
                }
                else if (obj instanceof YWTribe)
                {
                    final YWTribe tribe = (YWTribe) obj;
                    // The tribe name goes into the id view, while the title view holds a manage
                    // prompt.
                    final String id = tribe.getTribeName();
                    iconView.setImageResource(R.drawable.ic_trible_black);
                    idView.setText(id);
                    titleView.setText("点我管理该群");
                    detailView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            openTribeManager(tribe.getTribeId());
                        }
                    });
                    actionButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            PlayerManager.getInstance().setPlayer(new RemoteMediaPlayer(tribe));
                            // The event carries the numeric tribe id as text, whereas a contact
                            // row sends its user id.
                            EventBus.getDefault().post(new EventMessage.NameEvent(String.valueOf(tribe.getTribeId())));
                            ((Activity) context).finish();
                        }
                    });

                }
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    private class ContactViewHolder
    {
        RelativeLayout rootLayout;
        LinearLayout subLayout;
        TextView titleView;
        TextView detailView;
        Button actionButton;
        ImageView iconView;
    }


    private void openTribeManager(long tribeId)
    {
        // Starts fetching the tribe's members from the server, then opens the manager screen with
        // the id under the "tribeid" extra.
        ContactTribeUtils.fetchTribeMembersFromServer(tribeId);
        context.startActivity(new Intent(context, ManageTribleActivity.class).putExtra("tribeid", tribeId));
    }

    private void showRemarkDialog(final IYWDBContact contact, final String id)
    {
        // Runs the IM auto login first, since the save path later calls the IM contact service.
        ImLoginManager.autoLogin();
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(context).inflate(R.layout.change_remark, null);
        bindRemarkDialog(dialog, view, contact, id);
        dialog.setView(view);
        Window window = dialog.getWindow();
        // The dialog is shown only when it has a window. The dim-behind flag with dimAmount 0.1
        // darkens the screen behind the centered dialog only slightly.
        if (window != null)
        {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.dimAmount = 0.1f;
            window.setAttributes(layoutParams);
            dialog.show();
        }
    }


    private void bindRemarkDialog(final Dialog dialog, View view, final IYWDBContact contact, final String id)
    {
        LinearLayout cancel = (LinearLayout) view.findViewById(R.id.cancel);
        final EditText detail = (EditText) view.findViewById(R.id.name);
        Button saveButton = (Button) view.findViewById(R.id.confirm);
        // The id parameter receives the current display name, which becomes the hint.
        detail.setHint(id);
        // The keyboard action and the save button apply the same rule. The trimmed text must be
        // non-empty; otherwise a toast asks for a name and the dialog stays open.
        detail.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
                    {
                        String remark = detail.getText().toString().trim();
                        if (remark.isEmpty())
                        {
                            ToastDialogs.showWhiteToast(App.getApplication(), "快起个名字 一 一+");
                            return false;
                        }
                        saveContactRemark(contact, remark, id);
                        // notifyDataSetChanged makes getChildView run again, so each row looks up
                        // its display name anew.
                        notifyDataSetChanged();
                        dialog.dismiss();
                        // Returning false lets the editor's default action handling go ahead after
                        // the save.
                        return false;
                    }
                }
        );
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String remark = detail.getText().toString().trim();
                if (remark.isEmpty())
                {
                    ToastDialogs.showWhiteToast(App.getApplication(), "快起个名字 一 一+");
                    return;
                }
                saveContactRemark(contact, remark, id);
                notifyDataSetChanged();
                dialog.dismiss();
            }

        });
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel only closes the dialog, so nothing is saved.
                dialog.dismiss();
            }
        });
    }



    private void saveContactRemark(final IYWDBContact contact, final String remark, String id)
    {
        final String userId = contact.getUserId();
        // The remark is stored locally under the key userId + "remark" before the server call,
        // whatever that call's outcome.
        PreferenceStore.getInstance().putValue(userId + "remark", remark);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        // If the active player is a remote player whose device address equals this user id, it is
        // replaced by a new RemoteMediaPlayer built from the same contact.
        if (player != null && player.getPlayerType().equals("remote_player") &&
                player.getDeviceAddress().equals(String.valueOf(userId)))
        {
            PlayerManager.getInstance().setPlayer(new RemoteMediaPlayer(contact));
        }
        // Sends the remark to the IM contact service with the app key literal. Both outcomes are
        // only logged, so a server error leaves the local remark in place.
        ImCoreHolder.getImCore().getContactService().chgContactRemark(userId, "YOUR_APP_KEY", remark,
                new IWxCallback()
                {
                    @Override
                    public void onSuccess(Object... objects)
                    {
                        Logger2.debug("ifunlog", userId + remark + " change showname success ");
                    }

                    @Override
                    public void onError(int i, String s)
                    {
                        Logger2.debug("ifunlog", userId + remark + " change showname error " + i + s);
                    }

                    @Override
                    public void onProgress(int i)
                    {

                    }
                });
    }
}
