/*
 * Runs the app's account screens inside one activity: a start page, username and password login,
 * Facebook and Google sign-in, a profile view, phone-code verification, password change, and
 * creating or editing a profile. Each double-underscore method builds one screen with the same two
 * layout calls and wires its buttons. Buttons move between screens by calling triggerAction on
 * this class with an action name and often a profile Record. Network work runs in
 * AccountRemoteAsyncTask or RemoteAsyncTask subclasses, whose success handlers save state through
 * User and then reset the app, finish, or open the next action. The EditText fields are shared so
 * that the submit listeners can read the forms later.
 */
package com.ixralor.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.social.helpers.FacebookHelper;
import com.dalmeria.studio.social.helpers.GoogleAuthHelper;
import com.dalmeria.studio.social.listeners.FacebookSocialListener;
import com.dalmeria.studio.social.listeners.GoogleAuthSocialListener;
import com.ixralor.AppActivity;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.api.WebServices;
import com.ixralor.broadcasts.MobilePhoneVerifiedBroadcast;
import com.ixralor.fonts.FuturaLightEdit;
import com.ixralor.fonts.FuturaRegular;

import java.util.Map;

import rs.dalmeria.debug.LogCat;

/**
 * Every account screen is a separate visit to this activity, chosen by its action name; onResume
 * compares that name with "Index".
 */
