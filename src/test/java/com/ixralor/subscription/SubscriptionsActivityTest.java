/*
 * Tests the subscription screen as a user reaches it from the movie list. A signed-in user picks a
 * subscription and then one of its variations, confirms the per-operator price and sends the
 * purchase SMS; the screen closes only when delivery is reported. A signed-out user who taps buy
 * is sent to the login screen, and no SMS is sent. setUp resets the stub server, allows sending
 * SMS and clears the last recorded message, so sms() starts each test empty.
 */
package com.ixralor.subscription;

import static com.ixralor.purchase.PurchaseRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.subscription.view.SubscriptionView;
import com.ixralor.subscription.view.VariationsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.reset(app);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Without this clear, signedOutBuyAsksForTheLoginFirst could see a message recorded by an
        // earlier test, and its assertNull would fail.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The subscription screen, opened from the side menu of a movie list. */
    private SubscriptionsActivity fromMenu() throws Exception {
        MoviesActivity list = open(MoviesActivity.class, "List", WebServices.latest(app, 0, new RecordSet()));
        list.findViewById(R.id.menu_subscriptions).performClick();
        return next(list, SubscriptionsActivity.class);
    }

    /**
     * Both containers hold one child per option, each with a txt_title view; this reads the title
     * of option i.
     */
    private static String title(android.view.ViewGroup buttons, int i) {
        return ((TextView) buttons.getChildAt(i).findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void aVariationIsBoughtBySmsAndItsDeliveryClosesTheScreen() throws Exception {
        signIn(app, MOBILE);
        SubscriptionsActivity screen = fromMenu();
        SubscriptionView subscriptions = screen.findViewById(R.id.subscription_container);
        VariationsView variations = screen.findViewById(R.id.variations_container);
        // Two subscriptions are shown, and at first the variations of the first subscription are
        // listed.
        assertEquals(2, subscriptions.getChildCount());
        assertEquals("Pretplata\nSvi filmovi iz ponude", title(subscriptions, 0));
        assertEquals("7 dana\nNedeljna pretplata", title(variations, 0));

        // Clicking the second subscription replaces the list with its single variation. Going back
        // to the first subscription makes its second variation clickable, and that is the one
        // bought.
        subscriptions.getChildAt(1).performClick();
        assertEquals(1, variations.getChildCount());
        assertEquals("3 dana\nOd petka do nedelje", title(variations, 0));
        subscriptions.getChildAt(0).performClick();
        variations.getChildAt(1).performClick();

        screen.findViewById(R.id.btn_buy).performClick();
        AlertDialog confirm = dialog();
        // The whole dialog message is passed as the failure text, so a missing price shows what
        // the dialog said instead.
        assertTrue(message(confirm), message(confirm).contains("mts: 599 din.\n"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // The chosen variation sends "PRETPLATA 30" to 1320. The screen stays open because sending
        // alone is not proof of delivery.
        assertEquals("1320", sms().getDestinationAddress());
        assertEquals("PRETPLATA 30", sms().getText());
        assertFalse(screen.isFinishing());

        // Fires the delivery PendingIntent with RESULT_OK, as the system would. Idling the main
        // looper lets the screen handle it before the toast and the finish are checked.
        sms().getDeliveryIntent().send(screen, android.app.Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.Sms_is_successfully_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The payment is the operator's: the user stays unpaid.
        assertFalse(WebServices.details(app, 1).getRecord("movie").getBool("is_watchable"));
    }

    @Test
    public void signedOutBuyAsksForTheLoginFirst() throws Exception {
        SubscriptionsActivity screen = fromMenu();
        screen.findViewById(R.id.btn_buy).performClick();
        Intent login = started(screen);
        // The buy button opens the account screen's "Index" action instead of buying.
        assertEquals("com.ixralor.account.AccountActivity", login.getComponent().getClassName());
        assertEquals("Index", login.getStringExtra("_action"));
        assertNull(sms());
    }
}
