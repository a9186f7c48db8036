package com.talletia.ifun.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.beldevia.pocketbox.RenderingService;
import com.talletia.util.PreferenceStore;

/**
 * Confirm handler of the rename dialog; the dialog is dismissed in every case.
 */
class DmrSetActivity$7 implements View.OnClickListener {
            @Override
            public void onClick(View arg0) {
                String newName = activity.nameInput.getText().toString();

                // An empty name is ignored and nothing is saved; names of only spaces are stored
                // as typed.
                if (!newName.equals("")) {
                    activity.nameView.setText(newName);
                    PreferenceStore.getInstance().putValue("localName", newName);              
                    Intent intent = new Intent(activity,RenderingService.class);
                    // Starting RenderingService again only delivers another start command if it is
                    // running; the toast tells the user the new name applies after the app
                    // restarts.
                    activity.startService(intent);
                    Toast toast = Toast.makeText(activity.getApplicationContext() , "修改成功，重启软件后新昵称将生效！" , Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                dialog.dismiss();
            }

        final DmrSetActivity activity;
final Dialog dialog;
    DmrSetActivity$7(DmrSetActivity activity, Dialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
      
    }
}
