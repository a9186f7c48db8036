/*
 * Shows the activity_scan layout on creation and adds no scanning logic of its own.
 */
package com.talletia.ifun.scan;

import android.app.Activity;
import android.os.Bundle;

import com.talletia.ifun.R;

public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

    }
}
