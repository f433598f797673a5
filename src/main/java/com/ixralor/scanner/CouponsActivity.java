/*
 * Lets the user redeem a coupon, either typed into the edit field or read from a QR code by the
 * ZBar camera preview, and sends it through WebServices.coupon inside a PleaseWait. When a camera
 * is available, __Index makes a camera PermissionHelper whose grant and deny callbacks swap the
 * scanner and the error text. onResume starts the camera only when that helper exists and its
 * refresh() returns true. The scan path and the submit button both end in sendCode, which reads
 * the code back from the edit field. On success the activity finishes and opens the package in
 * MoviesActivity. A refused code shows a sized error dialog.
 */
package com.ixralor.scanner;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.ixralor.AppActivity;
import com.ixralor.PleaseWait;
import com.ixralor.R;
import com.ixralor.api.WebServices;
import com.ixralor.fonts.FuturaLightEdit;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.permission.PermissionHelper;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class CouponsActivity extends AppActivity implements ZBarScannerView.ResultHandler {

    private static final int    ZBAR_SCANNER_REQUEST = 0;
    private static final int    ZBAR_QR_SCANNER_REQUEST = 1;
    private static final String QR_KEY = "QRCODE";

    private PermissionHelper mCameraPermissionHelper;
    private FuturaLightEdit mCouponCodeEditText;
    private ZBarScannerView mScannerView;
    private View mTxtError;

    /**
     * mCameraPermissionHelper is left null when isCameraAvailable() is false. onResume, onPause
     * and onRequestPermissionsResult test it and then do nothing, so on such devices only typed
     * codes can be sent.
     */
    public void __Index() {
        setContentView(R.layout.coupons__);
        mScannerView = findViewById(R.id.scanner);
        mScannerView.setFlash(false);
        mTxtError = findViewById(R.id.txt_error);
        mCouponCodeEditText = findViewById(R.id.edit_coupon);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });

        if (isCameraAvailable()) {
            mCameraPermissionHelper = new PermissionHelper(this, Manifest.permission.CAMERA, true, R.string._request_camera_explaination,
                    new PermissionHelper.PermissionStatusHandler() {
                @Override
                public void onGranted() {
                    mTxtError.setVisibility(View.GONE);
                    mScannerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDenied() {
                    mTxtError.setVisibility(View.VISIBLE);
                    mScannerView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(mCameraPermissionHelper != null){
            mCameraPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before startCamera so decoded results reach handleResult. Flash is
        // turned off again on every resume.
        if(mCameraPermissionHelper != null && mCameraPermissionHelper.refresh()) {
            mScannerView.setResultHandler(this);
            mScannerView.setFlash(false);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera when leaving the screen. On devices without a camera no helper
        // exists and nothing is stopped.
        if(mCameraPermissionHelper != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void handleResult(me.dm7.barcodescanner.zbar.Result result) {
        String code = result.getContents();

        // Only results whose format name equals QR_KEY are used; for any other code the preview
        // is resumed at once. A QR code's preview is resumed when its request has failed and the
        // error dialog is gone, so the same code is not taken again while the request runs.
        if(result.getBarcodeFormat().getName().equals(QR_KEY)){
            // The scanned text goes into the edit field first because sendCode reads the code from
            // there, not from the scan result.
            setCouponCodeEditText(code);
            sendCode();
        } else mScannerView.resumeCameraPreview(this);
    }

    public void setCouponCodeEditText(String text) {
        mCouponCodeEditText.setText(text);
    }

    public void sendCode() {

        final String couponCode = mCouponCodeEditText.getText().toString();

        // Only an empty string is rejected: a code made of spaces passes this check and is sent as
        // it is.
        if (!"".equals(couponCode)) {
            // The request is made in doInBackground, and the outcome arrives either in onSuccess
            // with the reply record or in onError.
            new PleaseWait<Record>(this){
                @Override
                public Record doInBackground() throws Exception {
                    return WebServices.coupon(CouponsActivity.this, couponCode);
                }

                @Override
                public void onSuccess(Record result) {
                    // A true "success" flag closes this screen and opens the returned package,
                    // with its "movies" set, in MoviesActivity. The preview is not resumed on this
                    // path because the activity is finishing.
                    if (result.getBool("success")) {
                        CouponsActivity.this.finish();
                        CouponsActivity.this.showToast(getString(R.string.coupon_activated_toast));
                        CouponsActivity.this.triggerAction(MoviesActivity.class, "Package",
                                result.getRecord("package"),
                                result.getRecord("package").getRecordSet("movies")
                        );
                    } else {
                        final View content = View.inflate(CouponsActivity.this, R.layout.coupons__error_dialog, null);
                        final Dialog dialog = new Dialog(CouponsActivity.this);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setContentView(content);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                mScannerView.resumeCameraPreview(CouponsActivity.this);
                            }
                        });
                        // The dialog is shown before its width is adjusted, because the child
                        // widths read below are only measured once it has been laid out.
                        dialog.show();

                        ((TextView) content.findViewById(R.id.txt_message)).setText(result.get("message"));
                        content.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });


                        // Sizes the dialog to its widest child plus horizontal padding, but never
                        // narrower than a quarter of the screen. On a 1080 px screen the floor is
                        // 270. With padding 20 + 20 and a widest child of 300 the result is 340,
                        // which is used. A widest child of 100 gives 140, so 270 is used.
                        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on its first call, so the width is
                                // set once and the layout pass started by setLayoutParams does not
                                // run this again.
                                if (content.getViewTreeObserver().isAlive()) {
                                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                int maxWidth = 0;
                                ViewGroup.LayoutParams lpContent = content.getLayoutParams();
                                ViewGroup layout = (ViewGroup) content;
                                for (int i = 0, len = layout.getChildCount(); i < len; i++) {
                                    int childWidth = layout.getChildAt(i).getMeasuredWidth();
                                    if(childWidth > maxWidth){
                                        maxWidth = childWidth;
                                    }
                                }

                                if(ImageRecord.getScreenWidth(CouponsActivity.this)/4 > content.getPaddingLeft() + maxWidth + content.getPaddingRight()){
                                    lpContent.width = ImageRecord.getScreenWidth(CouponsActivity.this)/4;
                                }else {
                                    lpContent.width = content.getPaddingLeft() + maxWidth + content.getPaddingRight();
                                }
                                content.setLayoutParams(lpContent);
                            }
                        });
                    }

                    result.debug();
                }

                @Override
                public void onError() {
                    // A failed request resumes the preview right away so another code can be
                    // scanned.
                    mScannerView.resumeCameraPreview(CouponsActivity.this);
                }
            }.execute(this);

        } else {
            showToast(getString(R.string.Please_enter_the_coupon_code));
        }
    }
}
