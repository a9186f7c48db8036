/*
 * Shows a 360-pixel QR code above a fixed hint. The code is rebuilt on each resume from the
 * logged-in user's id and show name, joined with "TUITUI" by '|'.
 */
package com.talletia.ifun.tv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.talletia.ifun.im.SelfContact;
import com.talletia.ifun.scan.qrcode.QrCodeEncoder;

/**
 * The cast tab: the QR code a phone scans to bind this TV ("TUITUI|userId|showName", as on
 * NewTVMainActivity), above the hint to scan it or type the device code.
 */
public class RemoteFragment extends Fragment {
    private ImageView qrView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        qrView = new ImageView(getActivity());
        layout.addView(qrView, new LinearLayout.LayoutParams(360, 360));
        TextView hint = new TextView(getActivity());
        hint.setTextColor(Color.WHITE);
        hint.setText("手机扫描二维码或输入设备码，即可投屏到电视");
        layout.addView(hint);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Encoding in onResume rather than onCreateView picks up a login or name change made while
        // the tab was away.
        String userId = SelfContact.getInstance().getUserId();
        Bitmap qr = null;
        try {
            // With no user id the encoder gets null content instead of a half-filled text. The
            // size 360 matches the view's 360x360 layout.
            qr = new QrCodeEncoder(getActivity(), userId == null || userId.isEmpty() ? null
                    : "TUITUI|" + userId + "|" + SelfContact.getInstance().getShowName(), 360).encodeAsBitmap();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // If encoding threw, qr is still null and the view is cleared rather than left showing an
        // older code.
        qrView.setImageBitmap(qr);
    }
}
