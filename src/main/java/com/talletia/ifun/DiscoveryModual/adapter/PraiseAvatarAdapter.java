/*
 * Binds each user of a praise list to a row that shows only that user's avatar, loaded from
 * headUrl through ViewUtil; the base adapter holds the data list and the row layout.
 */
package com.talletia.ifun.DiscoveryModual.adapter;

import android.widget.ImageView;

import com.talletia.ifun.R;
import com.talletia.ifun.bean.PraiseListResultBean;
import com.talletia.util.ViewUtil;

import java.util.List;

public class PraiseAvatarAdapter extends BaseRecyclerViewAdapter<PraiseListResultBean.PraiseListItemBean, BaseRecyclerViewAdapter.BaseViewHolder> {

    public PraiseAvatarAdapter(List<PraiseListResultBean.PraiseListItemBean> praiseList) {
        super(praiseList, R.layout.dynamic_detail_praise_item);
    }

    @Override
    public void convert(PraiseListResultBean.PraiseListItemBean item, BaseViewHolder holder, int position) {

        ImageView imageView = (ImageView) holder.getView(R.id.dynamic_detail_praise_item_image);
        ViewUtil.loadDefaultAvatar(imageView, item.headUrl);
    }
}
