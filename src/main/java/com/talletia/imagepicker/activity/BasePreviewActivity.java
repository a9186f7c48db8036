/*
 * Base for the full-screen image preview screens. onCreate makes the window translucent or
 * fullscreen, takes the shared ImagePicker from ImagePickerHolder, registers a confirm listener,
 * binds the views, and only then calls the subclass hook setupPreview. A ViewPager shows the large
 * images and a horizontal RecyclerView below it holds thumbnails. Page changes are forwarded to
 * onPageSelectedIndex. Selection changes reported by the picker reach onImagesUpdated and the
 * finish button. Subclasses are expected to build previewAdapter in setupPreview, because the page
 * hooks read from it and onDestroy releases it.
 */
package com.talletia.imagepicker.activity;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseActivity;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.imagepicker.ImagePicker;
import com.talletia.imagepicker.ImagePickerHolder;
import com.talletia.imagepicker.adapter.PreviewAdapter;
import com.talletia.imagepicker.modal.ImageModal;
import com.talletia.imagepicker.modal.ImageModalBase;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class BasePreviewActivity extends BaseActivity implements View.OnClickListener {

  protected ViewPager viewPager;
  protected RelativeLayout topLayout, bottomLayout;
  protected RelativeLayout bottomSelectedLayout;
  protected PreviewAdapter previewAdapter;
  protected TextView backView, titleView, finishView;
  protected CheckBox checkBox;
  /**
   * Starts true because both bars are visible when the layout is inflated; toggleBars flips it
   * before applying visibility.
   */
  protected boolean barsVisible = true;
  protected RecyclerView bottomRecyclerView;
  protected ImagePicker imagePicker;
  protected ImagePicker.ConfirmListener selectionListener;
  /**
   * Only onPageSelected does work. The listener is added in initViews and removed again in
   * onDestroy.
   */
  private ViewPager.OnPageChangeListener pageChangeListener =
      new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
          onPageSelectedIndex(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
      };

  /**
   * Called on each page change with the new pager index, which also indexes previewAdapter's image
   * list.
   */
  protected abstract void onPageSelectedIndex(int position);

  /**
   * Called once at the end of onCreate after initViews, so the views, imagePicker and
   * selectionListener are already set; expected to create previewAdapter and attach it to
   * viewPager.
   */
  protected abstract void setupPreview();

  /**
   * Receives the picker's selected list each time the confirm listener fires; the list may be
   * null.
   */
  protected abstract void onImagesUpdated(List<ImageModal> imageModals);

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    if (window != null) {
      // From KitKat on, the status bar becomes translucent so content draws under it; older
      // versions hide the status bar entirely.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      } else {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    }

    setContentView(R.layout.activity_preview);

    // The picker is shared through a static holder, not the intent. If it is gone, the screen
    // shows a toast and finishes without binding views or calling setupPreview.
    imagePicker = ImagePickerHolder.getPicker();
    if (imagePicker == null) {
      ToastDialogs.showCustomToast(BasePreviewActivity.this, "imagepicker == null", Toast.LENGTH_SHORT);
      finish();
    } else {
      // A null selection counts as zero, which disables the finish button.
      selectionListener = new ImagePicker.ConfirmListener() {

        @Override
        public void onConfirm(List<ImageModal> selectedImages) {
          onImagesUpdated(selectedImages);

          if (null != finishView) {
            int totalCount = selectedImages == null ? 0 : selectedImages.size();

            updateFinishButton(totalCount);
          }
        }
      };
      imagePicker.setConfirmListener(selectionListener);

      // Order matters: initViews reads imagePicker for the initial count, and setupPreview relies
      // on the views bound here.
      initViews();

      setupPreview();
    }
  }

  /**
   * A positive count enables the button with the count in the label, e.g. 3 selected shows (3);
   * zero or a negative count disables it with the bare label.
   */
  protected void updateFinishButton(int totalCount) {
    if (totalCount > 0) {
      finishView.setEnabled(true);
      finishView.setText(String.format("完成（%d）", totalCount));
    } else {
      finishView.setEnabled(false);
      finishView.setText("完成");
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // viewPager is still null if onCreate finished early because the picker was missing.
    if (null != viewPager) {
      viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    if (null != imagePicker) {
      // Passes the current selectionListener to setPreviewListener, then drops this activity's
      // reference to it.
      imagePicker.setPreviewListener(selectionListener);

      selectionListener = null;
    }

    if (previewAdapter != null) {
      // Lets the adapter free its resources before the field is cleared.
      previewAdapter.release();

      previewAdapter = null;
    }
  }

  private void initViews() {
    viewPager = (ViewPager) findViewById(R.id.activity_preview_viewpager);
    topLayout = (RelativeLayout) findViewById(R.id.activity_preview_top_layout);
    bottomLayout = (RelativeLayout) findViewById(R.id.activity_preview_bottom_layout);
    bottomSelectedLayout = (RelativeLayout) findViewById(R.id.activity_preview_bottom_selected_layout);

    backView = (TextView) findViewById(R.id.activity_preview_tv_back);
    titleView = (TextView) findViewById(R.id.activity_preview_tv_title);
    finishView = (TextView) findViewById(R.id.activity_preview_tv_finish);

    checkBox = (CheckBox) findViewById(R.id.activity_preview_cb_checked);

    bottomRecyclerView = (RecyclerView) findViewById(R.id.activity_preview_bottom_recyclerview);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    bottomRecyclerView.setLayoutManager(layoutManager);

    final int spacing = CommonUtils.dpToPx(this, 15);
    // Adds 15dp before every thumbnail, including the first, and nothing on the right.
    bottomRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
      }
    });

    backView.setOnClickListener(this);
    finishView.setOnClickListener(this);
    checkBox.setOnClickListener(this);

    viewPager.addOnPageChangeListener(pageChangeListener);
    // Keeps two pages on each side of the current one alive, so nearby images are not rebuilt
    // while swiping.
    viewPager.setOffscreenPageLimit(2); // ViewPager每次加载二个 Item

    // Seeds the button with the count already held by the picker, before any listener call.
    updateFinishButton(imagePicker.getSelectedCount());
  }

  /**
   * INVISIBLE keeps the bars' space reserved, so hiding them does not re-lay out the rest of the
   * screen.
   */
  protected void toggleBars() {
    barsVisible = !barsVisible;
    if (barsVisible) {
      bottomLayout.setVisibility(View.VISIBLE);
      topLayout.setVisibility(View.VISIBLE);
    } else {
      bottomLayout.setVisibility(View.INVISIBLE);
      topLayout.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onClick(View view) {
    // The checkbox is registered as well but falls to default here; subclasses handle its id and
    // pass other ids back to this method.
    switch (view.getId()) {
      case R.id.activity_preview_tv_back:
        finish();
        break;
      case R.id.activity_preview_tv_finish:
        // Finish clears the picker's selection and then posts an empty ImageModalBase;
        // ImagesActivity finishes when it receives that event.
        imagePicker.clearSelection();
        EventBus.getDefault().post(new ImageModalBase());
        finish();
        break;
      default:
        break;
    }
  }

}
