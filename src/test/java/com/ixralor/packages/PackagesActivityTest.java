/*
 * Robolectric tests of the package screens against StubServer. Each test starts from a reset
 * server, with a user signed in by MOBILE and a `_test/pay` call already made for package 2. It
 * then opens a screen through PurchaseRun.open with the list WebServices.packages returns, drives
 * its tabs, rows and purchase button, and checks the intents, SMS and stored flag that result. The
 * helpers row and price read list views after the adapters fill. PurchaseRun.waitFor drains the
 * main looper so rows and started intents exist before the assertions.
 */
package com.ixralor.packages;

import static com.ixralor.purchase.PurchaseRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SharedStorage;
import com.ixralor.R;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PackagesActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // signIn reads message 0 of the server's outbox as this user's password, so it has to
        // follow the reset.
        StubServer.reset(app);
        signIn(app, MOBILE);
        // Made before any screen opens, so every package list fetched in these tests already
        // reflects this payment.
        StubServer.call("_test/pay", "user", MOBILE, "package", "2");
    }

    /** The first row of a list (after its padding header). */
    private static View row(ListView list) throws Exception {
        // Child 0 is the padding header, so a real row exists only once the count passes 1.
        // waitFor returns quietly after its 400 tries, and getChildAt(1) would then be null.
        waitFor(() -> list.getChildCount() > 1);
        return list.getChildAt(1);
    }

    private static String price(ListView list, int position) {
        // Builds the row straight from the adapter, without layout, so positions include the
        // header: position 1 is the first package.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_price))
                .getText().toString();
    }

    @Test
    public void theTabsShowAllAndMyPackagesAndARowOpensItsMovies() throws Exception {
        // The intent carries the action "Index" and the packages list as its only argument.
        PackagesActivity screen = open(PackagesActivity.class, "Index", WebServices.packages(app));
        ViewGroup tabs = screen.findViewById(R.id.tabs);
        // The tabs are taken by child index 0 and 2, and the selected one is told apart only by
        // its white text.
        TextView all = (TextView) tabs.getChildAt(0), my = (TextView) tabs.getChildAt(2);
        assertEquals(Color.WHITE, all.getCurrentTextColor());
        ListView allList = screen.findViewById(R.id.list_all_packages);
        ListView myList = screen.findViewById(R.id.list_my_packages);
        // Each adapter holds its packages plus 2 extra items, so "All" lists three packages and
        // "My" lists one.
        assertEquals(3 + 2, allList.getAdapter().getCount());
        assertEquals(1 + 2, myList.getAdapter().getCount());
        assertEquals("300 RSD", price(allList, 1));
        // Packages after the first render an empty price text.
        assertEquals("", price(allList, 2));
        assertEquals("", price(myList, 1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the pager's reset to "all"
        // The main looper is idled after the click so the tab's colour change, posted through it,
        // has run before the check.
        my.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, my.getCurrentTextColor());
        assertTrue(all.getCurrentTextColor() != Color.WHITE);

        row(myList).performClick();
        // started waits for the intent the row click fired; argument 0 is the package record
        // itself.
        Intent movies = started(screen);
        assertEquals("Package", movies.getStringExtra("_action"));
        assertEquals("Akcioni paket", ((Record) movies.getSerializableExtra("_argument-0")).get("title"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletShowsBothListsSideBySide() throws Exception {
        // The tablet landscape qualifiers above select a layout in which both lists are shown at
        // once.
        PackagesActivity screen = open(PackagesActivity.class, "Index", WebServices.packages(app));
        View all = screen.findViewById(R.id.list_all_packages), my = screen.findViewById(R.id.list_my_packages);
        assertTrue(all.isShown() && my.isShown());
        int[] left = new int[2], right = new int[2];
        all.getLocationOnScreen(left);
        my.getLocationOnScreen(right);
        // The left list's x plus its width not passing the right list's x proves the two do not
        // overlap horizontally.
        assertTrue(left[0] + all.getWidth() <= right[0]);
    }

    @Test
    public void theUserListBuysAPackageFromItsRowAndOpensItsMovies() throws Exception {
        // With SEND_SMS granted and telephony present, confirming sends the SMS from the device
        // rather than showing instructions.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        telephony(app, true);
        Packages_User_Activity screen = open(Packages_User_Activity.class, "Index", WebServices.packages(app));
        ListView list = screen.findViewById(R.id.list_all_packages);
        row(list).findViewById(R.id.btn_purchase).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The confirmed purchase sends the package's SMS text, stores package id "1" under
        // FLAG_PURCHASED_PACKAGE_ID and finishes the screen.
        assertEquals("PAKET PORODICA", sms().getText());
        assertEquals("1", SharedStorage.getString(app, PackagesActivity.FLAG_PURCHASED_PACKAGE_ID, ""));
        assertTrue(screen.isFinishing());

        // The list still answers clicks while the activity is finishing; argument 1 of the intent
        // is the package's movie list, three long.
        row(list).performClick();
        Intent movies = started(screen);
        assertEquals("Package", movies.getStringExtra("_action"));
        assertEquals(3, ((java.util.List<?>) movies.getSerializableExtra("_argument-1")).size());
    }
}
