/*
 * Shows a list of image locations as cells of a RecyclerView grid. The height of each cell comes
 * from the screen width, the column count and a 5dp gap between columns. Data arrives through
 * setPictures, each image loads through ImageLoader2 with an empty-image placeholder, and taps go
 * to an AdapterView-style item listener.
 */
package com.talletia.ifun.DiscoveryModual.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talletia.imagepicker.ImageLoader2;
import com.talletia.ifun.R;

import java.util.List;

/**
 *图片网格适配器
 */
public class PictureGridAdapter extends RecyclerView.Adapter<PictureGridAdapter.PictureViewHolder> {
    private Context context;
    private List<String> pictures;
    private AdapterView.OnItemClickListener itemClickListener;
    private int columnCount;
    /**
     * Pixel sizes worked out once in the constructor; a different screen width or column count
     * needs a new adapter.
     */
    private int screenWidth, totalSpacing, itemHeight,halfSpacing,itemSpacing;

    /**
     * Worked example: screen width 1080px, density 3, three columns. 5dp becomes 15px, so
     * totalSpacing is 2*15 = 30 and itemHeight is (1080-30)/3 = 350; halfSpacing is 30/3/2 = 5 and
     * itemSpacing is 10. A columnCount of zero makes the divisions throw.
     */
    public PictureGridAdapter(Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        float size = 5.0f; //dp
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        //dp转px的值
        size = TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
        totalSpacing = (int) ((columnCount -1) * size);//总的间距
        //适配高度
        itemHeight = (screenWidth  - totalSpacing ) / columnCount ;
        halfSpacing = totalSpacing / columnCount / 2 ;
        itemSpacing = totalSpacing/columnCount ;
    }

    /**
     * 设置数据
     * @param pictures 数据
     */
    public void setPictures(List<String> pictures) {
        // Only stores the list; the caller must notify the adapter for the grid to redraw. A null
        // list shows as empty.
        this.pictures = pictures;
    }

    @Override
    public PictureGridAdapter.PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPictureHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PictureGridAdapter.PictureViewHolder holder, int position) {
        bindPicture(holder, position);
    }

    @Override
    public int getItemCount() {
        return pictures == null? 0 : pictures.size();
    }

    private PictureViewHolder createPictureHolder (ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.item_picture_grid_view, parent, false);

        PictureViewHolder pictureViewHolder = new PictureViewHolder(convertView);

        return pictureViewHolder;
    }

    private void bindPicture(final PictureViewHolder holder, final int position) {

        //设置图片
        ImageLoader2.load(holder.pictureView, pictures.get(position),R.drawable.ic_image_empty);

    //设置图片的高度
        applyItemHeight(holder.pictureView,position);
        holder.pictureView.setTag(position);
        holder.pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null)
                    itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), -1);
            }
        });
    }

    /**
     * 设置图片点击事件
     * @param l
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        this.itemClickListener = l;
    }

    class PictureViewHolder extends RecyclerView.ViewHolder {
        public ImageView pictureView;

        public PictureViewHolder (View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.item_picture_grid_view_iv_picture);
        }
    }


    /**
     * Forces the cell height to itemHeight. Existing layout params are kept and changed; when none
     * exist, new ones fill the width of the column.
     */
    private void applyItemHeight(ImageView imageView, int position) {

        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) imageView.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        } else {
            layoutParams.height = itemHeight;
        }

        imageView.setLayoutParams(layoutParams);
    }
}
