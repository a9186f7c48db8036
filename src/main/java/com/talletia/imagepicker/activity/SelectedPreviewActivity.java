/*
 * Previews only the images already selected in the shared ImagePicker; the pager and the thumbnail
 * strip are both built from getSelectedImages. Paging moves the highlighted thumbnail and scrolls
 * the strip ahead, and tapping a thumbnail moves the pager. The checkbox shows the current image's
 * 1-based place in the selection. Tapping the checkbox runs initViews, which acts on the image at
 * currentPosition and refreshes the thumbnails.
 */
package com.talletia.imagepicker.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.talletia.ifun.R;
import com.talletia.imagepicker.adapter.PreviewAdapter;
import com.talletia.imagepicker.adapter.ThumbnailAdapter;
import com.talletia.imagepicker.modal.ImageModal;

import java.util.List;

/**
 * 已选择图片预览界面
 */
public class SelectedPreviewActivity extends BasePreviewActivity {

  private ThumbnailAdapter thumbnailAdapter;
  /**
   * Last page shown. It starts at 0, matching the first selected image set up in setupPreview.
   */
  private int currentPosition;

  @Override
  protected String getPageName() {
    return "已选择图片预览页面";
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPageSelectedIndex(int position) {
    // Scrolls three items past the new page in the direction of travel, so upcoming thumbnails
    // come into view; e.g. moving from page 1 to 2 scrolls to 5, and moving from 4 to 3 scrolls to
    // 0.
    if (position - currentPosition > 0) {
      bottomRecyclerView.scrollToPosition(position + 3);
    } else if (position - currentPosition < 0) {
      bottomRecyclerView.scrollToPosition(position - 3);
    }

    currentPosition = position;

    thumbnailAdapter.setCurrentPosition(currentPosition);

    ImageModal image = previewAdapter.getImage(position);
    // A page whose image is not in the picker's selection (index below 0) shows an unchecked,
    // empty box.
    int selectedIndex = imagePicker.indexOfImage(image);
    if (selectedIndex >= 0) {
      checkBox.setChecked(true);
      checkBox.setText(String.valueOf(selectedIndex + 1));
    } else {
      checkBox.setChecked(false);
      checkBox.setText("");
    }
  }

  @Override
  protected void onImagesUpdated(List<ImageModal> imageModals) {

  }

  @Override
  protected void setupPreview() {
    previewAdapter = new PreviewAdapter(imagePicker.getSelectedImages());
    previewAdapter.setClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleBars();
      }
    });
    viewPager.setAdapter(previewAdapter);

    thumbnailAdapter = ThumbnailAdapter.create(imagePicker.getSelectedImages());
    bottomRecyclerView.setAdapter(thumbnailAdapter);

    thumbnailAdapter.setCurrentPosition(currentPosition);

    thumbnailAdapter.setOnItemSelectedListener(new ThumbnailAdapter.OnItemSelectedListener() {
      @Override
      public void onItemSelected(int index) {
        viewPager.setCurrentItem(index);
      }
    });

    // Page 0 is the first selected image, so the box starts checked with 1 before any page event.
    checkBox.setChecked(true);
    checkBox.setText("1");

    finishView.setEnabled(true);
    // Uses the same label format as updateFinishButton, filled with the current selection count.
    finishView.setText(String.format("完成（%d）", imagePicker.getSelectedCount()));
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.activity_preview_cb_checked:
        initViews();
        break;
      default:
        super.onClick(view);
        break;
    }
  }

  private void initViews() {
    if (null != previewAdapter) {
      ImageModal imageModal = previewAdapter.getImage(currentPosition);

      if (null != imageModal) {
        // An image already flagged selected is passed to isSelected. Otherwise its index in the
        // adapter's list is passed to selectImage, and on success the box shows the image's new
        // 1-based place in the picker.
        if (imageModal.isSelected) {
          imagePicker.isSelected(imageModal);
        } else {
          int adapterIndex = previewAdapter.selectedIndexOf(imageModal);
          if (adapterIndex >= 0) {
            boolean select = imagePicker.selectImage(imageModal, adapterIndex);
            if (select) {
              checkBox.setText(String.valueOf(imagePicker.indexOfImage(imageModal) + 1));
            }
          }
        }

        if (null != thumbnailAdapter) {
          thumbnailAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
