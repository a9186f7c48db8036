/*
 * Binds the items of a visibility-choice list: each row shows a checked or unchecked icon from
 * isSelected, plus a name and an explanation. Layout and holder handling come from
 * BaseRecyclerViewAdapter.
 */
package com.talletia.ifun.DiscoveryModual.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.bean.UnPublishDynamicBean;

import java.util.List;

public class DynamicVisibilityAdapter extends BaseRecyclerViewAdapter<UnPublishDynamicBean.DynamicVisibility, BaseRecyclerViewAdapter.BaseViewHolder> {

    public DynamicVisibilityAdapter(List<UnPublishDynamicBean.DynamicVisibility> data) {
        super(data, R.layout.choose_dynamic_visibility_item);
    }

    @Override
    public void convert(UnPublishDynamicBean.DynamicVisibility dynamicVisibility, BaseViewHolder baseViewHolder, int i) {
        // The icon follows isSelected on every bind, so after changing the flag a notify call is
        // needed to redraw it.
        ImageView imageView = (ImageView) baseViewHolder.getView(R.id.choose_dynamic_visibility_item_checked_iv);
        if(dynamicVisibility.isSelected){
            imageView.setImageResource(R.drawable.check_true);
        }else{
            imageView.setImageResource(R.drawable.check_false);
        }

        TextView textView_one = (TextView) baseViewHolder.getView(R.id.choose_dynamic_visibility_item_name_tv);
        textView_one.setText(dynamicVisibility.getName());

        TextView textView_two = (TextView) baseViewHolder.getView(R.id.choose_dynamic_visibility_item_explain_tv);
        // explain is read as a field, while the name comes from getName().
        textView_two.setText(dynamicVisibility.explain);
    }
}
