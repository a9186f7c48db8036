/*
 * Opens a user's page by putting the given uid into the intent, then hosts OtherUserFragment in a
 * plain container and hands that uid on as the fragment's "uid" argument.
 */
package com.talletia.ifun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.talletia.ifun.R;
import com.talletia.ifun.fragment.OtherUserFragment;

/**
 * A user's personal page (also the current user's posts): hosts OtherUserFragment with "uid".
 */
public class OthersPersonalPageActivity extends BaseActivity {

    public static void launch(Context context, String uid) {
        Intent intent = new Intent(context, OthersPersonalPageActivity.class).putExtra("uid", uid);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs a new task on Android.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // This runs only on a first create, because after recreation the fragment manager restores
        // the fragment and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            OtherUserFragment fragment = new OtherUserFragment();
            Bundle args = new Bundle();
            args.putString("uid", getIntent().getStringExtra("uid"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
