/*
 * Exercises the SMS purchase engine through MoviesActivity's "Package" screen and the movie
 * purchase classes against StubServer. setUp resets the server, grants SEND_SMS, reports telephony
 * present and clears the last SMS, so sms() sees only this test's messages. A purchase passes the
 * login and phone checks first. With telephony it sends an SMS after confirmation; without it, it
 * shows instructions. The reservation it opens on the server stays until payment, a cancel or a
 * failed SMS. stillReserved checks it by sending a cancel, so it is called only where the
 * reservation is no longer needed.
 */
package com.ixralor.purchase;

import static com.ixralor.purchase.PurchaseRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SharedStorage;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.packages.PackagesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Buying a package from its screen (PurchasePackage), and the movie purchase classes. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.reset(app);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        telephony(app, true);
        // Cleared so an SMS from an earlier test can't satisfy this test's checks.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    private MoviesActivity packageScreen() throws Exception {
        // The first package, id 1, is the one whose reservation stillReserved cancels.
        Record family = WebServices.packages(app).get(0);
        // Opened as a package row opens it: the record as argument 0 and its movies as argument 1.
        return open(MoviesActivity.class, "Package", family, family.getRecordSet("movies"));
    }

    /** The server's answer to a cancel of the package's reservation: whether one was still open. */
    private static boolean stillReserved() throws Exception {
        // Signs the cancel with the stored password, so the caller must be signed in by MOBILE.
        return StubServer.call("api/purchase_cancel", "identification", MOBILE, "password", password(),
                "type", "package", "id", "1").getJSONObject("result").getBoolean("cancelled");
    }

    private static String password() {
        return User.getPassword(RuntimeEnvironment.getApplication());
    }

    @Test
    public void buyingAPackageSendsItsSmsAndLeavesItPending() throws Exception {
        signIn(app, MOBILE);
        MoviesActivity screen = packageScreen();
        screen.findViewById(R.id.btn_purchase).performClick();

        AlertDialog confirm = dialog();
        // The full message is passed as the assertion text, so a failure shows the whole dialog.
        assertTrue(message(confirm), message(confirm).contains("mts: 299 RSD\nOther operators: 300 RSD"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals("1310", sms().getDestinationAddress());
        assertEquals("PAKET PORODICA", sms().getText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_pending).getVisibility());
        // The button hides and the pending label shows once the SMS is sent.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_purchase).getVisibility());
        assertEquals("1", SharedStorage.getString(app, PackagesActivity.FLAG_PURCHASED_PACKAGE_ID, ""));
        // Only the operator's payment unlocks it; until then the app's reservation stands.
        assertEquals("", WebServices.packages(app).get(0).get("purchased_until"));
        assertTrue(stillReserved());
    }

    @Test
    public void theLoginAndPhoneGatesComeBeforeAnyCharge() throws Exception {
        MoviesActivity screen = packageScreen();
        screen.findViewById(R.id.btn_purchase).performClick();
        // Without a signed-in user the button starts an "Index" action instead of charging.
        assertEquals("Index", started(screen).getStringExtra("_action"));

        // An e-mail sign-in stays unverified, so the next press opens Profile with verify set to
        // "true".
        signIn(app, "ana@example.com");
        screen.findViewById(R.id.btn_purchase).performClick();
        Intent profile = started(screen);
        assertEquals("Profile", profile.getStringExtra("_action"));
        assertEquals("true", ((Record) profile.getSerializableExtra("_argument-0")).get("verify"));

        // Verified, but the profile holds no mobile: the add-phone dialog.
        User.setVerifyStatus(app, true);
        screen.findViewById(R.id.btn_purchase).performClick();
        dialogWith(R.id.edit_mobile);
        // No gate sends an SMS.
        assertNull(sms());
    }

    @Test
    public void cancellingOrAFailedSmsCancelsTheReservation() throws Exception {
        // Without telephony the purchase shows instructions to send by hand instead of sending an
        // SMS.
        telephony(app, false);
        signIn(app, MOBILE);
        MoviesActivity screen = packageScreen();
        screen.findViewById(R.id.btn_purchase).performClick();
        AlertDialog instructions = dialog();
        // The sender line shows MOBILE with its leading 0 replaced by +381.
        assertTrue(message(instructions), message(instructions).contains("number 1310:\n\nPAKET PORODICA\n\n"
                + app.getString(R.string.from_the_numer) + " +381641234567"));
        // Cancelling the instructions cancels the server reservation.
        press(instructions, DialogInterface.BUTTON_NEGATIVE);
        Thread.sleep(1500); // the cancel runs on a thread of its own
        assertFalse(stillReserved());
        assertNull(sms());

        telephony(app, true);
        screen.findViewById(R.id.btn_purchase).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Fires the SMS's sent PendingIntent with RESULT_ERROR_GENERIC_FAILURE, as the system
        // reports a failed send.
        sms().getSentIntent().send(screen, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // The idle delivers the result; the sleep lets the cancel thread reach the server.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        assertFalse(stillReserved());
    }

    @Test
    public void theMoviePurchasesRunTheSameEngine() throws Exception {
        signIn(app, MOBILE);
        Record movie = WebServices.details(app, 1).getRecord("movie");
        MoviesActivity screen = packageScreen();

        // Renting goes through the same confirm dialog and SMS path; argument-less execute starts
        // it.
        new RentMoviePurchase(screen, movie).execute();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("FILM 1", sms().getText());
        // The screen's pending label shows transaction_pending after the SMS is sent.
        assertEquals(app.getString(R.string.transaction_pending),
                ((android.widget.TextView) screen.findViewById(R.id.txt_pending)).getText().toString());

        new BuyMoviePurchase(screen, movie).execute();
        AlertDialog buy = dialog();
        // The buy dialog lists the movie's own prices in the same format as the package's.
        assertTrue(message(buy), message(buy).contains("mts: 249 RSD\nOther operators: 250 RSD"));
        press(buy, DialogInterface.BUTTON_POSITIVE);
        assertEquals("KUPI 1", sms().getText());

        Record free = WebServices.details(app, 3).getRecord("movie");
        // A free movie skips the dialog and SMS and starts the player's "Play" action with the
        // movie as argument 0.
        new FreeMoviePurchase(screen, free).execute();
        Intent player = started(screen);
        assertEquals("Play", player.getStringExtra("_action"));
        assertEquals(free.get("title"), ((Record) player.getSerializableExtra("_argument-0")).get("title"));
    }
}
