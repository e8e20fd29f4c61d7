/*
 * Callbacks that EncryptAsync invokes on the main thread with its result.
 */
package bd.gov.brta.dlchecker.utils;

public interface OnEncryptionComplete {
    void onDlEncrypt(String encryptedDlNo);
    void onRefEncrypt(String encryptedRef);
    void onEncryptionError();
}
