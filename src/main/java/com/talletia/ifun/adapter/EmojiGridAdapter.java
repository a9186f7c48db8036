/*
 * Supplies a GridView with one ImageView per drawable resource id in emojiIds. Cells are recycled
 * through a ViewHolder stored in the view tag. Each cell's height is reset on every bind to a
 * third of the grid's current height.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talletia.ifun.R;

import java.util.List;

public class EmojiGridAdapter extends BaseAdapter {
	
	/**
	 * Holds drawable resource ids; getItem returns the id boxed as an Integer.
	 */
	private List<Integer> emojiIds;
    private Context context;

    public EmojiGridAdapter(Context context, List<Integer> emojiIds) {
        this.context = context;
        this.emojiIds = emojiIds;
    }

    @Override
    public int getCount() {
        return emojiIds.size();
    }

    @Override
    public Object getItem(int position) {
        return emojiIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            // The layout is inflated against the parent without attaching, so the ImageView inside
            // receives layout params that can be resized below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_emoji,
            		parent, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.iconView.setImageResource(emojiIds.get(position));
        ViewGroup.LayoutParams layoutParams = vh.iconView.getLayoutParams();
        if (null != layoutParams) {
        	// For example, a grid 360px tall gives each icon a height of 120px. While the grid has
        	// not been laid out, its height is 0 and so is the icon's.
        	layoutParams.height = parent.getHeight() / 3; // GridView一般有3行
        	vh.iconView.setLayoutParams(layoutParams);
        }
        return convertView;
    }
    
    /**
     * Caches the single ImageView found in item_emoji.
     */
    class ViewHolder {
    	ImageView iconView;
    	
    	public ViewHolder(View convertView) {
    		iconView = (ImageView) convertView.findViewById(R.id.iv_item_emoji);
    	}
    }
}
