/*
 * Previews a whole album page by page, starting at the tapped grid position, while a strip below
 * lists the picker's current selection. onCreate reads the extras before calling the base
 * onCreate, because setupPreview runs inside it and needs them. setupPreview asks the picker to
 * load the album, builds the pager in the callback and opens at startIndex. The checkbox adds the
 * current image to the thumbnail strip or removes it. The strip's layout shows only while
 * something is selected.
 */
package com.talletia.imagepicker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.talletia.ifun.R;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.imagepicker.ImagePicker;
import com.talletia.imagepicker.adapter.PreviewAdapter;
import com.talletia.imagepicker.adapter.ThumbnailAdapter;
import com.talletia.imagepicker.modal.ImageModal;

import java.util.List;
import java.util.Locale;

/**
 * 未选择图片预览界面
 */
public class UnSelectedPreviewActivity extends BasePreviewActivity {

  private String bucketName = null;
  private int startIndex;
  private int currentIndex;
  /**
   * Album size, set when loading finishes; while it is 0 the title counter is not written.
   */
  private int totalCount = 0;

  private ThumbnailAdapter thumbnailAdapter;

  @Override
  protected String getPageName() {
    return "未选择图片预览页面";
  }

  /**
   * Entry point used by the grid: index is the position to open, and bucketName may be null.
   */
  public static void start(Context context, String bucketName, int index) {
    Intent intent = new Intent(context, UnSelectedPreviewActivity.class);
    intent.putExtra("bucketName", bucketName);
    intent.putExtra("index", index);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Read before super.onCreate, since the base onCreate calls setupPreview, which uses both
    // fields.
    bucketName = getIntent().getStringExtra("bucketName");
    startIndex = getIntent().getIntExtra("index", 0);

    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPageSelectedIndex(int position) {
    if (totalCount > 0) {
      // 1-based counter; e.g. page 0 of 40 images shows 1/40.
      titleView.setText(String.format(Locale.CHINA, "%d/%d", position + 1, totalCount));
    }

    currentIndex = position;

    ImageModal image = previewAdapter.getImage(position);
    int selectedIndex = imagePicker.indexOfImage(image);
    // For a selected image, its place in the selection is used as the thumbnail index, so the
    // strip highlights it and scrolls to it; otherwise -1 clears the highlight.
    if (selectedIndex >= 0) {
      checkBox.setChecked(true);
      checkBox.setText(String.valueOf(selectedIndex + 1));

      thumbnailAdapter.setCurrentPosition(selectedIndex);
      bottomRecyclerView.scrollToPosition(selectedIndex);
    } else {
      checkBox.setChecked(false);
      checkBox.setText("");

      thumbnailAdapter.setCurrentPosition(-1);
    }
  }

  @Override
  protected void onImagesUpdated(List<ImageModal> imageModals) {
    // Each selection change reported by the picker re-checks whether the bottom strip should show.
    initViews();
  }

  private void initViews() {
    // INVISIBLE rather than GONE keeps the strip's space reserved when nothing is selected.
    if (imagePicker.getSelectedCount() > 0) {
      bottomSelectedLayout.setVisibility(View.VISIBLE);
    } else {
      bottomSelectedLayout.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void setupPreview() {
    imagePicker.loadAlbum(bucketName, new ImagePicker.LoadListener() {
      @Override
      public void onLoaded(List<ImageModal> images) {
        if (null != images) {
          totalCount = images.size();

          previewAdapter = new PreviewAdapter(images);
          previewAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              toggleBars();
            }
          });
          viewPager.setAdapter(previewAdapter);
          viewPager.setCurrentItem(startIndex);
          
          // Called directly so the title and checkbox are set even when startIndex is the pager's
          // initial page, which produces no page change.
          onPageSelectedIndex(startIndex);
        }
      }
    });

    // The strip starts from the picker's current selection, independent of the album being loaded.
    thumbnailAdapter = ThumbnailAdapter.create(imagePicker.getSelectedImages());
    bottomRecyclerView.setAdapter(thumbnailAdapter);

    initViews();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.activity_preview_cb_checked:
        onCheckClicked();
        break;
      default:
        super.onClick(view);
        break;
    }
  }

  private void onCheckClicked() {
    if (null != previewAdapter) {
      // Acts on currentIndex, the last page reported to onPageSelectedIndex.
      ImageModal imageModal = previewAdapter.getImage(currentIndex);

      if (null != imageModal) {
        // A selected image is passed to isSelected and removed from the strip, and the box and the
        // highlight are cleared.
        if (imageModal.isSelected) {
          imagePicker.isSelected(imageModal);
          thumbnailAdapter.removeItem(imageModal);

          checkBox.setChecked(false);
          checkBox.setText("");
          thumbnailAdapter.setCurrentPosition(-1);
        } else if (imagePicker.deselectImage(imageModal)) {
          thumbnailAdapter.addItem(imageModal);

          checkBox.setChecked(true);
          checkBox.setText(String.valueOf(imagePicker.indexOfImage(imageModal) + 1));

          int lastPosition = thumbnailAdapter.getItemCount() - 1;
          thumbnailAdapter.setCurrentPosition(lastPosition);
          bottomRecyclerView.scrollToPosition(lastPosition);
        } else {
          checkBox.setChecked(false);
          checkBox.setText("");

          ToastDialogs.showWhiteToast(this, String.format(Locale.CHINA, "最多可选%d张图", imagePicker.getSelectedCount()));
        }
      }
    }
  }

}
