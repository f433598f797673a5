package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the ZBar scanner's Result (a camera and native decoder that can't run here): a
 * scanned code and its kind.
 */
public class Result {

    private final String mContents;
    private final BarcodeFormat mBarcodeFormat;

    Result(String contents, BarcodeFormat barcodeFormat) {
        mContents = contents;
        mBarcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return mContents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return mBarcodeFormat;
    }
}
