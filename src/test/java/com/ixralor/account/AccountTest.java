/*
 * Exercises sign-in, registration, recovery, social sign-in, profile edit, password change, the
 * phone dialog and sign-out against the stub server by typing into screens and clicking. Each test
 * resets the server, pre-accepts terms and clears the LocalBroadcastManager singleton before it
 * runs. Expected messages come either from string resources or from the same endpoint asked
 * directly through StubServer.call, so the assertions follow whatever the server says. Passwords
 * and codes are read back from the server's test outbox, and the click helpers poll with idle
 * until the toast or dialog a click produces appears.
 */
package com.ixralor.account;

import static com.ixralor.StartRun.app;
import static com.ixralor.StartRun.finishAll;
import static com.ixralor.StartRun.idle;
import static com.ixralor.StartRun.launch;
import static com.ixralor.StartRun.next;
import static com.ixralor.StartRun.open;
import static com.ixralor.StartRun.resume;
import static com.ixralor.StartRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.ixralor.PhoneDialog;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** The account jobs: sign in, register, recover, social sign-in, profile, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * MOBILE is written in the 06xxxxxxxx form that the registration and profile screens accept.
     */
    private static final String EMAIL = "ana@example.com";
    private static final String MOBILE = "0641234567";

    @Before
    public void setUp() throws Exception {
        StubServer.reset(app());
        User.acceptTermsAndConditions(app());
        // Robolectric keeps statics from test to test: a new application gets a new local broadcaster.
        Field broadcaster = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcaster.setAccessible(true);
        // Setting the static field on a null receiver clears the singleton, so the next
        // getInstance builds one tied to the current test's application.
        broadcaster.set(null, null);
    }

    @After
    public void tearDown() {
        finishAll();
    }

    @Test
    public void signInFromTheMenu() throws Exception {
        // The account exists on the server before the app starts, and its password is the one the
        // server put in its outbox.
        String password = account(EMAIL);
        Activity home = home();
        home.findViewById(R.id.menu_login).performClick();
        // The menu's login item opens the chooser, whose login button then opens the form.
        Activity chooser = next(5000);
        chooser.findViewById(R.id.account_login).performClick();
        Activity login = next(5000);
        type(login, R.id.edit_username, EMAIL);
        type(login, R.id.edit_password, password);
        // click returns the text of the toast the click leads to, so this checks the success
        // message.
        assertEquals(str(R.string.succes_login), click(login, R.id.btn_submit));
        assertEquals(EMAIL, User.getUsername(app()));
        assertNotNull(User.getKeyToken(app()));
        // Once signed in, the chooser finishes itself when resumed, and the resumed home swaps the
        // login item for the logout one.
        resume(chooser);
        assertTrue(chooser.isFinishing());
        resume(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_logout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.menu_login).getVisibility());
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsTheServersMessage() throws Exception {
        account(EMAIL);
        // Opens AccountActivity straight on its "Login" action with an empty second argument.
        Activity login = open(DalmeriaActivity.actionIntent(app(), AccountActivity.class, "Login", ""));
        // Validation runs in order: username first, then password, and only then the server.
        assertEquals(str(R.string.please_enter_your_username), click(login, R.id.btn_submit));
        type(login, R.id.edit_username, EMAIL);
        assertEquals(str(R.string.please_enter_your_password), click(login, R.id.btn_submit));
        type(login, R.id.edit_password, "wrong");
        // Any wrong password yields the same server refusal, so asking the endpoint directly gives
        // the exact text the screen must toast.
        String refusal = StubServer.call("api/auth/login", "identification", EMAIL, "password", "x").getString("message");
        assertEquals(refusal, click(login, R.id.btn_submit));
        assertFalse(User.isLoggedIn(app()));
    }

    @Test
    public void registerByMobileThenSignIn() throws Exception {
        // The "Index" action is the chooser screen with the register button.
        Activity chooser = open(DalmeriaActivity.actionIntent(app(), AccountActivity.class, "Index"));
        chooser.findViewById(R.id.account_register).performClick();
        Activity register = next(5000);
        type(register, R.id.edit_login, MOBILE);
        // A mobile registration ends in a dialog rather than a toast, so the dialog helper waits
        // for a new one.
        Dialog dialog = dialog(register, R.id.btn_submit);
        assertEquals(str(R.string.Thank_you_for_registering_you_will_shortly_receive_credentials_for_accessing_your_account_via_sms),
                text(dialog.findViewById(R.id.txt_message)));
        dialog.findViewById(R.id.btn_ok).performClick();
        // The dialog's OK opens the login form with the mobile prefilled and the success label
        // shown.
        Activity login = next(5000);
        assertEquals(MOBILE, text(login.findViewById(R.id.edit_username)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.txt_success).getVisibility());
        // The password comes from the latest outbox message to the mobile.
        type(login, R.id.edit_password, sent(MOBILE, "password"));
        assertEquals(str(R.string.succes_login), click(login, R.id.btn_submit));
        assertEquals(MOBILE, User.getUsername(app()));
    }

    @Test
    public void registerRefusesABadLoginAndAnAccountThatExists() throws Exception {
        account(EMAIL);
        Activity register = open(new Intent(app(), RegisterActivity.class));
        // "06412" is neither an email nor a complete 06 number, so the screen refuses it without
        // calling the server.
        type(register, R.id.edit_login, "06412");
        assertEquals(str(R.string.Please_enter_valid_email_or_phone_number_in_format_06xxxxxxxx), click(register, R.id.btn_submit));
        type(register, R.id.edit_login, EMAIL);
        // For an existing account the refusal is read from the server's "error" field, not
        // "message" as for login.
        String refusal = StubServer.call("api/auth/register", "identification", EMAIL).getString("error");
        assertEquals(refusal, click(register, R.id.btn_submit));
    }

    @Test
    public void recoverPasswordThenSignIn() throws Exception {
        account(EMAIL);
        Activity login = open(DalmeriaActivity.actionIntent(app(), AccountActivity.class, "Login", ""));
        // The label on the login form opens the recovery screen.
        login.findViewById(R.id.login_label).performClick();
        Activity recovery = next(5000);
        // "ana@" is not a complete email, so it is refused locally.
        type(recovery, R.id.edit_login, "ana@");
        assertEquals(str(R.string.Please_enter_valid_email_or_phone_number_in_format_06xxxxxxxx), click(recovery, R.id.btn_submit));
        type(recovery, R.id.edit_login, "ivan@example.com");
        // An address with no account gets the server's own message, fetched the same way.
        String unknown = StubServer.call("api/auth/recovery", "identification", "ivan@example.com").getString("message");
        assertEquals(unknown, click(recovery, R.id.btn_submit));
        type(recovery, R.id.edit_login, EMAIL);
        // A known address gets a dialog, and its OK finishes recovery, leaving the login form that
        // is still open.
        Dialog dialog = dialog(recovery, R.id.btn_submit);
        assertEquals(str(R.string.recovery_mail_sent), text(dialog.findViewById(R.id.txt_message)));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(recovery.isFinishing());
        type(login, R.id.edit_username, EMAIL);
        // sent takes the last message, so this is the password the recovery just mailed.
        type(login, R.id.edit_password, sent(EMAIL, "password"));
        assertEquals(str(R.string.succes_login), click(login, R.id.btn_submit));
    }

    @Test
    public void facebookAndGoogleSignIn() throws Exception {
        // Registers provider tokens on the stub, each with the profile fields the server returns
        // for it.
        StubServer.call("_test/provider", "token", "fb-1", "name", "Ana Anić");
        StubServer.call("_test/provider", "token", "google-1", "email", EMAIL);
        Activity chooser = open(DalmeriaActivity.actionIntent(app(), AccountActivity.class, "Index"));
        // A cancelled provider result toasts the provider's error, and an OK result with the built
        // intent signs in.
        assertEquals(str(R.string.facebook_auth_error), signIn(chooser, R.id.account_login_fb, Activity.RESULT_CANCELED, null));
        assertEquals(str(R.string.succes_login), signIn(chooser, R.id.account_login_fb, Activity.RESULT_OK,
                CallbackManager.resultIntent("fb-1", "7")));
        // The username after Facebook sign-in is the name given to the provider stub.
        assertEquals("Ana Anić", User.getUsername(app()));
        // Signing out between the two keeps the Google sign-in from starting with a session.
        User.logout(app());
        assertEquals(str(R.string.google_auth_error), signIn(chooser, R.id.account_login_google, Activity.RESULT_CANCELED, null));
        assertEquals(str(R.string.succes_login), signIn(chooser, R.id.account_login_google, Activity.RESULT_OK,
                GoogleSignInApi.resultIntent(EMAIL, "google-1")));
        assertEquals(EMAIL, User.getUsername(app()));
    }

    @Test
    public void profileEditWithANewMobileLeadsToVerification() throws Exception {
        signedIn();
        // The Profile action takes the profile record fetched with the session that signedIn
        // stored.
        Activity profile = open(DalmeriaActivity.actionIntent(app(), AccountActivity.class, "Profile", WebServices.profile(app())));
        ListView rows = profile.findViewById(R.id.list);
        assertEquals(7, rows.getAdapter().getCount());
        // texts gathers the rows' texts in order, so the label, the email and the next label must
        // appear adjacent.
        String shown = texts(rows, new ArrayList<String>()).toString();
        assertTrue(shown, shown.contains(str(R.string.username) + ", " + EMAIL + ", " + str(R.string.name)));
        profile.findViewById(R.id.btn_change).performClick();
        Activity edit = next(5000);
        assertEquals(EMAIL, text(edit.findViewById(R.id.edit_email)));
        // The email is prefilled, and an empty name is the first thing refused.
        assertEquals(str(R.string.please_enter_your_name), click(edit, R.id.btn_submit));
        type(edit, R.id.edit_name, "Ana");
        type(edit, R.id.edit_surname, "Anić");
        // A number not in the 06 format is refused before anything is sent.
        type(edit, R.id.edit_mobile, "+1 555 0100 200");
        assertEquals(str(R.string.Please_enter_your_phone_number_in_format_06xxxxxxxx), click(edit, R.id.btn_submit));
        type(edit, R.id.edit_mobile, MOBILE);
        edit.findViewById(R.id.btn_submit).performClick();
        // Saving a new mobile opens the verification screen, and the verified status stays false
        // until a code is confirmed.
        Activity verify = next(10000);
        assertFalse(User.getVerifyStatus(app()));
        assertEquals(str(R.string.Please_enter_the_verification_number_you_received_in_the_sms_message), click(verify, R.id.btn_send));
        type(verify, R.id.edit_code, "x");
        // A wrong code gets the server's refusal, and the send button stays visible for another
        // try.
        String refusal = StubServer.call("api/verification/confirm", "code", "x").getString("message");
        assertEquals(refusal, click(verify, R.id.btn_send));
        assertEquals(View.VISIBLE, verify.findViewById(R.id.btn_send).getVisibility());
        type(verify, R.id.edit_code, sent(MOBILE, "code"));
        click(verify, R.id.btn_send);
        // The right code from the outbox finishes the screen and sets the verified status.
        assertTrue(verify.isFinishing());
        assertTrue(User.getVerifyStatus(app()));
    }

    @Test
    public void changePassword() throws Exception {
        signedIn();
        Activity password = open(DalmeriaActivity.actionIntent(app(), AccountActivity.class, "Password"));
        type(password, R.id.edit_pass1, "novalozinka");
        // The checks run in order: second field empty, then mismatch, then success.
        assertEquals(str(R.string.Please_enter_your_new_password_again), click(password, R.id.btn_submit));
        type(password, R.id.edit_pass2, "drugalozinka");
        assertEquals(str(R.string.Supplied_passwords_do_not_match), click(password, R.id.btn_submit));
        type(password, R.id.edit_pass2, "novalozinka");
        assertEquals(str(R.string.Password_has_been_successfully_changed), click(password, R.id.btn_submit));
        // The server must now accept the new password in the form User.hashPassword gives, which
        // is also how signedIn logs in.
        assertTrue(StubServer.call("api/auth/login", "identification", EMAIL,
                "password", User.hashPassword(app(), "novalozinka")).getBoolean("success"));
    }

    @Test
    public void addPhoneDialog() throws Exception {
        signedIn();
        // The dialog needs an AccountActivity as its host; the "Password" action only supplies
        // one.
        AccountActivity screen = (AccountActivity) open(DalmeriaActivity.actionIntent(app(), AccountActivity.class, "Password"));
        // Constructing PhoneDialog shows it, and the record supplies the profile fields, with
        // empty city and address.
        new PhoneDialog(screen, new Record("name", "Ana", "surname", "Anić", "email", EMAIL, "city", "", "address", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty number is refused with a toast while the dialog stays open.
        assertEquals(str(R.string.Please_enter_your_phone_number_in_format_06xxxxxxxx), click(dialog.findViewById(R.id.btn_add_number)));
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.edit_mobile)).setText(MOBILE);
        assertEquals(str(R.string.mobile_number_update_success), click(dialog.findViewById(R.id.btn_add_number)));
        // The server stores the unverified mobile as the typed number with 381 in place of its
        // leading 0.
        assertEquals("381641234567", WebServices.profile(screen).get("mobile_unverified"));
    }

    @Test
    public void signOutFromTheMenu() throws Exception {
        signedIn();
        // The token is kept so it can be tried again after sign-out.
        String token = User.getKeyToken(app());
        Activity home = home();
        // Logging out toasts and brings up a fresh screen, which shows the login item again.
        assertEquals(str(R.string.succes_logout), click(home, R.id.menu_logout));
        assertFalse(User.isLoggedIn(app()));
        Activity again = next(5000);
        assertEquals(View.VISIBLE, again.findViewById(R.id.menu_login).getVisibility());
        // Putting the old token back locally yields a profile without a username, so the sign-out
        // also ended the token on the server.
        User.login(app(), "0", EMAIL, "x", token, null);
        assertTrue(WebServices.profile(app()).isEmpty("username"));
    }

    /** Starts the app and returns the screen that follows the splash. */
    private static Activity home() throws Exception {
        // Launches the main intent, waits with a limit of 10000 for the screen after the splash,
        // then idles so it settles.
        launch(new Intent(Intent.ACTION_MAIN));
        Activity home = next(10000);
        idle(300);
        return home;
    }

    /** Registers the login on the server and returns the password that it sent. */
    private static String account(String login) throws Exception {
        // Registration makes the server mail a password to the login, which sent reads back.
        StubServer.call("api/auth/register", "identification", login);
        return sent(login, "password");
    }

    /** Signs EMAIL in on the server and on the device, as the login screen does. */
    private static void signedIn() throws Exception {
        String password = account(EMAIL);
        // The server login takes the password hashed by User.hashPassword, and the returned token
        // is stored locally as the login screen stores it.
        String token = StubServer.call("api/auth/login", "identification", EMAIL,
                "password", User.hashPassword(app(), password)).getString("token");
        User.login(app(), token, EMAIL, password, token, null);
    }

    /** The value under key of the server's last message to the address. */
    private static String sent(String to, String key) throws Exception {
        // The newest message wins, so after a recovery this gives the new password; an address
        // with no messages makes getJSONObject throw.
        JSONArray messages = StubServer.call("_test/outbox", "to", to).getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1).getString(key);
    }

    private static String str(int id) {
        return app().getString(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps a sign-in button, returns the provider's result in its screen's place, and the toast. */
    private static String signIn(Activity chooser, int button, int result, Intent data) throws Exception {
        // After the click the chooser has started the provider's screen for a result, and the
        // helper hands that result back as if the provider returned it.
        ShadowActivity screen = shadowOf(chooser);
        chooser.findViewById(button).performClick();
        // Toasts are counted after the click, so only a toast caused by the result is returned.
        int shown = ShadowToast.shownToastCount();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, result, data);
        return toast(shown);
    }

    /** Clicks the view and returns the toast that it leads to. */
    private static String click(View view) throws Exception {
        // The count is taken before the click so the toast that follows can be told apart.
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        return toast(shown);
    }

    private static String click(Activity screen, int id) throws Exception {
        return click(screen.findViewById(id));
    }

    /** The toast shown after the first `shown` ones, within 10 s. */
    private static String toast(int shown) throws Exception {
        // Polls at most 1000 times with idle(10); if no new toast appears it returns whatever was
        // latest, and the caller's comparison then fails.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() <= shown; i++) {
            idle(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the view and returns the dialog that it leads to. */
    private static Dialog dialog(Activity screen, int id) throws Exception {
        // The dialog is compared by identity with the latest one before the click, so only a new
        // dialog ends the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(id).performClick();
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == before; i++) {
            idle(10);
        }
        return ShadowDialog.getLatestDialog();
    }
}
