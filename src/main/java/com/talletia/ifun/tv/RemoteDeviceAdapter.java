/*
 * Binds a caller-owned list of contacts and groups to focusable tiles of avatar and name. The name
 * is followed by the unread count kept in PreferenceStore under the sender's id. A tile's click
 * starts TVChatContentActivity with the sender's id and whether it is a group. The adapter only
 * reads the list; whoever fills it must call notifyDataSetChanged.
 */
package com.talletia.ifun.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.util.PreferenceStore;

import java.util.List;

/**
 * The phones (IM contacts) and groups bound to this TV, with the count of unseen casts each;
 * OK opens that sender's casts in TVChatContentActivity.
 */
public class RemoteDeviceAdapter extends RecyclerView.Adapter<RemoteDeviceAdapter.Holder> {
    private final Context context;
    private final List<Object> items;

    public RemoteDeviceAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        // Hashes the same string getId returns, so equal ids give equal item ids; different ids
        // can still share a hash.
        return getId(items.get(position)).hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static String getId(Object item) {
        // Every item must be a YWTribe or an IYWDBContact, or the cast fails. Groups give their
        // numeric id as a string, contacts their user id.
        return item instanceof YWTribe ? String.valueOf(((YWTribe) item).getTribeId()) : ((IYWDBContact) item).getUserId();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setFocusable(true);
        layout.setBackgroundResource(R.drawable.header_selector);
        // The height is fixed at 200 pixels; the width fills one grid column.
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        ImageView head = new ImageView(context);
        layout.addView(head, new LinearLayout.LayoutParams(120, 120));
        TextView name = new TextView(context);
        name.setTextColor(Color.WHITE);
        name.setSingleLine(true);
        layout.addView(name);
        return new Holder(layout, head, name);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Object item = items.get(position);
        final String id = getId(item);
        final boolean tribe = item instanceof YWTribe;
        // The stored value must be an Integer. It is 0 when nothing is kept for this id, and a
        // count of 5 shows as "name (5)".
        int unread = (Integer) PreferenceStore.getInstance().getValue(id, 0);
        String name = tribe ? ((YWTribe) item).getTribeName() : ContactTribeUtils.getDisplayName(id);
        holder.name.setText(unread > 0 ? name + " (" + unread + ")" : name);
        // Groups never load an avatar, so they always show the default head. Contacts with a null
        // or empty avatar URL show it too.
        String avatar = tribe ? null : ContactTribeUtils.getContactAvatar(id);
        if (avatar != null && !avatar.isEmpty()) {
            ImageLoader.getInstance().displayImage(avatar, holder.head);
        } else {
            holder.head.setImageResource(R.drawable.tv_user_head);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries "userid" and "istribe", the keys TVChatContentActivity is
                // opened with here.
                context.startActivity(new Intent(context, TVChatContentActivity.class)
                        .putExtra("userid", id).putExtra("istribe", tribe));
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView head;
        final TextView name;

        Holder(View itemView, ImageView head, TextView name) {
            super(itemView);
            this.head = head;
            this.name = name;
        }
    }
}
