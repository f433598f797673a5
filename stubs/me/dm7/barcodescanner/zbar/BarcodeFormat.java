package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the ZBar scanner's BarcodeFormat (a camera and native decoder that can't run
 * here): the kind of code scanned, by name (e.g. "QRCODE").
 */
public class BarcodeFormat {

    private final String mName;

    BarcodeFormat(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
