/*
 * Holds one permission's last known state in mGranted and reports it through the handler. The
 * constructor does the first check and may start a request. The answer then arrives only when the
 * activity forwards its results to onRequestPermissionsResult(), and refresh() compares a new
 * check with mGranted so the handler hears only changes.
 */
package com.ixralor.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks one runtime permission when it is made: granted at once calls onGranted(); otherwise,
 * with requestNow, it asks for it (first showing the explanation when the system says the user
 * should get one), else it calls onDenied(). The activity hands its onRequestPermissionsResult on
 * to this, which then calls onGranted() or onDenied(). refresh() checks again, for example on
 * resume after the user changed the permission in the settings.
 */
public class PermissionHelper {
    /**
     * Results with any other code are ignored, so the activity can forward all of its results; its
     * other requests must not use this code.
     */
    private static final int REQUEST_CODE = 0x5e;

    public interface PermissionStatusHandler {
        void onGranted();

        void onDenied();
    }

    private final Activity mActivity;
    private final String mPermission;
    private final int mExplanation;
    private final PermissionStatusHandler mHandler;
    private boolean mGranted;

    public PermissionHelper(Activity activity, String permission, boolean requestNow,
            int explanation, PermissionStatusHandler handler) {
        mActivity = activity;
        mPermission = permission;
        mExplanation = explanation;
        mHandler = handler;

        // The handler may be called before the constructor returns, so it must not depend on the
        // caller already holding this helper.
        mGranted = isGranted();
        if (mGranted) {
            mHandler.onGranted();
        } else if (requestNow) {
            request();
        } else {
            mHandler.onDenied();
        }
    }

    private boolean isGranted() {
        return ContextCompat.checkSelfPermission(mActivity, mPermission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void request() {
        // When the system advises no explanation, as on the first request, the system prompt is
        // shown directly.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermission)) {
            ActivityCompat.requestPermissions(mActivity, new String[]{mPermission}, REQUEST_CODE);
            return;
        }
        // mExplanation is a string resource id. Tapping OK asks the system and leaves the outcome
        // to onRequestPermissionsResult(); cancelling the dialog counts as denied.
        new AlertDialog.Builder(mActivity)
                .setMessage(mExplanation)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(mActivity, new String[]{mPermission},
                                REQUEST_CODE);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mHandler.onDenied();
                    }
                })
                .show();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Both arrays are bounded, since an interrupted request delivers them empty; then no
        // handler call is made.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(mPermission)) {
                // mGranted is updated here too, so a later refresh() reports only a change after
                // this answer.
                mGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (mGranted) {
                    mHandler.onGranted();
                } else {
                    mHandler.onDenied();
                }
            }
        }
    }

    /**
     * Checks the permission again; when it changed since the last check, the handler is told.
     *
     * @return whether it is granted now
     */
    public boolean refresh() {
        boolean granted = isGranted();
        // Example: denied at construction, then allowed in the settings; the next refresh() sees
        // true against false, stores it and calls onGranted() once, and further calls stay silent.
        if (granted != mGranted) {
            mGranted = granted;
            if (granted) {
                mHandler.onGranted();
            } else {
                mHandler.onDenied();
            }
        }
        return granted;
    }
}
