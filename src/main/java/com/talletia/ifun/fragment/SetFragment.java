/*
 * Runs a settings screen that shows the app version, a stored local device name and a head image,
 * and sends taps on its rows to other activities or to EventBus posts. The head image flow starts
 * from a floating menu attached to the head view. That menu asks for gallery or camera permission
 * and opens the picker or camera. onActivityResult passes the picked image to the system crop
 * activity, then writes or reloads head.jpg under headDir and shows it again. EventBus
 * subscriptions, registered in onCreateView and removed in onDestroy, keep the new-version and
 * new-reply badges, the local name, the background and a download progress dialog in step. Request
 * codes 1 and 2 are used both for permission requests and for activity results, and 3 and 4 mark
 * the two kinds of crop result.
 */
package com.talletia.ifun.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.talletia.ifun.R;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.event.BackgroundChangeEvent;
import com.talletia.ifun.event.CheckVersionEvent;
import com.talletia.ifun.event.LocalNameChangeEvent;
import com.talletia.ifun.event.MenuHideEvent;
import com.talletia.ifun.event.NewReplyEvent;
import com.talletia.ifun.event.ShareEvent;
import com.talletia.ifun.event.ToastEvent;
import com.talletia.ifun.activity.AboutUsActivity;
import com.talletia.ifun.activity.ChooseDMRActivity;
import com.talletia.ifun.activity.ContactsManagerActivity;
import com.talletia.ifun.activity.DmrSetActivity;
import com.talletia.ifun.activity.FQAActivity;
import com.talletia.ifun.activity.FeedBackNewActivity;
import com.talletia.ifun.activity.ProtocolAndPrivacyActivity;
import com.talletia.ifun.application.App;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.server.MediaServerManager;
import com.talletia.util.CommonUtil;
import com.talletia.util.MediaScanner;
import com.talletia.util.AppConstants;
import com.talletia.util.PreferenceStore;
import com.talletia.util.ResourceDrawableTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the settings rows, so one switch on view id in onClick
 * handles them all.
 */
