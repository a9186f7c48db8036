package com.talletia.ifun.tv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talletia.ifun.R;

/**
 * The settings tab: its rows (copy cache to USB, clear cache, pop-up switch, FAQ, update) open
 * TVSetActivity, which does each of them.
 */
public class SettingFragment extends Fragment {
    private static final String[] ROWS = {"拷贝缓存到U盘", "清除缓存", "消息弹窗开关", "常见问题", "检查更新"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TVSetActivity.class));
            }
        };
        for (int i = 0; i < ROWS.length; i++) {
            TextView row = new TextView(getActivity());
            row.setText(ROWS[i]);
            row.setTextColor(Color.WHITE);
            row.setTextSize(28);
            row.setPadding(40, 20, 40, 20);
            row.setFocusable(true);
            row.setBackgroundResource(R.drawable.header_selector);
            row.setOnClickListener(open);
            if (i == 0) {
                row.setId(R.id.setting_copy);
            }
            layout.addView(row);
        }
        // The rows scroll, so the focused one comes into view on a short screen.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(layout);
        return scroll;
    }
}
