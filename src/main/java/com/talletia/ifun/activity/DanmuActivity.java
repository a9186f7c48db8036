/*
 * Reads the current player from PlayerManager, shows an input dialog only when the player is a
 * DLNA player, and sends the typed text through DlnaPlayer.sendDanmu after encoding it with
 * DanmuEncoder. The activity has no layout of its own; its life follows the dialog, because
 * dismissing the dialog finishes the activity.
 */
package com.talletia.ifun.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.talletia.Player.DlnaPlayer;
import com.talletia.Player.MyMediaPlayer;
import com.talletia.Player.PushParams;
import com.talletia.callback.PlaybackListener;
import com.talletia.device.PlayerManager;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.datastructure.DanmuEncoder;
import com.talletia.ifun.im.ToastDialogs;
import com.talletia.ifun.view.InputDialog;

import org.greenrobot.eventbus.EventBus;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

/**
 * Danmaku sender: one input dialog whose text goes to the chosen DLNA player, then the screen
 * closes. Without a player the device chooser is asked for (HideEvent).
 */
public class DanmuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (player == null) {
            EventBus.getDefault().post(new EventMessage.HideEvent());
            finish();
        } else if (!"dlna_player".equals(player.getPlayerType())) {
            ToastDialogs.showCustomToast(this, "啊呜~，还不支持发送弹幕内容到该设备哦~~", 1);
            finish();
        } else {
            final InputDialog.DialogController dialog = InputDialog.createDialog(this, true);
            dialog.setOnSendClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String content = dialog.getInputContent();
                    // Dismissing fires the dismiss listener below, which finishes the activity.
                    // The text is read before that, and the send still goes ahead.
                    dialog.disDialog();
                    send(content);
                }
            });
            dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    finish();
                }
            });
            dialog.showDialog("");
        }
    }

    private void send(String content) {
        // The player is looked up again at send time. If it is no longer a DlnaPlayer and the text
        // is not empty, nothing is sent and no message shows.
        MyMediaPlayer player = PlayerManager.getInstance().getPlayer();
        if (TextUtils.isEmpty(content)) {
            ToastDialogs.showShortToast("内容不能为空");
        } else if (player instanceof DlnaPlayer) {
            ((DlnaPlayer) player).sendDanmu(DanmuEncoder.encode(content), null, new PlaybackListener() {
                @Override
                public void onSuccess(PushParams params, ActionInvocation invocation, String result) {
                    ToastDialogs.showShortToast("发射成功");
                }

                @Override
                public void onProgress(PushParams params, int progress) {
                }

                @Override
                public void onError(PushParams params, ActionInvocation invocation, UpnpResponse operation, Exception e, String msg) {
                    ToastDialogs.showShortToast("弹幕发射失败");
                }
            });
        }
    }
}
