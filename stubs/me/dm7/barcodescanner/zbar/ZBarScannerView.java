package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ZBar scanner view (a camera and a native decoder that can't run on this JVM).
 * The view keeps its camera state: a started camera previews until it is stopped or has handed a
 * code to its handler, after which the preview waits for resumeCameraPreview. A run or test holds
 * a code up in the camera's place (scan).
 */
public class ZBarScannerView extends View {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private boolean mCameraStarted;
    private boolean mPreviewing;
    private boolean mFlash;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void setFlash(boolean flag) {
        // Only stored; no torch is switched, unlike the library.
        mFlash = flag;
    }

    public void startCamera() {
        // Opens no camera and shows nothing; only the flags change, where the library opens the
        // device camera.
        mCameraStarted = true;
        mPreviewing = true;
    }

    public void stopCamera() {
        mCameraStarted = false;
        mPreviewing = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
        mPreviewing = mCameraStarted;
    }

    /**
     * In the camera's place: a code of the given format (e.g. "QRCODE") comes into view. It is
     * handed to the handler only while the camera previews; returns whether it was.
     */
    public boolean scan(String contents, String formatName) {
        if (!mPreviewing || mResultHandler == null)
            return false;
        mPreviewing = false;
        mResultHandler.handleResult(new Result(contents, new BarcodeFormat(formatName)));
        return true;
    }
}
