/*
 * Stand-in for the barcode formats of me.dm7.barcodescanner:zbar, whose native ZBar decoder no JVM here can
 * load. Each format names the zxing format that decodes it.
 */
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    CODE128(com.google.zxing.BarcodeFormat.CODE_128);

    final com.google.zxing.BarcodeFormat mZxingFormat;

    BarcodeFormat(com.google.zxing.BarcodeFormat zxingFormat) {
        mZxingFormat = zxingFormat;
    }
}
