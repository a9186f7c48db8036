/*
 * Backs a grid of picked images. It keeps an ordered list of image paths, capped at maxCount, and
 * shows one cell per path plus a trailing add-image tile while the cap is not reached. Every
 * position check compares against the current list size, so the add tile is the cell just after
 * the last image and disappears once the list is full. Adding stops at the cap. Removal and clear
 * edit the list. The drag callbacks reorder the list and report the add tile as fixed.
 */
package com.talletia.ifun.DiscoveryModual.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talletia.imagepicker.ImageLoader2;
import com.talletia.ifun.R;
import com.talletia.ifun.view.handygridview.listener.OnItemMovedListener;

import java.util.ArrayList;
import java.util.List;

public class PublishImageAdapter extends BaseAdapter implements OnItemMovedListener {
    /**
     * Returned in place of a path for the add tile position.
     */
    private static final String ADD_IMAGE_TAG = "this is add_image";
    private int maxCount;
    private ArrayList<String> imagePaths;
    private LayoutInflater inflater;
    private ImageView addImageView;
    /**
     * One add tile view, built once and returned for every add position; it is not recycled
     * through convertView.
     */
    private View addImageItemView;

    public static final int VIEW_TYPE_ADD = 0;

    public PublishImageAdapter(Context context, int maxCount) {
        if (context == null) {
            return;
        }
        this.maxCount = maxCount;
        this.inflater = LayoutInflater.from(context);
        this.imagePaths = new ArrayList<>();

        // create the add image view, it will only be used by getView method.
        addImageItemView = inflater.inflate(R.layout.publish_dynamic_image_item, null);
        addImageView = (ImageView) addImageItemView.findViewById(R.id.publish_dynamic_image_item_image);
        addImageView.setScaleType(ImageView.ScaleType.CENTER);
    }

    public ArrayList<String> getPaths() {
        return imagePaths;
    }

    /**
     * Remove all the selected images
     */
    public void clearPaths() {

        if (imagePaths != null) {
            imagePaths.clear();
        }
    }

    public int getSelectedCount() {

        return imagePaths == null || imagePaths.isEmpty() ? 0 : imagePaths.size();
    }

    /**
     * Append images to the end of image list
     * @param paths
     */
    public void addPaths(List<String> paths) {

        if (paths != null && !paths.isEmpty()) {
            int addCount = 0;
            for (String path : paths) {
                if (tryAddPath(path)) {
                    addCount++;
                } else {
                    break;
                }
            }

            if (addCount > 0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Try to append one image path, then refresh the grid view.
     * @param path
     */
    public void addPath(String path) {

        if (tryAddPath(path)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Try to append one image path if the current number of images have not reached the max allowed count.
     * @param path the image path to be appended.
     * @return true if the image is added into the list, false otherwise.
     */
    private boolean tryAddPath(String path) {

        boolean added = false;
        if (imagePaths.size() < maxCount) {
            imagePaths.add(path);
            added = true;
        }
        return added;
    }

    /**
     * Removes only the first equal path, and refreshes even when nothing matched.
     */
    public void removePath(String path) {
        imagePaths.remove(path);
        notifyDataSetChanged();
    }

    /**
     * Remove images from the image path list.
     * @param paths
     */
    public void removePaths(List<String> paths) {

        if (paths != null && !paths.isEmpty()) {

            // When the given paths cover the whole list and the counts match, the list is cleared
            // in one step; otherwise each path removes its first equal entry.
            if (imagePaths.containsAll(paths) && imagePaths.size() == paths.size()) {
                imagePaths.clear();
                notifyDataSetChanged();
            } else {
                for (String path : paths) {
                    imagePaths.remove(path);
                }
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    @Override
    public int getCount() {

        // One extra cell for the add tile until the cap: with maxCount 9, three images give 4
        // cells and nine images give 9.
        return imagePaths.size() == maxCount ? maxCount : imagePaths.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        String imagePath = getPathAt(position);

        return imagePath;
    }



    /**
     * Under the cap, the position equal to the image count is the add tile and yields the marker;
     * any other position must index a real path.
     */
    public String getPathAt(int position) {
        String imagePath = "";

        int imageCount = imagePaths.size();
        if (imageCount < maxCount && position == imageCount) {
            imagePath = ADD_IMAGE_TAG;
        } else {
            imagePath = imagePaths.get(position);
        }

        return imagePath;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Add image placeholder item as a different view type to all the selected images.
     */
    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        int imageCount = imagePaths.size();
        // 0 marks the add tile, matching VIEW_TYPE_ADD, and 1 marks an image cell;
        // getViewTypeCount returns 2 to cover both.
        return imageCount < maxCount && position == imageCount ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The add tile ignores convertView and always returns the shared view, so an image cell's
        // view is never reused for it.
        if (getItemViewType(position) == 0) {
            addImageView.setImageResource(R.drawable.ic_add_image);
            return addImageItemView;
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.publish_dynamic_image_item, null);
                ImageItemHolder holder = new ImageItemHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.publish_dynamic_image_item_image);
                convertView.setTag(holder);
            }
            ImageItemHolder holder = (ImageItemHolder) convertView.getTag();
            String imagePath = getPathAt(position);

            ImageLoader2.loadThumbnail(holder.image, imagePath,R.drawable.ic_image_empty);
        }
        return convertView;
    }

    class ImageItemHolder {
        public ImageView image;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Removing first shifts later items left, so toPosition applies to the shortened list; the
        // grid is not notified here.
        String path = imagePaths.remove(fromPosition);
        imagePaths.add(toPosition, path);
    }

    @Override
    public boolean isFixed(int position) {
        // Uses the same test as the add tile position, so the add tile is the only cell reported
        // as fixed.
        int imageCount = imagePaths.size();
        return (imageCount < maxCount && position == imageCount);
    }
}
