/*
 * Tests PermissionHelper, which checks its permission as soon as it is constructed. If the
 * permission is already granted it calls onGranted at once and makes no request; otherwise it asks
 * through the activity and acts only on onRequestPermissionsResult with the matching request code.
 * mCalls records the handler's callbacks in order, so each test asserts the exact sequence.
 * refresh re-checks the permission later and reports the outcome.
 */
package com.ixralor.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    /**
     * The handler appends one word and a space per callback, so both the order and the number of
     * calls are checked.
     */
    private final StringBuilder mCalls = new StringBuilder();
    private final FragmentActivity mActivity = Robolectric.setupActivity(FragmentActivity.class);

    private PermissionHelper helper() {
        return new PermissionHelper(mActivity, Manifest.permission.CAMERA, true, android.R.string.ok,
                new PermissionHelper.PermissionStatusHandler() {
                    @Override
                    public void onGranted() {
                        mCalls.append("granted ");
                    }

                    @Override
                    public void onDenied() {
                        mCalls.append("denied ");
                    }
                });
    }

    @Test
    public void grantedRunsAtOnce() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionHelper helper = helper();

        assertEquals("granted ", mCalls.toString());
        // The shadow recorded no request because the grant was already in place when the helper
        // was built.
        assertEquals(null, shadowOf(mActivity).getLastRequestedPermission());
        assertTrue(helper.refresh());
    }

    @Test
    public void deniedIsRequestedAndRoutedThenRefreshed() {
        PermissionHelper helper = helper();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // A result with a different request code must be ignored; if it were not, this GRANTED
        // would put "granted " ahead of "denied ".
        helper.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        helper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied ", mCalls.toString());

        // Granted outside the request flow, so only refresh can see it; it returns true and fires
        // onGranted after the earlier denial.
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(helper.refresh());
        assertEquals("denied granted ", mCalls.toString());
    }
}
