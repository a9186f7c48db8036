/*
 * A list dialog that sits at the bottom of the screen and spans its full width. Each row shows the
 * label of an Item2 item, with a cancel row below. Tapping a row passes that item's label and
 * position to the ItemClickListener; cancel and touching outside both dismiss. The data methods
 * all work on the one adapter created with the dialog, and initViews attaches that adapter to the
 * RecyclerView when the dialog is first created.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.R;

import java.util.List;

/**
 * 底部列表选项的dialog
 */

public class BottomListDialog<T extends BottomListDialog.Item2>  extends Dialog{

    private TextView vTvCancel;
    private RecyclerView vRecyclerView;

    private ItemClickListener onItemClickListener;
    /**
     * The adapter is created with the field, not in onCreate, so data can be passed in before the
     * first show. initViews then attaches this same instance.
     */
    private BottomListDialog<T>.ItemAdapter<T> mAdapter = new ItemAdapter<>(null);



    public BottomListDialog(@NonNull Context context ) {
        super(context,R.style.share_dialog);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView; requesting it after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_dialog);
        initViews();
    }

    private void initViews() {
        vTvCancel = (TextView) findViewById(R.id.list_dialog_cancel_tv);
        vTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomListDialog.this.dismiss();
            }
        });

        vRecyclerView = (RecyclerView) findViewById(R.id.list_dialog_recyclerView);
        vRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));

        // The row is looked up by position at click time, and only its label and position go to
        // the listener. With no listener set, clicks do nothing.
        mAdapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(mAdapter.getItem(position).getLabel(), position);
            }
        });
        vRecyclerView.setAdapter(mAdapter);
    }

    public void setListDatas(List<T> itemList){
        if (itemList == null || mAdapter == null) {
            return;
        }
        // Replaces the list: it clears the current items and then adds the new ones. A null list
        // leaves the current items unchanged, whereas addListDatas appends to them.
        mAdapter.getData().clear();
        mAdapter.addItems(itemList);
    }

    public void addListDatas(List<T> itemList){
        if (itemList == null || mAdapter == null) {
            return;
        }
        mAdapter.addItems(itemList);
    }

    public void addData(T item){
        if (item == null || mAdapter == null) {
            return;
        }
        mAdapter.addItem(item);
    }

    public List<T> getListDatas(){
       return mAdapter != null ? mAdapter.getData() : null;
    }

    @Override
    public void show() {
        // Runs on every show, after super.show has built the window. It anchors the window at the
        // bottom, makes it full width and content height, and removes the decor view's padding so
        // the list reaches the screen edges.
        super.show();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            View decorView = window.getDecorView();
            decorView.setPadding(0, 0, 0, 0);
            window.setAttributes(params);
        }
    }

    public void setOnItemClickListener(ItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(String label, int position);
    }

    /**
     * A non-static inner adapter whose rows use list_dialog_item. The type parameter T here is its
     * own and is separate from the dialog's T.
     */
    private class ItemAdapter<T extends Item2> extends BaseRecyclerViewAdapter<T, BaseRecyclerViewAdapter.BaseViewHolder> {

        public ItemAdapter(List<T> list) {
            super(list, R.layout.list_dialog_item);
        }

        @Override
        public void convert(T item, BaseViewHolder holder, int position) {
            ((TextView) (holder.getView(R.id.list_dialog_item_tv))).setText(String.valueOf(item.getLabel()));
        }
    }

    /**
     * The simplest item: the label is a public field, given in the constructor, and getLabel
     * returns it.
     */
    public static class SimpleItem extends Item2{
        public String label;

        public SimpleItem(String label) {
            this.label = label;
        }

        @Override
        public String getLabel() {
            return label;
        }
    }

    /**
     * The base type for list items; only the label it returns is shown and passed to the click
     * listener.
     */
    public static abstract class Item2{
        public abstract String getLabel();
    }

}
