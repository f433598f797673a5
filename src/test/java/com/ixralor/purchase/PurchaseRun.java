/*
 * Helpers shared by the purchase, package and player tests. They open DalmeriaActivity screens by
 * action intent and wait for work done on other threads by polling while draining the main looper.
 * They also fetch the activity or dialog that appears next, register and sign in a user through
 * StubServer, and read the SMS and telephony state that Robolectric's shadows record. None of them
 * fails a test on its own; callers assert on what they return.
 */
package com.ixralor.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;

import com.dalmeria.studio.DalmeriaActivity;
import com.ixralor.User;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.Callable;

/** Steps shared by the purchase screens' tests. */
public class PurchaseRun {

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Checks done, then idles the main looper and sleeps 25 ms, up to 400 times (about 10 s).
        // If done never holds, it returns quietly and leaves the caller's assertion to fail.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs whatever the final check's work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends DalmeriaActivity> T open(Class<T> type, String action, Object... arguments) {
        Intent intent = DalmeriaActivity.actionIntent(RuntimeEnvironment.getApplication(), type, action, arguments);
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent that the activity started last (waits for it). */
    public static Intent started(final Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Peeking waits without consuming the intent; this get removes it, so a second call waits
        // for a newer one.
        return shadowOf(from).getNextStartedActivity();
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Copies the started intent with its action and extras, but sets its component to type,
        // and opens that activity.
        Intent intent = new Intent(started(from)).setClass(from, type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Registers a user (by mobile number or e-mail) and signs in with the password the server
     * sent; verified as the login makes it, by the profile's mobile.
     */
    public static void signIn(Context context, String identification) throws Exception {
        StubServer.call("api/auth/register", "identification", identification);
        // Assumes this registration's message is first in the outbox, which holds right after a
        // reset.
        String password = StubServer.call("_test/outbox").getJSONArray("messages")
                .getJSONObject(0).getString("password");
        User.login(context, "1", identification, password, null, null);
        // Verified exactly when the fetched profile has a mobile, so an e-mail sign-in stays
        // unverified.
        User.setVerifyStatus(context, !WebServices.profile(context).isEmpty("mobile"));
    }

    /** The SMS the device sent last. */
    public static ShadowSmsManager.TextSmsParams sms() {
        // Returns null when nothing has been sent since the last clear.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    public static final String MOBILE = "0641234567";

    /** Whether the device can send SMS itself. */
    public static void telephony(Context context, boolean present) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, present);
    }

    /** The dialog shown last, once it shows. */
    public static AlertDialog dialog() throws Exception {
        // Progress dialogs are skipped, so a spinner shown during a server call is not taken for
        // the dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog shown last that holds the view, once it shows. */
    public static Dialog dialogWith(final int id) throws Exception {
        // Matches by a view inside the dialog, which also covers dialogs that are not
        // AlertDialogs.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog (its click arrives through the main looper). */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling delivers the click's handler, which arrives through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
