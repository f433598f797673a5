/*
 * Shows a password-recovery screen that accepts a mobile number or an email address. It validates
 * the input locally, sends it through WebServices.recovery, and on success shows a dialog whose
 * confirmation closes the activity. The submit button and the progress bar swap visibility while
 * the request runs.
 */
package com.ixralor.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.ixralor.AppActivity;
import com.ixralor.R;
import com.ixralor.SimpleDialog;
import com.ixralor.api.WebServices;

public class RecoveryActivity extends AppActivity {

    public static void start(Context from) {
        from.startActivity(new Intent(from, RecoveryActivity.class));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The wall layout is set before the screen layout, which is placed into its content view.
        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(R.layout.recovery__);
        showKeyboard(R.id.edit_login);
        // The same listener is used for the submit button and the keyboard GO action, so both
        // paths validate the input identically.
        onClick(R.id.btn_submit, submitRecovery());
        setKeyboardAction((EditText) findViewById(R.id.edit_login), EditorInfo.IME_ACTION_GO, submitRecovery());
    }

    private View.OnClickListener submitRecovery() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                final String login = ((TextView) RecoveryActivity.this.findViewById(R.id.edit_login)).getText().toString();
                int message;
                // The mobile-number check runs first, so input that passes both checks is treated
                // as a phone number and gets the SMS message.
                if (login.length() > 0 && AccountActivity.validateMobileNumber(login)) {
                    message = R.string.recovery_sms_sent;
                } else if (login.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
                    message = R.string.recovery_mail_sent;
                } else {
                    // Invalid input never reaches the network and leaves the button visible.
                    showToast(getString(R.string.Please_enter_valid_email_or_phone_number_in_format_06xxxxxxxx), true);
                    return;
                }

                // The chosen message is copied into a final local so the anonymous task below can
                // use it.
                final int messageId = message;
                // Constructing the task starts the request immediately; no reference to it is
                // kept.
                new AccountRemoteAsyncTask(RecoveryActivity.this) {

                    @Override
                    public void onSuccess(String token, Record response) {
                        // Any success from the base class, whether it came with a token or a
                        // "success" field, shows the message chosen before the request.
                        new SimpleDialog(RecoveryActivity.this, messageId, new View.OnClickListener() {
                            public void onClick(View v) {
                                RecoveryActivity.this.finish();
                            }


                        });
                    }

                    @Override
                    protected Record doInBackground() throws Exception {
                        return WebServices.recovery(RecoveryActivity.this.context(), login);
                    }

                };
            }

        };
    }

    @Override
    public void showButton() {
        findViewById(R.id.btn_submit).setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps both views' layout space, so the screen does not shift
        // when they swap.
        this.findViewById(R.id.bar_progress).setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideButton() {
        findViewById(R.id.btn_submit).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.bar_progress).setVisibility(View.VISIBLE);
    }
}
