/*
 * Takes a pipe-separated message, shows the device id and nickname from it, and offers to bind
 * that device. The caller passes the message to showDialog, which parses it into the two fields
 * and shows the dialog. The bind button sends a contact request through ContactTribeUtils, stores
 * the nickname in PreferenceStore under the id followed by "remark", shows a toast and dismisses.
 * Cancel only dismisses, and touching outside does not close the dialog.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talletia.ifun.R;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;
import com.talletia.ifun.im.ContactTribeUtils;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.util.PreferenceStore;

@Deprecated
public class BindRemotePlayerDialog extends Dialog {

    private Context mContext;

    private String deviceId;

    private String deviceName;

    TextView tv_cancel;

    TextView tv_deviceId;

    TextView tv_deviceName;

    private Button bind;

    public BindRemotePlayerDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Both parsers need at least three parts and otherwise give "". For example, "x|42|Tv" gives
     * id "42" and name "Tv", while "x|42" gives "" for both.
     */
    private String getDeviceId(String[] arr) {
        return (arr == null || arr.length <= 2) ? "" : arr[1];
    }

    private String getDeviceName(String[] arr) {
        return (arr == null || arr.length < 3) ? "" : arr[2];
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The fields are set before show(), so init, which runs from onCreate on the first show, puts
     * them into the labels; on later shows they are put into the labels here.
     */
    public void showDialog(String message) {
        // The pipe is escaped because split takes a regular expression. A null message throws
        // here.
        String[] arr = message.split("\\|");
        deviceId = getDeviceId(arr);
        deviceName = getDeviceName(arr);
        // The labels stay null until onCreate has run init on the first show, so before then only
        // the fields are updated.
        if (tv_deviceId != null) {
            tv_deviceId.setText("" + deviceId);
            tv_deviceName.setText("昵称：" + deviceName);
        }
        this.show();
    }

    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.bind_remote_player, null);
        setContentView(view);
        tv_deviceId = (TextView) view.findViewById(R.id.device_id);
        tv_deviceName = (TextView) view.findViewById(R.id.device_name);
        tv_cancel = ((TextView) view.findViewById(R.id.cancel));
        tv_deviceId.setText("" + deviceId);
        tv_deviceName.setText("昵称：" + deviceName);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bind = (Button) view.findViewById(R.id.bind);
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the fields when the button is clicked, so it uses the values from the
                // latest showDialog.
                ContactTribeUtils.addContact(BindRemotePlayerDialog.this.deviceId, null);
                // The key joins the id and "remark", so binding the same id again replaces its
                // stored nickname.
                PreferenceStore.getInstance().putValue(deviceId + "remark", deviceName);
                ToastDialogs.showWhiteToast(App.getAppContext(), "绑定申请已发送，对方打开多屏推推App后即" +
                        "可绑定成功~~");
                dismiss();
            }
        });


        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Only the width is set, 232dp; the other window attributes are kept.
            lp.width = CommonUtils.dpToPx(mContext, 232.0F);

            dialogWindow.setAttributes(lp);
        }
    }
}
