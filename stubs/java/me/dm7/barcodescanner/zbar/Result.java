/*
 * Stand-in for the scan result of me.dm7.barcodescanner:zbar (see ZBarScannerView): the text a barcode holds.
 */
package me.dm7.barcodescanner.zbar;

public class Result {
    private final String mContents;

    Result(String contents) {
        mContents = contents;
    }

    public String getContents() {
        return mContents;
    }
}
