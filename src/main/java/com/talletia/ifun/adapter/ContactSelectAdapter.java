/*
 * Lists IM contacts as rows with a display name, the user id and a tap-to-toggle check icon. The
 * picked user ids are recorded in a set that callers read through getSelectedIds. The set, not the
 * row views, holds the selection, so it survives row recycling: each bind redraws the icon from
 * the set, and the click listener flips both the set and the icon. A null contact list yields an
 * empty list.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.mobileim.contact.IYWDBContact;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ContactTribeUtils;

import java.util.HashSet;
import java.util.List;

public class ContactSelectAdapter extends BaseAdapter
{
    private Context context;
    private List<IYWDBContact> contacts;
    /**
     * User ids of checked rows, kept in a HashSet so each contact appears at most once.
     * getSelectedIds returns this live set rather than a copy.
     */
    private HashSet<String> selectedIds;


    public ContactSelectAdapter(Context context, List<IYWDBContact> contacts)
    {
        this.context = context;
        this.contacts = contacts;
        this.selectedIds = new HashSet<>();
    }

    public HashSet<String> getSelectedIds()
    {
        return selectedIds;
    }

    @Override
    public int getCount()
    {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return contacts == null ? null : contacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.create_trible_item, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.contacts_name);
        TextView id = (TextView) convertView.findViewById(R.id.contacts_id);
        final ImageView chooseIcon = (ImageView) convertView.findViewById(R.id.iv_choose);

        if (contacts != null)
        {
            final String userId = contacts.get(position).getUserId();
            id.setText(userId);
            // When getDisplayName hands back the id itself, the name view shows the id; otherwise
            // it shows the remark.
            String remark = ContactTribeUtils.getDisplayName(userId);
            if (!userId.equals(remark))
            {
                name.setText(remark);
            }
            else
            {
                name.setText(userId);
            }
            // The icon is set from the set on every bind, because a recycled row may still show
            // the previous contact's state.
            chooseIcon.setImageResource(selectedIds.contains(userId) ? R.drawable.choosed : R.drawable.unchoose);
            // A new listener replaces the previous one on each bind. This way a recycled row
            // toggles the id it now shows, not the one it showed before.
            chooseIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (selectedIds.contains(userId))
                    {
                        chooseIcon.setImageResource(R.drawable.unchoose);
                        selectedIds.remove(userId);
                    }
                    else
                    {
                        chooseIcon.setImageResource(R.drawable.choosed);
                        selectedIds.add(userId);
                    }
                }
            });

        }
        return convertView;
    }

    private class ViewHolder
    {
        TextView nameView;
        TextView idView;
        ImageView chooseIcon;
    }
}
