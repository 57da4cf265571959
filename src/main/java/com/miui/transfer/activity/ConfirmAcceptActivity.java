/*
 * Shows an accept-or-decline dialog whose message is the launching intent's EXTRA_STREAM string. A
 * button press sets the activity result, sends a matching broadcast and finishes the activity.
 * onDestroy sets a cancelled result when mClicked is false.
 */
package com.miui.transfer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.miui.transfer.R;

public class ConfirmAcceptActivity extends AlertActivity implements DialogInterface.OnClickListener {
    private boolean mClicked;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The choice goes both to the caller's result and to a
        // broadcast, so either kind of listener learns it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            setResult(RESULT_OK);
            sendBroadcast(new Intent("com.miui.transfer.action.accept.positive"));
        } else {
            setResult(RESULT_CANCELED);
            sendBroadcast(new Intent("com.miui.transfer.action.accept.negative"));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // With no click recorded, the caller gets RESULT_CANCELED.
        if (!this.mClicked) {
            setResult(RESULT_CANCELED);
            finish();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AlertController.AlertParams ap = this.mAlertParams;
        ap.mTitle = getString(R.string.confirm_title);
        // The message comes from the EXTRA_STREAM key read as a string; if that extra is missing,
        // the value is null.
        ap.mMessage = intent.getStringExtra("android.intent.extra.STREAM");
        ap.mPositiveButtonText = getString(R.string.confirm_accept);
        ap.mNegativeButtonText = getString(R.string.confirm_decline);
        // Both buttons go to the same onClick, which tells them apart by its which argument.
        ap.mPositiveButtonListener = this;
        ap.mNegativeButtonListener = this;
        setupAlert();
    }
}
