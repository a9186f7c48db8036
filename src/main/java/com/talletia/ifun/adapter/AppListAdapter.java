/*
 * Binds each AppBean to an item_online row, showing its name and an icon. The icon is loaded from
 * a remote URL through Universal Image Loader when the bean has one, and otherwise comes from a
 * drawable resource. The constructor passes its list both to the base adapter and to the items
 * field.
 */
package com.talletia.ifun.adapter;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;
import com.talletia.ifun.bean.AppBean;

import java.util.List;

public class AppListAdapter extends BaseRecyclerViewAdapter<AppBean, BaseRecyclerViewAdapter.BaseViewHolder> {
    private List<AppBean> items;
    public AppListAdapter(List<AppBean> appBeans) {
        super(appBeans, R.layout.item_online);
        items=appBeans;
    }


    @Override
    public void convert(AppBean item, BaseViewHolder holder, int position) {
        // The bean is read from items by position rather than from the item argument. items is the
        // same list handed to super, so both name the same element.
        AppBean appBean = items.get(position);
        ImageView icon = (ImageView) holder.getView(R.id.item_online_iv_icon);
        TextView name = (TextView) holder.getView(R.id.item_online_tv_name);
        // An empty or null icon URL selects the local resource id from getIconRes instead of a
        // network load.
        if (!TextUtils.isEmpty(appBean.getIconUrl())){
            ImageLoader.getInstance()
                .displayImage(appBean.getIconUrl(), icon);
        }else{
            icon.setImageResource(appBean.getIconRes());
        }
        name.setText(appBean.getName());
    }
}
