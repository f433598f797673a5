/*
 * Drives the coupon screen through Robolectric against a stub server. setUp signs in, registers
 * the coupon LETO2024 and allows the camera, and fromMenu reaches the screen the way a user does.
 * Each test then enters a code, either typed or as a scanned QR code, and checks the outcome;
 * successful redemptions share the checks in assertOpensThePackage. "NEMA" is never registered
 * after the reset, so the server refuses it.
 */
package com.ixralor.scanner;

import static com.ixralor.purchase.PurchaseRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;
import com.ixralor.movies.MoviesActivity;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponsActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reset comes first, so the sign-in and the coupon registered after it are the state
        // every test starts from.
        StubServer.reset(app);
        signIn(app, MOBILE);
        // Ties the code LETO2024 to package "1" on the stub server; redeeming it is expected to
        // open the package titled "Porodični paket".
        StubServer.call("_test/coupon", "code", "LETO2024", "package", "1");
        // The camera feature and permission are both granted so the screen shows its scanner;
        // aRefusedCameraHidesTheScanner overrides the grant with denyPermissions before the screen
        // is opened.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private CouponsActivity fromMenu() throws Exception {
        // The movie list is opened with the latest-movies result as its data, and its coupons menu
        // item is clicked; next returns the activity that this click started.
        MoviesActivity list = open(MoviesActivity.class, "List", WebServices.latest(app, 0, new RecordSet()));
        list.findViewById(R.id.menu_coupons).performClick();
        return next(list, CouponsActivity.class);
    }

    /**
     * A successful redemption starts the "Package" action with the redeemed package record as its
     * first argument, shows the activation toast and finishes the coupon screen.
     */
    private static void assertOpensThePackage(CouponsActivity screen) throws Exception {
        Intent movies = started(screen);
        assertEquals("Package", movies.getStringExtra("_action"));
        assertEquals("Porodični paket", ((Record) movies.getSerializableExtra("_argument-0")).get("title"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.coupon_activated_toast),
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTypedCodeUnlocksItsPackage() throws Exception {
        CouponsActivity screen = fromMenu();
        ((EditText) screen.findViewById(R.id.edit_coupon)).setText("LETO2024");
        screen.findViewById(R.id.btn_submit).performClick();
        assertOpensThePackage(screen);
        // After the redemption, the first package from the server has purchased_until set, so the
        // coupon was recorded and not only shown.
        assertFalse(WebServices.packages(app).get(0).isEmpty("purchased_until"));
    }

    @Test
    public void aScannedQrCodeIsSentWhenTheCameraIsAllowed() throws Exception {
        CouponsActivity screen = fromMenu();
        ZBarScannerView scanner = screen.findViewById(R.id.scanner);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        assertTrue(scanner.scan("LETO2024", "QRCODE"));
        assertOpensThePackage(screen);
    }

    @Test
    public void aRefusedQrCodeIsTakenOnceAndTheScannerGoesOnAfterItsDialog() throws Exception {
        CouponsActivity screen = fromMenu();
        ZBarScannerView scanner = screen.findViewById(R.id.scanner);
        // The first scan of a refused code is taken. Repeats of that code, both before and while
        // its error dialog shows, return false, so one code gives one request and one dialog.
        assertTrue(scanner.scan("NEMA", "QRCODE"));
        assertFalse(scanner.scan("NEMA", "QRCODE"));
        Dialog error = dialogWith(R.id.txt_message);
        assertFalse(scanner.scan("NEMA", "QRCODE"));
        error.findViewById(R.id.btn_ok).performClick();
        // The scanner is expected to take codes again only after the dialog has closed, so the
        // test waits for that before scanning the good code.
        waitFor(() -> !error.isShowing());
        assertTrue(scanner.scan("LETO2024", "QRCODE"));
        assertOpensThePackage(screen);
    }

    @Test
    public void aRefusedCameraHidesTheScanner() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CouponsActivity screen = fromMenu();
        // The screen asked for the camera on start. The test answers with a denial, using the
        // request code the screen itself used, and the scanner must give way to the error text.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, screen.findViewById(R.id.scanner).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_error).getVisibility());
    }

    @Test
    public void anEmptyOrInvalidCodeIsRefused() throws Exception {
        CouponsActivity screen = fromMenu();
        // With an empty field the screen only shows a toast. An unknown code brings the server's
        // message in a dialog, and closing that dialog leaves the screen open for another try.
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.Please_enter_the_coupon_code), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.edit_coupon)).setText("NEMA");
        screen.findViewById(R.id.btn_submit).performClick();
        Dialog error = dialogWith(R.id.txt_message);
        assertEquals("Kupon ne postoji.", ((TextView) error.findViewById(R.id.txt_message)).getText().toString());
        error.findViewById(R.id.btn_ok).performClick();
        assertFalse(error.isShowing());
        assertFalse(screen.isFinishing());
    }
}
