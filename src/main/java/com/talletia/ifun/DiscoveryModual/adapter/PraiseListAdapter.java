/*
 * Lists users with avatar and nickname. Follow and unfollow requests go through FocusApi. When a
 * request succeeds, the item's follow flag is set, its row is refreshed and the change is posted
 * on EventBus.
 */
package com.talletia.ifun.DiscoveryModual.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.http.BaseHttpResultBean;
import com.talletia.http.MessageHttpCallback;
import com.talletia.ifun.DiscoveryModual.api.FocusApi;
import com.talletia.ifun.DiscoveryModual.api.FocusRequester;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.bean.PraiseListResultBean;
import com.talletia.util.ViewUtil;

import java.util.List;

public class PraiseListAdapter extends BaseRecyclerViewAdapter<PraiseListResultBean.PraiseListItemBean, BaseRecyclerViewAdapter.BaseViewHolder> {
    /**
     * Created on the first follow or unfollow request and reused for later ones.
     */
    private FocusApi focusApi;
    private Context context;
    public PraiseListAdapter(Context context, List<PraiseListResultBean.PraiseListItemBean> attentionList ) {
        super(attentionList, R.layout.praise_list_item);
        this.context = context;
    }

    @Override
    public void convert(final PraiseListResultBean.PraiseListItemBean item, final BaseViewHolder holder, int position) {

        ViewUtil.loadDefaultAvatar((ImageView) holder.getView(R.id.praise_list_item_avatar), item.headUrl);
        ((TextView)holder.getView(R.id.praise_list_item_name)).setText(item.nickName);


    }


    /**
     * Asks FocusApi to follow item.uid; only onSuccess is overridden here, so the local state
     * changes only after a successful reply.
     */
    private void followUser(final PraiseListResultBean.PraiseListItemBean item) {
        if (item != null) {
            if (focusApi == null) {
                focusApi = new FocusRequester();
            }

            focusApi.addFocus(item.uid, new MessageHttpCallback<BaseHttpResultBean>(){

                @Override
                public void onSuccess(BaseHttpResultBean data) {
                    updateFollowState(item, true);
                }

            });
        }
    }

    private void unfollowUser(final PraiseListResultBean.PraiseListItemBean item) {
        if (item != null) {
            if (focusApi == null) {
                focusApi = new FocusRequester();
            }

            focusApi.cancelFocus(item.uid, new MessageHttpCallback<BaseHttpResultBean>(){
                @Override
                public void onSuccess(BaseHttpResultBean data) {
                    updateFollowState(item, false);
                }
            });

        }
    }

    /**
     * Used by both requests. It sets the flag, then redraws the row at its data index plus the
     * header count if the item is still listed. It always posts a FlagMessageEvent with the flag
     * and uid, so any EventBus subscriber can update.
     */
    private void updateFollowState(PraiseListResultBean.PraiseListItemBean item, boolean flag) {
        item.setIsFocused(flag);
        int index = getData().indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index + getHeaderCount());
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(new EventMessage.FlagMessageEvent(flag, item.uid));
    }

}