public class AccountActivity extends AppActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole lifetime
     * of each instance, whatever screen that instance shows.
     */
    private MobilePhoneVerifiedBroadcast mMobilePhoneVerifiedBroadcast;

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(parent, name, context, attrs);
        // Resize mode shrinks the window when the soft keyboard opens, so the form fields and the
        // submit button stay reachable. onCreateView runs for each inflated view, so the mode is
        // set before any form screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }

    //region Index
    public void __Index() {
        // Every screen method starts with these two calls: the zz_wall frame with R.id.content as
        // its content area, then the screen's own layout.
        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(R.layout.account__index);

        onClick(R.id.account_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty username argument means the login screen opens blank: __Login fills
                // the field and shows txt_success only for a non-empty value.
                triggerAction(AccountActivity.class, "Login", "");
            }
        });
        onClick(R.id.account_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.start(AccountActivity.this);
            }
        });
        onClick(R.id.account_login_fb, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both helpers are assigned in onCreate; the null check skips the tap if a helper
                // is missing.
                if (mFacebookHelper != null) {
                    mFacebookHelper.signInActivity(AccountActivity.this);
                }
            }
        });
        onClick(R.id.account_login_google, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoogleAuthHelper != null) {
                    mGoogleAuthHelper.signInActivity(AccountActivity.this);
                }
            }
        });
    }

    //region Social Login
    private FacebookHelper mFacebookHelper;
    /**
     * Both helpers get every onActivityResult call, so the sign-in flows they start can report
     * back to them.
     */
    private GoogleAuthHelper mGoogleAuthHelper;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        mMobilePhoneVerifiedBroadcast = new MobilePhoneVerifiedBroadcast() {
            @Override
            public void onReceive(Context context, Bundle data) {
                super.onReceive(context, data);
                // Only the profile layout has btn_verify. On other screens findViewById returns
                // null and the broadcast changes nothing.
                View txtUnverified = AccountActivity.this.findViewById(R.id.btn_verify);
                if (txtUnverified != null) {
                    txtUnverified.setVisibility(View.GONE);
                }
            }
        };
        // The matching unregister call is in onDestroy; without it the receiver would outlive the
        // activity.
        mMobilePhoneVerifiedBroadcast.register(this);

        // A Facebook sign-in only produces a token. The account login itself happens on the server
        // in executeFacebookLogin, and both failure paths show the same toast.
        mFacebookHelper = new FacebookHelper(new FacebookSocialListener() {

            @Override
            public void onSignInSuccess(String accessToken, String userID) {

                LogCat.debug(userID);

                // Only the access token is checked here. If it is empty, the server is never
                // called and an auth error toast is shown.
                if (!accessToken.isEmpty()) {
                    executeFacebookLogin(accessToken);
                } else {
                    showToast(getString(R.string.facebook_auth_error));
                }
            }

            @Override
            public void signOut() {
            }

            @Override
            public void onSignInError(String error) {
                showToast(getString(R.string.facebook_auth_error));
            }
        });
        // Runs once for each activity creation, before any sign-in button can be tapped.
        mFacebookHelper.signOut();

        mGoogleAuthHelper = new GoogleAuthHelper(this, new GoogleAuthSocialListener() {
            @Override
            public void onSignInSuccess(String token, String userID) {

                LogCat.debug("google userid:" + userID);

                // Google sign-in sends the user ID to the server, not the token. An empty ID
                // counts as an auth failure.
                if (!userID.isEmpty()) {
                    executeGoogleLogin(userID);
                } else {
                    showToast(getString(R.string.google_auth_error));
                }
            }


            @Override
            public void signOut() {

            }

            @Override
            public void onSignInError(String error) {
                LogCat.debug(error);
                showToast(getString(R.string.google_auth_error));
            }
        }, getString(R.string.google_auth_dev_id));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the start page closes itself when a user is already logged in, for example on
        // returning to it after a login finished elsewhere. Profile, Password and the other
        // screens stay open.
        if (getAction() != null && getAction().equals("Index") && User.isLoggedIn(this)) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreate.
        MobilePhoneVerifiedBroadcast.unregister(this, mMobilePhoneVerifiedBroadcast);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to both helpers, whatever its requestCode.
        if (mFacebookHelper != null) {
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (mGoogleAuthHelper != null) {
            mGoogleAuthHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void executeFacebookLogin(String accessToken) {
        // The task is only constructed here. Unlike the RemoteAsyncTask uses further down, nothing
        // in this class calls execute on it.
        new AccountRemoteAsyncTask(this) {

            @Override
            protected Record doInBackground() throws Exception {
                return WebServices.loginFacebook(context(), accessToken);
            }

            @Override
            public void onSuccess(String token, Record response) {

                // On success the server token, the helper and the profile record are stored, a
                // toast is shown, and the app resets. On failure the server's "error" text is
                // shown, or the generic network message when that text is empty.
                if (response.getBool("success")) {

                    // The Facebook helper is passed to User along with the token and the profile
                    // from the response.
                    User.loginFacebook(context(), response.get("token"), mFacebookHelper, response.getRecord("profile"));
                    showToast(R.string.succes_login, true);
                    resetApplication(true);
                } else {
                    if (!response.isEmpty("error")) {
                        showToast(response.get("error"));
                    } else {
                        showToast(getString(R.string.network_error_occured));
                    }
                }
            }


        };
    }

    private void executeGoogleLogin(String userID) {
        new AccountRemoteAsyncTask(this) {

            @Override
            protected Record doInBackground() throws Exception {
                return WebServices.loginGoogle(context(), userID);
            }

            @Override
            public void onSuccess(String token, Record response) {

                // Same branching as the Facebook login, but the session is stored through
                // User.loginGoogle with the Google helper.
                if (response.getBool("success")) {

                    User.loginGoogle(context(), response.get("token"), mGoogleAuthHelper, response.getRecord("profile"));
                    showToast(R.string.succes_login, true);
                    resetApplication(true);
                } else {
                    if (!response.isEmpty("error")) {
                        showToast(response.get("error"));
                    } else {
                        showToast(getString(R.string.network_error_occured));
                    }
                }
            }


        };
    }
    //endregion
    //endregion

    //region Profile
    final ProfileLabel[] mLabels = {
            new ProfileLabel("username", R.string.username, 1),
            new ProfileLabel("name", R.string.name, 2),
            new ProfileLabel("surname", R.string.surname, 3),
            new ProfileLabel("city", R.string.city, 4),
            new ProfileLabel("address", R.string.address, 5),
            new ProfileLabel("email", R.string.email, 6),
            new ProfileLabel("mobile", R.string.mobile, 7),
            new ProfileLabel("password", R.string.password, 0),
    };

    /**
     * Links a profile key to its string resource and its row position. A sort of 0 keeps a key out
     * of the profile list, which is why password has 0, and positions 1 to 7 set the order of the
     * rows that are shown.
     */
    private class ProfileLabel {
        private final String mLabel;
        private final int mTranslation;
        private final int mSort;

        public ProfileLabel(String label, int translation, int sort) {
            this.mLabel = label;
            this.mTranslation = translation;
            this.mSort = sort;
        }

        /**
         * Exact, case-sensitive match against the key of a profile map entry.
         */
        public boolean isLabel(String label) {
            return mLabel.equals(label);
        }

        public int getTranslation() {
            return mTranslation;
        }

        public int getSort() {
            return mSort;
        }
    }

    /**
     * Works on the passed Record in place. The same object is later handed to the Verify and
     * Register actions, so the changes made here go with it.
     */
    public void __Profile(final Record profile) {
        // verified is computed before mobile can be overwritten below. For example, mobile "" with
        // mobile_unverified "0612345678" gives verified false, and mobile then becomes
        // "0612345678" for display.
        profile.put("verified", !profile.isEmpty("mobile"));

        if (profile.isEmpty("mobile") && !profile.isEmpty("mobile_unverified")) {
            profile.put("mobile", profile.get("mobile_unverified"));
        }

        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(R.layout.account__profile);

        // Tapping this asks the server to send a code and, once that succeeds, opens the Verify
        // screen. The check near the end of this method can also trigger it.
        View btnVerify = findViewById(R.id.btn_verify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // The timeout is the _network_timeout integer read through Config and passed to
                // execute together with the activity.
                new RemoteAsyncTask<Record>() {
                    @Override
                    protected void onPreExecute() {
                        // The cancelable dialog is given this task through getTask(). When it is
                        // cancelled, onCancelled runs and does nothing, so no screen change
                        // follows.
                        setProgressDialog(showCancelableDialog(getTask(), getString(R.string.Please_wait_)));
                    }

                    @Override
                    protected Record doInBackground() throws Exception {
                        return WebServices.triggerVerification(AccountActivity.this);
                    }

                    @Override
                    protected void onSuccess(Record result) {
                        // The Verify screen opens only after the server accepts the trigger, and
                        // it receives the same profile record.
                        triggerAction(AccountActivity.class, "Verify", profile);
                    }

                    @Override
                    protected void onCancelled() {
                    }

                    @Override
                    protected void onError_NoNetwork() {
                        showToast(R.string.network_required);
                    }

                    @Override
                    protected void onError_NetworkTimeout() {
                        showToast(R.string.network_error_occured);
                    }

                    @Override
                    protected void onError_Other(Exception exception) {
                        showToast(R.string.network_error_occured);
                    }
                }.execute(AccountActivity.this, Config.getInt(R.string._network_timeout, AccountActivity.this));
            }
        });

        //STATE
        if (!profile.getBool("verified") && !profile.isEmpty("mobile_unverified")) {
            profile.put("verified", !profile.isEmpty("mobile_unverified"));
            // The button is shown only while the number on record is unconfirmed. The broadcast
            // receiver hides it again once verification succeeds.
            btnVerify.setVisibility(View.VISIBLE);
        }

        //LIST
        RecordSet data = new RecordSet();
        // Every entry of the profile is offered to profileItem, which drops keys that are not
        // shown, such as verified, mobile_unverified and password.
        for (Map.Entry<String, Object> item : profile.entrySet()) {
            Record profileItem = profileItem(item);
            if (profileItem != null) {
                data.add(profileItem);
            }
        }

        // Rows are sorted on the "sort" value taken from mLabels, so their order follows the label
        // table rather than the map's iteration order, and they are bound into R.id.list.
        new RecordSetAdapter(this, data.sort("sort", true), R.layout.account__profile_item, R.id.list) {
        };

        //ACTIONS
        onClick(R.id.btn_change, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen finishes after opening Register. After a save, submitProfile
                // opens a new Profile screen with the entered data instead of returning to this
                // one.
                triggerAction(AccountActivity.class, "Register", profile);
                finish();
            }
        });
        onClick(R.id.btn_password, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerAction(AccountActivity.class, "Password");
            }
        });

        // On tablets the profile container takes 53% of the screen width. For example, 1200 px
        // gives (int)(1200 * .53) = 636 px.
        if (isTablet(this)) {
            View profile_container = findViewById(R.id.profile_container);
            ViewGroup.LayoutParams lpProfile = profile_container.getLayoutParams();

            lpProfile.width = (int) (ImageRecord.getScreenWidth(getApplicationContext()) * .53);
        }


        // A non-empty "verify" key forces verification. If there is no mobile, the user is sent to
        // Register to enter one; otherwise the verify button is tapped for them and this screen
        // closes.
        if (!profile.isEmpty("verify") && !profile.isEmpty("verified")) {
            showToast(R.string.Please_verify_your_phone_number);
            if (profile.isEmpty("mobile")) {
                triggerAction(AccountActivity.class, "Register", profile);
                finish();
            } else {
                // performClick runs the listener at once, so the trigger task has already started
                // when finish is called.
                btnVerify.performClick();
                finish();
            }
        }

    }

    /**
     * Builds a display row for an entry whose key has a positive sort in mLabels, and returns null
     * otherwise. For example, ("city", v) gives label R.string.city, value v and sort 4.
     * ("password", v) gives null because its sort is 0, and ("verified", true) gives null because
     * it has no label.
     */
    private Record profileItem(final Map.Entry<String, Object> item) {
        for (ProfileLabel label : mLabels) {
            // The first matching label decides, and a match with sort 0 falls through to the final
            // null.
            if (label.isLabel(item.getKey()) && label.getSort() > 0) {
                // A username with a null value gives no row at all, rather than an empty one.
                // Other keys are shown even when null.
                if (!(
                                label.getTranslation() == R.string.username && item.getValue() == null)
                ) {
                    return new Record("label", getString(label.getTranslation()),
                            "value", item.getValue(),
                            "sort", label.getSort()
                    );
                } else {
                    return null;
                }
            }
        }
        return null;
    }
    //endregion

    //region Login
    private EditText mEditUsername;
    /**
     * The login fields are shared with the Register screen, which assigns them again when it
     * creates a new account.
     */
    private EditText mEditPassword;

    /**
     * username is only for prefilling the field. Blank or null leaves the field empty and
     * txt_success hidden.
     */
    public void __Login(String username) {
        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(R.layout.account__login);

        // The casts assume the login layout uses FuturaLightEdit for both ids. The Rule messages
        // are what the user sees when a field fails validation.
        mEditUsername = (FuturaLightEdit) prepareField(R.id.edit_username, true, new Rule[]{
                new Rule(1, getString(R.string.please_enter_your_username))
        });
        mEditPassword = (FuturaLightEdit) prepareField(R.id.edit_password, false, new Rule[]{
                new Rule(1, getString(R.string.please_enter_your_password))
        });

        // A passed username also shows txt_success, the note that goes with a prefilled login.
        if (username != null && !username.equals("")) {
            mEditUsername.setText(username);
            findViewById(R.id.txt_success).setVisibility(View.VISIBLE);
        }

        onClick(R.id.login_label, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecoveryActivity.start(AccountActivity.this);
            }
        });

        // Resets the screen to its idle state: submit visible, progress bar hidden. isFormValid
        // relies on that visible button.
        showButton();

        showKeyboard(mEditUsername);

        // The button and the keyboard Go action get separate listener instances, but both read the
        // same mEditUsername and mEditPassword fields.
        onClick(R.id.btn_submit, submitLogin());
        setKeyboardAction(mEditPassword, EditorInfo.IME_ACTION_GO, submitLogin());
    }
    //endregion

    //region Verify
    public void __Verify(final Record profile) {
        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(R.layout.account__verify);

        // The code field gets focus and the keyboard at once, since it is the only input on this
        // screen.
        final EditText editCode = findViewById(R.id.edit_code);

        showKeyboard(editCode);

        // The profile goes to the listener but is not used in the request; only the typed code is
        // sent.
        onClick(R.id.btn_send, submitVerification(profile, editCode));
        setKeyboardAction(editCode, EditorInfo.IME_ACTION_GO, submitVerification(profile, editCode));

        // Skip leaves verification pending and closes the screen.
        onClick(R.id.btn_skip, new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                finish();
            }
        });
    }

    /**
     * The listener sends the typed code. It returns early with a toast when the field is blank,
     * and while the request runs it swaps the buttons for a progress bar.
     */
    private View.OnClickListener submitVerification(final Record profile, final EditText code) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check uses the trimmed text, so input made only of spaces is rejected
                // without a request.
                if (code.getText().toString().trim().equals("")) {
                    showToast(R.string.Please_enter_the_verification_number_you_received_in_the_sms_message);
                } else {
                    // The views are looked up at tap time and captured for the task's callbacks.
                    final TextView btnSkip = findViewById(R.id.btn_skip);
                    final TextView btnSend = findViewById(R.id.btn_send);
                    final ProgressBar barSend = findViewById(R.id.bar_progress);

                    new RemoteAsyncTask<Record>() {
                        @Override
                        protected void onPreExecute() {
                            // Hiding both buttons during the request stops a second tap from
                            // sending the code twice.
                            btnSkip.setVisibility(View.INVISIBLE);
                            btnSend.setVisibility(View.INVISIBLE);
                            barSend.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected Record doInBackground() throws Exception {
                            return WebServices.verifyCode(AccountActivity.this, code.getText().toString());
                        }

                        @Override
                        protected void onSuccess(Record result) {
                            if (result.getBool("success")) {
                                // Tells every registered receiver, including any profile screen
                                // still open, that the phone is verified, so btn_verify gets
                                // hidden there.
                                new MobilePhoneVerifiedBroadcast().send(AccountActivity.this);
                                finish(result.get("message"));
                                // Inside this anonymous task a bare finish(...) calls the helper
                                // below, so the activity must be closed through
                                // AccountActivity.this.
                                AccountActivity.this.finish();
                            } else {
                                // A failed code shows the server message, or the default "code is
                                // not correct" text when there is none, and brings the buttons
                                // back so the user can try again.
                                showToast(result.isEmpty("message") ? getString(R.string.Supplied_code_is_not_correct_please_ty_again) : result.get("message"));
                                btnSkip.setVisibility(View.VISIBLE);
                                btnSend.setVisibility(View.VISIBLE);
                                barSend.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            // Cancelling restores the buttons without a toast, because the helper
                            // ignores a null message.
                            finish(null);
                        }

                        @Override
                        protected void onError_NoNetwork() {
                            finish(getString(R.string.network_required));
                        }

                        @Override
                        protected void onError_NetworkTimeout() {
                            finish(getString(R.string.network_error_occured));
                        }

                        @Override
                        protected void onError_Other(Exception exception) {
                            finish(getString(R.string.network_error_occured));
                        }

                        // Shared by every outcome except verified success: it restores the buttons
                        // and toasts only a non-empty message.
                        private void finish(String message) {
                            btnSkip.setVisibility(View.VISIBLE);
                            btnSend.setVisibility(View.VISIBLE);
                            barSend.setVisibility(View.INVISIBLE);
                            if (message != null && !message.equals("")) {
                                showToast(message);
                            }
                        }
                    }.execute(AccountActivity.this, Config.getInt(R.string._network_timeout, AccountActivity.this));

                }
            }
        };
    }
    //endregion

    //region Password
    private EditText mEditPassword1;
    /**
     * Two entries of the new password, compared only after the form rules pass.
     */
    private EditText mEditPassword2;

    public void __Password() {
        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(R.layout.account__password);

        // The cast assumes FuturaLightEdit widgets in the password layout. Each field's Rule
        // message is its own prompt.
        mEditPassword1 = (FuturaLightEdit) prepareField(R.id.edit_pass1, false, new Rule[]{
                new Rule(1, getString(R.string.Please_enter_your_new_password)),
        });
        mEditPassword2 = (FuturaLightEdit) prepareField(R.id.edit_pass2, false, new Rule[]{
                new Rule(1, getString(R.string.Please_enter_your_new_password_again))
        });

        showButton();

        // Keyboard Go on the second field submits the same way the button does.
        onClick(R.id.btn_submit, submitPasswordChange());
        setKeyboardAction(mEditPassword2, EditorInfo.IME_ACTION_GO, submitPasswordChange());
    }
    //endregion

    //region Register
    private EditText mEditName;
    /**
     * These fields are read by submitProfile both for the update request and for the profile
     * record passed on afterwards.
     */
    private EditText mEditSurname;
    private EditText mEditEmail;
    private EditText mEditMobile;
    private EditText mEditCity;
    private EditText mEditAddress;

    /**
     * A null or empty profile means a new account: username and password fields are required and
     * the button reads REGISTER. Otherwise the username is shown read-only, the two fields are
     * hidden, and the button reads SAVE.
     */
    public void __Register(final Record profile) {
        setContentLayout(R.layout.zz_wall, R.id.content);
        setContentView(profile, R.layout.account__register);

        // registration is fixed for this screen and captured by submitProfile, so it decides both
        // the request path and the next screen.
        final boolean registration = profile == null || profile.isEmpty();

        mEditName = (EditText) prepareField(R.id.edit_name, false, new Rule[]{
                new Rule(1, getString(R.string.please_enter_your_name))
        });
        mEditSurname = (EditText) prepareField(R.id.edit_surname, false, new Rule[]{
                new Rule(1, getString(R.string.please_enter_your_surname))
        });
        mEditEmail = (EditText) prepareField(R.id.edit_email, false, new Rule[]{
                new Rule(2, getString(R.string.please_enter_your_email))
        });
        // Mobile has two rules, each with its own message. submitProfile also runs
        // validateMobileNumber on the value before sending it.
        mEditMobile = (EditText) prepareField(R.id.edit_mobile, false, new Rule[]{
                new Rule(1, getString(R.string.please_enter_your_phone_number)),
                new Rule(5, getString(R.string.please_enter_your_phone_number_valid)),
        });
        // City and address have no rules, so they may be left empty.
        mEditCity = (EditText) prepareField(R.id.edit_city, false, new Rule[]{
        });
        mEditAddress = (EditText) prepareField(R.id.edit_address, false, new Rule[]{
        });

        // mEditUsername and mEditPassword are set only here. When editing they keep the values
        // from any earlier login screen, or stay null.
        if (registration) {
            //USERNAME
            mEditUsername = (FuturaLightEdit) prepareField(R.id.edit_username, false, new Rule[]{new Rule(1, getString(R.string.please_enter_desired_username))});
            //PASSWORD
            mEditPassword = (FuturaLightEdit) prepareField(R.id.edit_password, false, new Rule[]{new Rule(1, getString(R.string.please_enter_your_password))});
        } else {
            // When there is no username the whole item row is hidden; otherwise it shows the
            // username as plain text next to its label.
            if (profile.get("username") == null || TextUtils.isEmpty(profile.get("username"))) {
                findViewById(R.id.item).setVisibility(View.GONE);
            } else {
                ((FuturaRegular) findViewById(R.id.label)).setText(getString(R.string.username));
                ((FuturaRegular) findViewById(R.id.value)).setText(profile.get("username"));
            }
            // Hiding these means only the profile fields can be edited; changing the password has
            // its own screen.
            findViewById(R.id.edit_username).setVisibility(View.GONE);
            findViewById(R.id.edit_password).setVisibility(View.GONE);
        }
        ((FuturaRegular) findViewById(R.id.btn_submit)).setText(registration ? R.string.REGISTER : R.string.SAVE);

        showButton();

        showKeyboard(mEditName);

        onClick(R.id.btn_submit, submitProfile(registration));
        // Keyboard Go submits from the last visible field: password when registering, address when
        // editing.
        setKeyboardAction(registration ? mEditPassword : mEditAddress, EditorInfo.IME_ACTION_GO, submitProfile(registration));
    }
    //endregion

    @Override
    public void showButton() {
        // Restores the idle state that isFormValid requires before it accepts a submit.
        findViewById(R.id.btn_submit).setVisibility(View.VISIBLE);
        findViewById(R.id.bar_progress).setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideButton() {
        // This guard lets hideButton be called on layouts without btn_submit, such as the start,
        // profile and verify screens.
        if (findViewById(R.id.btn_submit) != null) {
            findViewById(R.id.btn_submit).setVisibility(View.INVISIBLE);
            findViewById(R.id.bar_progress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener sends the typed username and password. On success it stores the session with
     * both values and the returned token and profile, then resets the app.
     */
    private View.OnClickListener submitLogin() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while the submit button is hidden or a field fails its rules.
                if (isFormValid()) {
                    new AccountRemoteAsyncTask(AccountActivity.this) {

                        @Override
                        protected Record doInBackground() throws Exception {
                            return WebServices.login(context(), mEditUsername, mEditPassword);
                        }

                        @Override
                        public void onSuccess(String token, Record response) {

                            if (response.getBool("success")) {
                                // Stores the task's token, the entered credentials, the server
                                // token and the returned profile together.
                                User.login(context(), token, mEditUsername.getText().toString(), mEditPassword.getText().toString(), response.get("token"), response.getRecord("profile"));
                                showToast(R.string.succes_login, true);
                                resetApplication(true);
                            } else {
                                // The submit button comes back so the user can try again.
                                showButton();

                                // The server's "message" is preferred. network_login_error is only
                                // the fallback when no message is sent.
                                showToast(!response.isEmpty("message") ? response.get("message") : getString(R.string.network_login_error), true);
                            }

                        }

                    };
                }
            }
        };
    }

    private View.OnClickListener submitPasswordChange() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormValid()) {
                    // Both values are read before the comparison, and only an exact match sends a
                    // request.
                    final String password = mEditPassword1.getText().toString();
                    final String passwordAgain = mEditPassword2.getText().toString();

                    if (!password.equals(passwordAgain)) {
                        showToast(R.string.Supplied_passwords_do_not_match);
                    } else {
                        new AccountRemoteAsyncTask(AccountActivity.this) {

                            @Override
                            protected Record doInBackground() throws Exception {
                                // Only the new password is sent; the current user comes from the
                                // context.
                                return WebServices.password_change(context(), password);
                            }

                            @Override
                            public void onSuccess(String token, Record response) {

                                if (response.getBool("success")) {
                                    // Re-stores the session with the saved username and the new
                                    // password, and passes null for the server token and profile.
                                    User.login(context(), token, User.getUsername(context()), password, null, null);
                                    showToast(R.string.Password_has_been_successfully_changed, true);
                                    finish();
                                } else {
                                    showButton();
                                    showToast(!response.isEmpty("message") ? response.get("message") : getString(R.string.network_error_occured), true);
                                }
                            }

                        };
                    }
                }
            }
        };
    }

    private View.OnClickListener submitProfile(final boolean registration) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFormValid()) {
                    // A number must pass the form rules and validateMobileNumber before any
                    // request is made.
                    final String number = mEditMobile.getText().toString();
                    if (!validateMobileNumber(number)) {
                        showToast(R.string.Please_enter_your_phone_number_in_format_06xxxxxxxx, true);
                    } else {
                        new AccountRemoteAsyncTask(AccountActivity.this) {

                            @Override
                            protected Record doInBackground() throws Exception {
                                Record response;
                                // In registration mode nothing is sent from here. The empty Record
                                // leaves "verification_triggered" empty in onSuccess, so the flow
                                // goes on to Profile.
                                if (registration) {
                                    response = new Record();
                                } else {
                                    // The current profile is fetched first so that the saved
                                    // mobile can be compared with the typed one before the update.
                                    Record profile = WebServices.profile(context());
                                    String mobile = profile.get("mobile");
                                    // The saved number is compared without its first three
                                    // characters and the typed one without its first. For example,
                                    // "381612345678".substring(3) and "0612345678".substring(1)
                                    // are both "612345678", so the verify status is kept; any
                                    // other number clears it.
                                    if (!mobile.isEmpty() && !mobile.substring(3).equals(number.substring(1))) {
                                        User.setVerifyStatus(AccountActivity.this, false);
                                    }
                                    response = WebServices.update(context(), mEditName, mEditSurname, mEditEmail, mEditCity, mEditAddress, mEditMobile);
                                }
                                return response;
                            }

                            @Override
                            public void onSuccess(String token, Record response) {
                                // The record is built from the form rather than from the server
                                // reply. Username and, when no password field is set, password
                                // come from the stored User data.
                                final Record profile = new Record(
                                        "name", mEditName.getText().toString(),
                                        "surname", mEditSurname.getText().toString(),
                                        "email", mEditEmail.getText().toString(),
                                        "city", mEditCity.getText().toString(),
                                        "address", mEditAddress.getText().toString(),
                                        "mobile", mEditMobile.getText().toString(),
                                        "username", User.getUsername(context()),
                                        "password", mEditPassword != null ? mEditPassword.getText().toString() : User.getPassword(AccountActivity.this)
                                );

                                // When the server reports that verification was triggered, the
                                // phone counts as unverified until the code is confirmed.
                                if (!response.isEmpty("verification_triggered")) {
                                    User.setVerifyStatus(AccountActivity.this, false);
                                    if (registration) {
                                        // A new account is logged in with the entered credentials
                                        // and a null server token and profile, then the app
                                        // resets.
                                        User.login(context(), token, mEditUsername.getText().toString(), mEditPassword.getText().toString(), null, null);
                                        resetApplication(true);
                                        // The Verify action is posted 200 ms later, so it runs
                                        // after resetApplication(true) has been called.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                triggerAction(AccountActivity.class, "Verify", profile);
                                            }
                                        }, 200);
                                    } else {
                                        triggerAction(AccountActivity.class, "Verify", profile);
                                    }
                                } else {
                                    // With no verification triggered, the saved data is shown on a
                                    // new Profile screen.
                                    triggerAction(AccountActivity.class, "Profile", profile);
                                }

                                // Every outcome closes this form screen; the next screen was
                                // already requested above.
                                finish();
                            }
                        };
                    }
                }
            }
        };
    }

    /**
     * The visible submit button acts as an idle flag. While a request has it hidden, taps are
     * ignored before the field rules run.
     */
    private boolean isFormValid() {
        return (findViewById(R.id.btn_submit).getVisibility() == View.VISIBLE) && validatePreparedInputFields();
    }

    /**
     * Empty input is allowed. Otherwise the pattern takes an optional "00" or "+" with "381", or a
     * single "0", followed by "6" and 7 or 8 digits: "0612345678" and "+381612345678" match,
     * "0512345678" does not.
     */
    public static boolean validateMobileNumber(String value) {
        return value.equals("") || Global.match("^((00|\\+)?381|0)(6\\d{7,8})$", value, 0) != null;
    }

    public int getSort(String label) {
        // Keys map to fixed positions 1 to 8, and any other key gets 1000 so it sorts after them.
        // For example, "email" gives 3 and "verified" gives 1000.
        return label.equals("name") ? 1 : label.equals("surname") ? 2 : label.equals("email") ? 3 : label.equals("city") ? 4 : label.equals("address") ? 5 : label.equals("mobile") ? 6 : label.equals("usernname") ? 7 : label.equals("password") ? 8 : 1000;
    }
}
