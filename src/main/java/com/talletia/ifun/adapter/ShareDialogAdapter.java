/*
 * Feeds a grid with one cell per ShareContentBean. Each cell is a centred TextView whose top
 * compound drawable is the bean's icon resource and whose text is its type name. getItem and
 * getShareContent return the same bean, so a click handler can look up the chosen target by its
 * position.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.talletia.ifun.bean.ShareContentBean;

import java.util.List;

/**
 * The share targets of ShareDialog's grid: icon above name, each cell a TextView built in code.
 */
public class ShareDialogAdapter extends BaseAdapter {
    private final Context context;
    private final List<ShareContentBean> shareContents;

    public ShareDialogAdapter(Context context, List<ShareContentBean> shareContents, GridView gridView) {
        this.context = context;
        this.shareContents = shareContents;
    }

    public ShareContentBean getShareContent(int position) {
        return shareContents.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero cells, so the grid shows nothing instead of failing.
        return shareContents == null ? 0 : shareContents.size();
    }

    @Override
    public Object getItem(int position) {
        return getShareContent(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView item = (TextView) convertView;
        // Gravity and the 20px vertical padding are set only when a cell is first built; recycled
        // cells keep them and only get new text and a new icon.
        if (item == null) {
            item = new TextView(context);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 20, 0, 20);
        }
        ShareContentBean bean = getShareContent(position);
        item.setText(bean.getShareTypeName());
        item.setCompoundDrawablesWithIntrinsicBounds(0, bean.getShareIconRes(), 0, 0);
        return item;
    }
}
