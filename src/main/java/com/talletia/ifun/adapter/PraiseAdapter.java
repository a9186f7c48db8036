/*
 * Keeps PraiseAvatarAdapter's data list filled from pages of PraiseListItemBean: replaceData
 * clears the list and then appends, and appendData adds a page and redraws.
 */
package com.talletia.ifun.adapter;

import android.content.Context;

import com.talletia.ifun.DiscoveryModual.adapter.PraiseAvatarAdapter;
import com.talletia.ifun.bean.PraiseListResultBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The likers' avatars of PraiseView: PraiseAvatarAdapter whose list can be replaced or extended.
 */
public class PraiseAdapter extends PraiseAvatarAdapter {

    public PraiseAdapter(Context context) {
        super(new ArrayList<PraiseListResultBean.PraiseListItemBean>());
    }

    public void replaceData(List<PraiseListResultBean.PraiseListItemBean> list) {
        data.clear();
        appendData(list);
    }

    public void appendData(List<PraiseListResultBean.PraiseListItemBean> list) {
        // A null page adds nothing but still triggers notifyDataSetChanged, so replaceData(null)
        // leaves an empty, redrawn list.
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }
}
