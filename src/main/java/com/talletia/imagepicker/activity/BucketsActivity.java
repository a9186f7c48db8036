/*
 * Lists the picker's albums and opens ImagesActivity for the tapped album, passing its name in the
 * "bucketName" extra. The album list comes from the shared ImagePicker in ImagePickerHolder; if
 * that picker is missing, no adapter is created and the empty layout stays visible.
 */
package com.talletia.imagepicker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseUiActivity;
import com.talletia.imagepicker.ImagePicker;
import com.talletia.imagepicker.ImagePickerHolder;
import com.talletia.imagepicker.adapter.BucketAdapter;

/**
 * 文件夹列表界面
 */
public class BucketsActivity extends BaseUiActivity {

  private ImagePicker imagePicker;
  private BucketAdapter bucketAdapter;
  private View emptyLayout;
  private ListView bucketList;

  @Override
  protected String getPageName() {
    return "相册文件夹列表页面";
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_buckets);

    imagePicker = ImagePickerHolder.getPicker();

    initViews();
  }

  private void initViews() {
    findViewById(R.id.activity_buckets_tv_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    emptyLayout = findViewById(R.id.activity_buckets_empty_layout);
    bucketList = (ListView) findViewById(R.id.activity_buckets_listview);
    // Without a picker there is no adapter and no item click handling, only the empty state below.
    if (null != imagePicker) {
      bucketAdapter = new BucketAdapter(imagePicker.getAlbums(), this);
      bucketList.setAdapter(bucketAdapter);
      bucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Intent intent = new Intent(BucketsActivity.this, ImagesActivity.class);
          // Subtracts the header views so the list position maps to the adapter index; with no
          // headers, position 2 is bucket 2.
          intent.putExtra("bucketName", bucketAdapter.getBucket(position - bucketList.getHeaderViewsCount()).name);
          startActivity(intent);
        }
      });
    }

    // The empty layout shows when the picker was missing or it returned no albums.
    if (null != bucketAdapter && bucketAdapter.getCount() > 0) {
      emptyLayout.setVisibility(View.GONE);
    } else {
      emptyLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    // Back only finishes this screen and leaves the picker untouched.
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

}
