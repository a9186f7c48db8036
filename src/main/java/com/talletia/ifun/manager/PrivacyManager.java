/*
 * Runs the consent check once per start: init gives the context and the last agreed version, start
 * asks the server for the current version, and the reply picks one path. With no stored version
 * the full policy dialog is shown. With an older version the changes dialog is shown. Otherwise,
 * or when a known user's query fails, the listener is called at once with 0. A dialog path reports
 * only after its button is pressed.
 */
package com.talletia.ifun.manager;

import android.content.Context;
import android.view.View;

import com.talletia.http.HttpCallback;
import com.talletia.http.HttpFacade;
import com.talletia.ifun.bean.QueryPrivacyPolicyModificationResultBean;
import com.talletia.ifun.bean.httpobjs.HttpQueryPrivacyPolicyModification;
import com.talletia.ifun.view.PrivateDialog;
import com.talletia.ifun.view.PrivateProtocolDialog;

import java.io.IOException;

/**
 * Consent to the privacy policy at start. The server tells the current policy version: with no
 * stored consent the full policy is shown to agree to, with an older one the changes are shown;
 * the listener then gets the version agreed to (0 when nothing new was agreed).
 */
public class PrivacyManager {
    /**
     * One shared instance, so init, setListener and start must all be called on it.
     */
    private static final PrivacyManager INSTANCE = new PrivacyManager();
    private Context context;
    private int oldVersion;
    private PrivacyListener listener;

    public interface PrivacyListener {
        void onPrivacyPolicyAgreed(int versionCode);
    }

    public static PrivacyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before start, because both dialogs are built with this context.
     */
    public void init(Context context, int oldVersion) {
        this.context = context;
        this.oldVersion = oldVersion;
    }

    public void setListener(PrivacyListener listener) {
        this.listener = listener;
    }

    public void start() {
        HttpFacade.postAsync(new HttpQueryPrivacyPolicyModification(String.valueOf(oldVersion)),
                new HttpCallback<QueryPrivacyPolicyModificationResultBean>() {
                    @Override
                    public void onSuccess(QueryPrivacyPolicyModificationResultBean result) {
                        // With oldVersion 0 and server version 5 the full policy is shown and 5 is
                        // reported on agree. With oldVersion 3 and server 5 the changes are shown
                        // and 5 is reported. With oldVersion 5 and server 5, 0 is reported at
                        // once.
                        if (oldVersion <= 0) {
                            showProtocol(result.versionNo);
                        } else if (result.versionNo > oldVersion) {
                            showChanges(result);
                        } else {
                            agreed(0);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, IOException e, String message) {
                        // With nothing agreed yet, a failed query still shows the full policy, and
                        // agreeing reports version 0. An earlier consent lets the user carry on
                        // with 0.
                        if (oldVersion <= 0) {
                            showProtocol(0);
                        } else {
                            agreed(0);
                        }
                    }
                });
    }

    private void showProtocol(final int version) {
        final PrivateProtocolDialog dialog = new PrivateProtocolDialog(context);
        dialog.setOnAgreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed here, before the listener runs.
                dialog.dismiss();
                agreed(version);
            }
        });
        dialog.show();
    }

    private void showChanges(final QueryPrivacyPolicyModificationResultBean bean) {
        PrivateDialog dialog = new PrivateDialog(context);
        dialog.setPrivateProtocolVerData(bean);
        dialog.setOnKnowListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreed(bean.versionNo);
            }
        });
        dialog.show();
    }

    private void agreed(int version) {
        // With no listener set, the outcome is dropped.
        if (listener != null) {
            listener.onPrivacyPolicyAgreed(version);
        }
    }
}
