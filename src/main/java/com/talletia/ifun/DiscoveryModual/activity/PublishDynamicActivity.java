/*
 * Composes a post from text, up to nine picked images and a visibility setting. The image grid has
 * a fixed add cell that opens the picker, and tapping any other cell removes that image. The
 * visibility list works as a single choice, stored in the isSelected flags of the enum constants.
 * Send checks that there is text or an image, then builds an UnPublishDynamicBean with plain file
 * paths, queues it in the cache, posts a PUBLISH event, starts the upload service and closes the
 * screen.
 */
package com.talletia.ifun.DiscoveryModual.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.talletia.ifun.DiscoveryModual.UnPublishDynamicCache;
import com.talletia.ifun.DiscoveryModual.adapter.BaseRecyclerViewAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.DynamicVisibilityAdapter;
import com.talletia.ifun.DiscoveryModual.adapter.PublishImageAdapter;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.activity.BaseActivity;
import com.talletia.ifun.base.utils.DateUtils;
import com.talletia.ifun.bean.UnPublishDynamicBean;
import com.talletia.ifun.server.PublishDynamicService;
import com.talletia.imagepicker.FileUriUtils;
import com.talletia.imagepicker.ImagePicker;
import com.talletia.imagepicker.ImagePickerImpl;
import com.talletia.imagepicker.modal.ImageModal;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a post: text, up to nine pictures from the image picker and its visibility. Send queues
 * it in UnPublishDynamicCache and PublishDynamicService uploads and publishes it.
 */
public class PublishDynamicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * One cap shared by the grid adapter and by the picker's remaining count.
     */
    private static final int MAX_IMAGES = 9;
    private EditText contentEdit;
    private PublishImageAdapter imageAdapter;
    private DynamicVisibilityAdapter visibilityAdapter;
    /**
     * Starts as PUBLIC and is mirrored into the enum constants' isSelected flags.
     */
    private UnPublishDynamicBean.DynamicVisibility visibility = UnPublishDynamicBean.DynamicVisibility.PUBLIC;

    @Override
    protected String getPageName() {
        return "发布动态界面";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_dynamic);
        contentEdit = findView(R.id.publish_dynamic_content_et);
        findViewById(R.id.publish_dynamic_back_tv).setOnClickListener(this);
        findViewById(R.id.publish_dynamic_send_tv).setOnClickListener(this);

        imageAdapter = new PublishImageAdapter(this, MAX_IMAGES);
        GridView grid = findView(R.id.publish_dynamic_image_grid);
        grid.setAdapter(imageAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The fixed cell opens the picker; any other cell removes its image at once,
                // without confirmation.
                if (imageAdapter.isFixed(position)) {
                    pickImages();
                } else {
                    imageAdapter.removePath(imageAdapter.getPathAt(position));
                }
            }
        });

        // isSelected lives on enum constants, which are shared across the process, so the flags
        // are reset here; without this, a selection left by an earlier screen would still show.
        for (UnPublishDynamicBean.DynamicVisibility v : UnPublishDynamicBean.DynamicVisibility.values()) {
            v.isSelected = v == visibility;
        }
        visibilityAdapter = new DynamicVisibilityAdapter(new ArrayList<>(Arrays.asList(UnPublishDynamicBean.DynamicVisibility.values())));
        visibilityAdapter.setOnItemClickListener2(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseRecyclerViewAdapter adapter, View view, int position) {
                // Rewrites the flag on every constant, so exactly one row shows as selected.
                visibility = visibilityAdapter.getItem(position);
                for (UnPublishDynamicBean.DynamicVisibility v : visibilityAdapter.getData()) {
                    v.isSelected = v == visibility;
                }
                visibilityAdapter.notifyDataSetChanged();
            }
        });
        RecyclerView visibilityList = findView(R.id.publish_dynamic_visibility_rv);
        visibilityList.setLayoutManager(new LinearLayoutManager(this));
        visibilityList.setAdapter(visibilityAdapter);
    }

    private void pickImages() {
        ImagePicker picker = new ImagePickerImpl();
        // The picker may add only the free slots; with 3 images chosen, it allows 9 − 3 = 6 more.
        picker.setMaxCount(MAX_IMAGES - imageAdapter.getSelectedCount());
        picker.setSelectionListener(new ImagePicker.SelectionListener() {
            @Override
            public void onSelectionChanged(List<ImageModal> images) {
                if (images != null) {
                    List<String> paths = new ArrayList<>();
                    for (ImageModal image : images) {
                        // The adapter holds prefixed paths; onClick strips the prefix again, so
                        // the bean gets plain file paths.
                        paths.add(FileUriUtils.addFilePrefix(image.imagePath));
                    }
                    imageAdapter.addPaths(paths);
                }
            }
        });
        picker.loadAll(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.publish_dynamic_back_tv) {
            finish();
            return;
        }
        // The text is trimmed, so whitespace-only input counts as empty.
        String content = contentEdit.getText().toString().trim();
        // A post needs text or at least one image; either one alone is enough.
        if (TextUtils.isEmpty(content) && imageAdapter.getSelectedCount() == 0) {
            showMessage("请输入内容或选择图片", 0);
            return;
        }
        UnPublishDynamicBean bean = new UnPublishDynamicBean();
        bean.content = content;
        bean.filePaths = new ArrayList<>();
        for (String url : imageAdapter.getPaths()) {
            bean.filePaths.add(FileUriUtils.removeFilePrefix(url));
        }
        bean.visibility = visibility;
        // The location is always sent as an empty string.
        bean.locatiion = "";
        // Stamped with the send time, formatted by DateUtils.DATE_TIME_FORMAT.
        bean.time = DateUtils.DATE_TIME_FORMAT.format(System.currentTimeMillis());
        // Queued before the event is posted and the service is started; the same bean is the
        // event's payload.
        UnPublishDynamicCache.addPendingDynamic(bean);
        // The feed shows the post as sending at once; the service reports success or failure.
        EventBus.getDefault().post(new EventMessage.PublishDynamicMessage(EventMessage.PublishDynamicMessage.PublishState.PUBLISH, bean));
        // The service is started and the screen closes at once, without waiting for the upload.
        startService(new Intent(this, PublishDynamicService.class));
        finish();
    }
}
