/*
 * Shows a registration screen that accepts a mobile number or an email address and submits it
 * through WebServices.register. On success a dialog tells the user how credentials will arrive;
 * confirming it triggers a "Login" action on AccountActivity with the same login and closes this
 * screen. It reuses the AppActivity button and progress handling, so a failed request restores the
 * submit button through the base task.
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

public class RegisterActivity extends AppActivity {

    public static void start(Context from) {
        from.startActivity(new Intent(from, RegisterActivity.class));
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(R.layout.register__);
        showKeyboard(R.id.edit_login);
        // The button and the keyboard GO action share one listener, so validation is the same on
        // both paths.
        onClick(R.id.btn_submit, submitRegistration());
        setKeyboardAction((EditText) findViewById(R.id.edit_login), EditorInfo.IME_ACTION_GO, submitRegistration());
    }

    private View.OnClickListener submitRegistration() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                final String login = ((TextView) RegisterActivity.this.findViewById(R.id.edit_login)).getText().toString();
                int message;
                // A phone number is checked before an email address, and that order picks the SMS
                // or email wording of the thank-you message.
                if (login.length() > 0 && AccountActivity.validateMobileNumber(login)) {
                    message = R.string.Thank_you_for_registering_you_will_shortly_receive_credentials_for_accessing_your_account_via_sms;
                } else if (login.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
                    message = R.string.Thank_you_for_registering_you_will_shortly_receive_credentials_for_accessing_your_account_via_email;
                } else {
                    showToast(getString(R.string.Please_enter_valid_email_or_phone_number_in_format_06xxxxxxxx), true);
                    return;
                }

                // The message is fixed before the request is sent, because the anonymous task can
                // only read a final local.
                final int messageId = message;
                // Creating the task sends the request at once.
                new AccountRemoteAsyncTask(RegisterActivity.this) {

                    @Override
                    protected Record doInBackground() throws Exception {
                        return WebServices.register(RegisterActivity.this.context(), login);
                    }

                    @Override
                    public void onSuccess(String token, Record response) {
                        // The base class also calls this when a token arrives, so the "success"
                        // value is checked here. A false or missing value goes to the error
                        // branch.
                        if (response.getBool("success")) new SimpleDialog(RegisterActivity.this, messageId, new View.OnClickListener() {
                            public void onClick(View v) {
                                // The entered login is passed to AccountActivity with the "Login"
                                // action before this screen finishes.
                                RegisterActivity.this.triggerAction(AccountActivity.class, "Login", login);
                                RegisterActivity.this.finish();
                            }
                        });
                        else {
                            // A server-supplied "error" text is preferred; without one a generic
                            // network error is shown.
                            if (!response.isEmpty("error")) RegisterActivity.this.showToast(response.get("error"));
                            else RegisterActivity.this.showToast(RegisterActivity.this.getString(R.string.network_error_occured));
                        }
                    }

                };
            }

        };
    }

}
