/*
 * Shows one album's images in a three-column grid and keeps the finish and preview buttons in step
 * with the shared ImagePicker's selection. loadImages asks the picker for the album named in the
 * "bucketName" extra. It builds the grid adapter in the load callback and registers a confirm
 * listener that updates the buttons. Tapping a cell opens UnSelectedPreviewActivity at that
 * position. The preview button opens SelectedPreviewActivity, and cancel opens BucketsActivity to
 * pick another album. The screen listens on EventBus for ImageModalBase and finishes when one
 * arrives; the finish and back actions post it.
 */
package com.talletia.imagepicker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseUiActivity;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.imagepicker.GridSpacingDecoration;
import com.talletia.imagepicker.ImagePicker;
import com.talletia.imagepicker.ImagePickerHolder;
import com.talletia.imagepicker.adapter.ImageGridAdapter;
import com.talletia.imagepicker.modal.ImageModal;
import com.talletia.imagepicker.modal.ImageModalBase;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择器列表界面
 */
public class ImagesActivity extends BaseUiActivity implements View.OnClickListener {

  private TextView backButton, titleView;
  private TextView cancelButton, finishButton, previewButton;
  private RecyclerView imageList;
  private View emptyLayout;
  private ImagePicker imagePicker;
  private String bucketName;
  private ImageGridAdapter imageAdapter;
  private ImagePicker.ConfirmListener selectionListener;

  @Override
  protected String getPageName() {
    return "相册图片列表页面";
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_images);
    // Registered for the whole lifetime so a post from any screen, this one included, finishes it;
    // it is unregistered in onDestroy.
    EventBus.getDefault().register(this);

    // May be null when started without the extra; loadImages then uses the all-images title.
    bucketName = getIntent().getStringExtra("bucketName");

    imagePicker = ImagePickerHolder.getPicker();

    initViews();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    if (intent != null) {
      // Replaces the album and reloads, which builds a new adapter and registers a fresh confirm
      // listener.
      bucketName = intent.getStringExtra("bucketName");
      loadImages();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Refreshes the cells on return from a preview, where the selection may have changed.
    if (null != imageAdapter) {
      imageAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);

    if (null != imagePicker) {
      // Passes selectionListener and then the adapter to setPreviewListener, in that order, and
      // clears this activity's listener field.
      imagePicker.setPreviewListener(selectionListener);

      selectionListener = null;

      imagePicker.setPreviewListener(imageAdapter);
    }

    // Drops the image loader's in-memory bitmaps once the grid is gone.
    ImageLoader.getInstance().clearMemoryCache();
  }

  private void initViews() {
    emptyLayout = findViewById(R.id.activity_images_empty_layout);
    backButton = (TextView) findViewById(R.id.activity_images_tv_back);
    titleView = (TextView) findViewById(R.id.activity_images_tv_title);
    cancelButton = (TextView) findViewById(R.id.activity_images_tv_cancel);
    finishButton = (TextView) findViewById(R.id.activity_images_finish_tv);
    previewButton = (TextView) findViewById(R.id.activity_images_preview_tv);

    backButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    finishButton.setOnClickListener(this);
    previewButton.setOnClickListener(this);

    imageList = (RecyclerView) findViewById(R.id.activity_images_recylerview);
    imageList.setLayoutManager(new GridLayoutManager(this, 3));
    imageList.addItemDecoration(new GridSpacingDecoration(10));

    loadImages();
  }

  private void loadImages() {
    if (null == imagePicker) {
      emptyLayout.setVisibility(View.VISIBLE);

      updateFinishButton(0);
    } else {
      // The adapter is created only inside this callback. A null or empty result shows the empty
      // layout and leaves any earlier adapter attached.
      imagePicker.loadAlbum(bucketName, new ImagePicker.LoadListener() {
        @Override
        public void onLoaded(List<ImageModal> images) {
          if (null != images && !images.isEmpty()) {
            emptyLayout.setVisibility(View.GONE);

            imageAdapter = new ImageGridAdapter(images, imagePicker);
            imageAdapter.setOnItemClickListener(new ImageGridAdapter.OnItemClickListener() {
              @Override
              public void onItemClick(View view, int position) {
                // Passes the album name and the grid position so the preview loads the same list
                // and opens at the tapped image.
                UnSelectedPreviewActivity.start(ImagesActivity.this, bucketName, position);
              }
            });
            imageList.setAdapter(imageAdapter);
          } else {
            emptyLayout.setVisibility(View.VISIBLE);
          }
        }
      });

      // Rebuilt on every load; the new instance replaces the field and is handed to the picker.
      selectionListener = new ImagePicker.ConfirmListener() {

        @Override
        public void onConfirm(List<ImageModal> selectedImages) {
          int totalCount = selectedImages == null ? 0 : selectedImages.size();

          updateFinishButton(totalCount);
        }
      };
      imagePicker.setConfirmListener(selectionListener);

      // Shows the current count right away instead of waiting for a listener call.
      updateFinishButton(imagePicker.getSelectedCount());
    }

    titleView.setText(bucketName == null ? "全部" : bucketName);
  }

  private void updateFinishButton(int totalCount) {
    // Zero disables both finish and preview; e.g. 2 selected enables both and labels finish with
    // (2).
    if (totalCount == 0) {
      finishButton.setText("完成");
      finishButton.setEnabled(false);
      previewButton.setEnabled(false);
    } else {
      finishButton.setEnabled(true);
      previewButton.setEnabled(true);
      finishButton.setText(String.format("完成(%d)", totalCount));
    }
  }

  /**
   * Any ImageModalBase post, from this screen or a preview, closes the grid on the main thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
  public void handleMessage(ImageModalBase imageModalBase) {
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back releases the picker entirely, whereas the finish button only clears its selection. It
    // then posts the event that closes the listening screens.
    if (null != imagePicker) {
      imagePicker.release();
    }

    EventBus.getDefault().post(new ImageModalBase());

    finish();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.activity_images_tv_back:
        onBackPressed();
        break;
      case R.id.activity_images_tv_cancel:
        // Cancel switches to another album instead of leaving the picker.
        startActivity(new Intent(this, BucketsActivity.class));
        break;
      case R.id.activity_images_preview_tv:
        if (null != imagePicker) {
          // Pressing preview with nothing selected only shows a toast.
          if (imagePicker.getSelectedCount() == 0) {
            ToastDialogs.showCustomToast(ImagesActivity.this, "请选择图片", Toast.LENGTH_SHORT);
          } else {
            startActivity(new Intent(this, SelectedPreviewActivity.class));
          }
        }
        break;
      case R.id.activity_images_finish_tv:
        if (null != imagePicker) {
          // Finish clears the selection before posting. handleMessage here also receives this post
          // and calls finish.
          imagePicker.clearSelection();
        }
        EventBus.getDefault().post(new ImageModalBase());
        finish();
        break;
      default:
        break;
    }
  }

}