public class SetFragment extends BaseFragment implements View.OnClickListener {
    private TextView privacyView;
    private TextView changeNameView;
    private TextView feedBackView;
    private TextView friendsManageView;
    private TextView helpView;
    private TextView versionUpdateView;
    private TextView aboutUsView;
    private TextView versionCodeView;
    private TextView newVersionView;
    private TextView newReplyView;
    private TextView localNameView;
    private CircleImageView headImage;
    com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu;
	/**
	 * Set from the "hasNewVer" preference in loadSettings and again by every VisibilityEvent.
	 */
	private boolean newVer;
	private boolean newReply;
	private String headDir;//相机拍照存储目录
	/**
	 * Fallback folder: loadSavedHead looks for head.jpg here only when headDir has none.
	 */
	private String defaultHeadDir;
	Context context;
    private TextView shareView;
    private LinearLayout setBgLayout;
	private ProgressBar progressBar;
    /**
     * Current device name. It is shown in localNameView, passed as "oldName" when editing, and
     * replaced by LocalNameChangeEvent.
     */
    private String local_name;
    /**
     * Crop request codes. They are kept apart from 1 (gallery) and 2 (camera), so onActivityResult
     * can tell a crop result from a pick.
     */
    private static final int CROP_DATA_REQUEST =3;
    private static final int CROP_FILE_REQUEST=4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for starting activities, showing toasts and running media scans after the fragment
        // is created.
        context = getActivity();
        // loadSavedHead and saveHeadBitmap append "head.jpg" straight to this string, so it has to
        // end with a separator for those paths to match new File(headDir, "head.jpg").
        headDir = CommonUtil.getDirPath(getActivity(),"head");
        defaultHeadDir = "/sdcard/tuitui/head/";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the isRegistered-guarded register in onCreateView, so a view rebuilt before
        // destroy does not register twice.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the menu lets initFloatingMenu build a new one attached to the next view's
        // headImage.
        menu = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set, container, false);
        privacyView = (TextView) v.findViewById(R.id.privacy);
        changeNameView = (TextView) v.findViewById(R.id.change_name);
        friendsManageView = (TextView) v.findViewById(R.id.friends_manage);
        helpView = (TextView) v.findViewById(R.id.help);
        feedBackView = (TextView) v.findViewById(R.id.feed_back);
        versionUpdateView = (TextView) v.findViewById(R.id.version_update);
		aboutUsView = (TextView) v.findViewById(R.id.about_us);
        shareView = (TextView) v.findViewById(R.id.share);

        versionCodeView = (TextView) v.findViewById(R.id.version_code);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		newVersionView = (TextView) v.findViewById(R.id.new_ver);
		newReplyView = (TextView) v.findViewById(R.id.new_reply);
        localNameView = (TextView) v.findViewById(R.id.local_name);
        headImage = (CircleImageView) v.findViewById(R.id.head);
        setBgLayout = (LinearLayout) v.findViewById(R.id.set_bg);
        // Views must be found first: loadSettings writes into them, and initFloatingMenu attaches
        // the menu to headImage.
        loadSettings();
        bindClickListeners();
        initFloatingMenu();
        // Registering here, once the views exist, is the point at which sticky events get
        // delivered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes an open floating menu when the screen is left, so it is not still open when the
        // user comes back.
        if (null!=menu&&menu.isOpen()) {
            menu.close(true);
        }
    }

    private void loadSettings() {
        versionCodeView.setText(App.appInfo.versionName);
        newVer = (Boolean)PreferenceStore.getInstance().getValue("hasNewVer", false);

        // Falls back to the device name from AppConstants when no "localName" has been stored.
        local_name = (String) PreferenceStore.getInstance().getValue("localName", AppConstants.getDeviceName());
        localNameView.setText(local_name);

        // If no saved head.jpg exists, the contact avatar for the local mobile number is used. A
        // null or empty number or avatar path leaves the default image in place.
        if(!loadSavedHead()){
            String loalMobile = CommonUtil.getLocalMobile();
            if(loalMobile!=null && !loalMobile.isEmpty()) {
                String filePath =ContactTribeUtils.getContactAvatar(loalMobile);
                if(filePath!=null&&!filePath.isEmpty()) {
                    showHeadImage(filePath);
                }
            }
        }
    }

    private void showHeadImage(String path){
        if(!path.contains("http")){
            path = "file://"+path;
        }
        ImageLoader.getInstance().displayImage(path,headImage);
    }

    private void bindClickListeners() {
        privacyView.setOnClickListener(this);
        changeNameView.setOnClickListener(this);
        friendsManageView.setOnClickListener(this);
        helpView.setOnClickListener(this);
        feedBackView.setOnClickListener(this);
        versionUpdateView.setOnClickListener(this);
		aboutUsView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        localNameView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.local_name:
                // Passes a change flag and the current name to DmrSetActivity, started for a
                // result with request code 1.
                intent = new Intent(context, DmrSetActivity.class).putExtra("changeFlag","changeLocalName").putExtra("oldName",local_name);
                startActivityForResult(intent,1);
                break;
            case R.id.privacy:
                ProtocolAndPrivacyActivity.start(context, 1, "隐私政策");
                break;
            case R.id.change_name:
                intent = new Intent(context, ChooseDMRActivity.class);
                startActivity(intent);
                break;
            case R.id.friends_manage:
                intent = new Intent(context, ContactsManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.feed_back:
                intent = new Intent(context, FeedBackNewActivity.class);
                startActivity(intent);
                // Opening feedback hides the new-reply badge that NewReplyEvent showed.
                newReplyView.setVisibility(View.GONE);
                break;
            case R.id.version_update:
                checkNewVersion();
                break;
            case R.id.help:
                intent = new Intent(context, FQAActivity.class);
                startActivity(intent);
                break;
			case R.id.about_us:
                intent = new Intent(context, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.share:
                // Sharing is only announced on the bus; this fragment does nothing else for it.
                EventBus.getDefault().post(new ShareEvent());
                break;
            default:
                break;
        }
    }


    private void initFloatingMenu(){
        // The guard keeps the menu from being built twice for the same view; onDestroyView clears
        // it so a recreated view gets its own menu.
        if(menu==null){
            // Each menu item is an ImageView wrapped in a SubActionButton, sized 65dp square and
            // with its background removed.
            ImageView rlIcon1 = new ImageView(headImage.getContext());
            ImageView rlIcon2 = new ImageView(headImage.getContext());
            ImageView rlIcon3 = new ImageView(headImage.getContext());
            SubActionButton.Builder itemBuilder = new SubActionButton.Builder(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(CommonUtil.dip2px(getActivity(),65.0F), CommonUtil.dip2px(getActivity(),65.0F));
            rlIcon1.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_camera));
            SubActionButton button1 = itemBuilder.setContentView(rlIcon1).build();
            rlIcon2.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_image));
            SubActionButton button2 = itemBuilder.setContentView(rlIcon2).build();

            rlIcon3.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icon_cancel));
            SubActionButton button3 = itemBuilder.setContentView(rlIcon3).build();
            button3.setLayoutParams(params);
            button1.setLayoutParams(params);
            button2.setLayoutParams(params);
            button1.setBackgroundDrawable(null);
            button2.setBackgroundDrawable(null);
            button3.setBackgroundDrawable(null);

            // The menu fans from 90 to 0 degrees with gallery, camera and cancel in that order.
            // Attaching it to headImage makes a tap on the head open it.
            menu  = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Builder(getActivity())
                    .setStartAngle( 90 )
                    .setEndAngle( 0 )
                    .addSubActionView(button2)
                    .addSubActionView(button1)
                    .addSubActionView(button3)
                    .attachTo(headImage)
                    .build();
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //使用相册
                    try {
                        // Opening the picker can throw when no app handles the intent, so failures
                        // become a toast instead of a crash.
                        requestGalleryPermission();
                    }catch (Exception e){
                        ToastDialogs.showWhiteToast(context,"无法打开照片选择器！");
                    }
                    // The menu closes after every choice, whether or not the permission request or
                    // picker succeeded.
                    menu.close(true);
                }
            });
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //调用相机
                    requestCameraPermission();
                    menu.close(true);
                }
            });
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.close(true);
                }
            });
        }
    }

    final void requestGalleryPermission() {
        // Runtime permissions exist only from API 23. Below that, the permission is granted at
        // install, so the picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                // Request code 2 sends the answer to the storage branch of
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        2);
            } else {
                openImagePicker();
            }
        } else {
            openImagePicker();
        }
    }


    private void openImagePicker() {
        // Picks from the external images collection. The result returns with code 1, and its data
        // Uri is sent to cropImage without saving.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }


    private boolean loadSavedHead(){
        boolean b = false;
        // Returns false when storage is not mounted or neither folder holds head.jpg, which sends
        // loadSettings to the contact avatar fallback.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File newFile = new File(headDir, "head.jpg");
            if (newFile.exists()) {
                // headDir is checked before defaultHeadDir, so a photo taken in the app takes
                // precedence over the default file.
                String dirPath = headDir + "head.jpg";
                showHeadImage(dirPath);
                b = true;
            }else{
                File defaultFile = new File(defaultHeadDir, "head.jpg");
                if (defaultFile.exists()) {
                    String dirPath = defaultHeadDir + "head.jpg";
                    showHeadImage(dirPath);
                    b = true;
                }
            }
        }
        return b;
    }

    final void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                // Request code 1 sends the answer to the camera branch of
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        1);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The folder must exist before the camera is told to write into it.
        File file = new File(headDir);
        if(!file.exists()){
            file.mkdirs();
        }

        // With EXTRA_OUTPUT set, the camera writes the full photo to head.jpg. That is why case 2
        // of onActivityResult reads the file instead of the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(headDir,"head.jpg")));
        startActivityForResult(intent,2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==1){
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                // A granted runtime permission is also checked against the "android:camera" app-op
                // through CommonUtil.checkOpPermission. If that check fails, a toast explains
                // instead of the camera opening.
                if(CommonUtil.checkOpPermission(context,"android:camera")){
                    openCamera();
                } else{
                    EventBus.getDefault().post(new ToastEvent(R.string.camera_permission_desc));
                }
            }else{
                EventBus.getDefault().post(new ToastEvent(R.string.camera_permission_desc));
            }
        }else if(requestCode==2){
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                // Same double check as the camera branch, using the
                // "android:read_external_storage" op.
                if(CommonUtil.checkOpPermission(context,"android:read_external_storage")){
                    openImagePicker();
                } else{
                    EventBus.getDefault().post(new ToastEvent(R.string.storage_permission_desc));
                }
            }else{
                EventBus.getDefault().post(new ToastEvent(R.string.storage_permission_desc));
            }
        }
    }

    //进行相机裁图
    public void cropImage(Uri uri, boolean saveAndReturn) {
        // Asks the system crop activity for a square crop scaled to 250x250.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY",1 );
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("return-data",saveAndReturn);
        // When true, the crop returns a Bitmap in the extras under "data" with code 3. When false,
        // it writes a JPEG to headDir/head.jpg and returns with code 4.
        if(saveAndReturn){
            startActivityForResult(intent, CROP_DATA_REQUEST);
        }else{
            File file = new File(headDir);
            if(!file.exists()){
                file.mkdirs();
            }
            //获取uri
            Uri mUri = Uri.fromFile(new File(headDir, "head.jpg"));
            // A file Uri is given as the output, so the crop result replaces head.jpg in place.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            try {
                // Only the file-output path is wrapped in a try, so a missing crop app here shows
                // a toast instead of throwing.
                startActivityForResult(intent, CROP_FILE_REQUEST);
            } catch (Exception e){
                ToastDialogs.showWhiteToast(context,"照片裁剪失败！");
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Gallery result: the chosen image Uri goes to crop in file-output mode.
                if (resultCode == getActivity().RESULT_OK) {//调用相册
                    Uri uri = data.getData();
                    cropImage(uri, false);
                }
                break;
            case 2:
                if (resultCode == getActivity().RESULT_OK) {//调用相机
                    File file = new File(headDir);
                    if(!file.exists()){
                        file.mkdirs();
                    }
                    // Camera result: the photo already written to head.jpg is cropped with the
                    // bitmap returned in the extras.
                    Uri uri = Uri.fromFile(new File(headDir+"/head.jpg"));
                    cropImage(uri, true);
                }
                break;
            case CROP_DATA_REQUEST://使用extra返回Bitmap
                // A null intent, missing extras or a null bitmap leaves the current head image
                // unchanged.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bm = extras.getParcelable("data");
                        if(null!=bm) {
                            // Writes the bitmap over head.jpg first, so loadSavedHead then shows
                            // the new crop.
                            saveHeadBitmap(bm);
                            loadSavedHead();
                        }
                    } else {
                        return;
                    }
                }
                break;
            case CROP_FILE_REQUEST://使用File返回file
                // Runs without checking resultCode, so it reloads whatever head.jpg now holds.
                loadSavedHead();
                String toBeScanned = headDir + "head.jpg";
                // Scans the file so the media store picks up the rewritten head.jpg.
                new MediaScanner(context, new File(toBeScanned)).scan();
                break;
            default:
                break;
        }
        // The super call comes after the switch, so every handled code also passes through the
        // base fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void saveHeadBitmap(Bitmap b) {
        // Nothing is written unless external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(headDir);
            file.mkdirs();
            String filePath = headDir + "head.jpg";
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);
                // Compresses as JPEG at quality 100 and then scans the file. The stream is flushed
                // and closed in finally whether or not the open succeeded.
                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                new MediaScanner(context, new File(filePath)).scan();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(fos!=null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the menu only when it exists and is open, so a MenuHideEvent before the view is built
     * does nothing.
     */
    private void hideFloatingMenu(){
        if(null!=menu&&menu.isOpen()) {
            menu.close(true);
        }
    }

	private void checkNewVersion(){
        boolean connected = CommonUtil.isNetworkAvailable(context);
		if(connected){
		    // A non-null pdDown means a download dialog is active, so it is shown again instead of
		    // posting another version check.
		    if(pdDown !=null){
                pdDown.show();
            } else {
                // The spinner shown here is hidden by the StartEvent handler.
                progressBar.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new CheckVersionEvent());
            }
		} else {
			// Without a network, no check is posted and only a toast appears.
			Toast.makeText(context, "无可用网络", Toast.LENGTH_SHORT).show();
		}
	 }

	/**
	 * Not sticky: only a StartEvent posted while this fragment is registered hides the spinner.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN,sticky=false)
    public void handleMessage(EventMessage.StartEvent event) {
        progressBar.setVisibility(View.GONE);
    }
	
	/**
	 * Sticky, so the last visibility posted before the view was registered is delivered on
	 * register and the badge starts in that state.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN,sticky=true)
	public void handleMessage(EventMessage.VisibilityEvent event) {
		if(event.getVisible()){
			newVersionView.setVisibility(View.VISIBLE);
			newVer = true;
		}else{
			newVersionView.setVisibility(View.GONE);
			newVer = false;
		}
	}
	
	/**
	 * Shows the badge and sets the flag; only the feedback click hides the badge again.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN,sticky=true)
    public void handleMessage(NewReplyEvent event) {
		newReplyView.setVisibility(View.VISIBLE);
		newReply = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN,sticky=true)
    public void handleMessage(LocalNameChangeEvent event) {
        // Updates the label, then restarts the local media server and renderer so they use the new
        // name.
        local_name = event.name;
        localNameView.setText(local_name);
        boolean dmsToggleState = (Boolean) PreferenceStore.getInstance().getValue("dmsToggleState", false);
        // The media server is restarted only if its toggle is on (default false), stopping it
        // before starting it with the new name.
        if(dmsToggleState){
            // stop device first
            MediaServerManager.getInstance().stopDms();
            // restart server
            MediaServerManager.getInstance().startDms(local_name);
        }
        boolean dmrToggleState = (Boolean) PreferenceStore.getInstance().getValue("dmrToggleState", true);
        // The renderer toggle defaults to true, so the renderer is removed and added again under
        // the new name unless it was turned off.
        if(dmrToggleState){
            MediaRenderer.getInstance().removeLocalMediaRender();
            MediaRenderer.getInstance().addLocalMediaRender(local_name);
        }
    }

    /**
     * Sticky, so a hide request posted earlier is applied once registration happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky=true)
    public void handleMessage(MenuHideEvent event) {
        hideFloatingMenu();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(BackgroundChangeEvent event) {
        // Picks the set_bg drawable when enabled and passes 0 otherwise; ResourceDrawableTask
        // applies the choice to the layout.
        if(event.enabled){
            setBackgroundImage(R.drawable.set_bg);
        } else {
            setBackgroundImage(0);
        }
    }

    private void setBackgroundImage(int rId){
        // The layout is bound only in onCreateView, so events that arrive before then are ignored.
        if(null!=setBgLayout){
            new ResourceDrawableTask(setBgLayout).execute(rId);
        }
    }

    /**
     * Created on the first progress event and dismissed and set to null on a negative position;
     * checkNewVersion reads it to tell whether a download is running.
     */
    private ProgressDialog pdDown;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(EventMessage.ProgressEvent event) {
        // A non-negative position is progress, cast to int along with duration. A negative
        // position closes and drops the dialog.
        if(event.position>=0){
            updateDownloadDialog((int)event.position,(int)event.duration);
        }else{
            if(null!=pdDown){
                pdDown.dismiss();
                pdDown = null;
            }
        }
    }

    private void updateDownloadDialog(int current,int max){
        if(pdDown==null){
            pdDown = new ProgressDialog(getActivity(),ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            pdDown.setTitle("下载中，请稍等...");
            pdDown.setIcon(R.drawable.icon_small);
            pdDown.setCancelable(true);
            pdDown.setIndeterminate(false);
            pdDown.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is set only when the dialog is created, so later events with a different
            // max do not change it.
            pdDown.setMax(max);
            pdDown.show();
        }
        // A current value of 0 marks a fresh start and shows the dialog again in case it was
        // cancelled.
        if(current==0){
            pdDown.show();
        }
        // Byte counts are turned into megabytes for the label. For example, max 5242880 and
        // current 1048576 show "1.00M/5.00M".
        float totalSize = max/1024.0f/1024.0f;
        float currentSize = current/1024.0f/1024.0f;
        pdDown.setProgressNumberFormat(String.format("%.2fM/%.2fM",currentSize,totalSize));
        pdDown.setProgress(current);
    }
}
