/*
 * Shows a dialog with a circular progress bar and an optional hint line. The views are looked up
 * once in the constructor, and each show(int, String) call updates them before displaying the
 * dialog, so calling it again refreshes the same dialog in place.
 */
package com.talletia.ifun.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.talletia.ifun.R;

public class LoadingProgressDialog extends Dialog {

    private CircleProgressBar vProgressBar;
    private TextView vTvHint;

    public LoadingProgressDialog(@NonNull Context context) {
        super(context, R.style.common_dialog);
        init();
    }


    private void init() {
        setContentView(R.layout.loading_progress_layout);
        vProgressBar = (CircleProgressBar) findViewById(R.id.loading_view);
        vTvHint = (TextView) findViewById(R.id.loading_text);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    public void show(int progress, String hint) {
        // A null hint hides the text view entirely instead of leaving an empty line.
        if (hint == null) {
            vTvHint.setVisibility(View.GONE);
        } else {
            vTvHint.setVisibility(View.VISIBLE);
            vTvHint.setText(hint);
        }
        vProgressBar.setProgressMax(100);
        vProgressBar.setProgress(progress);
        show();
    }

    public void show(int progress) {
        show(progress, null);
    }
}
