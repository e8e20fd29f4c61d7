/*
 * Runs CryptoUtil.encrypt off the main thread and reports the outcome to an OnEncryptionComplete
 * delegate. onPreExecute records the start time and doInBackground encrypts only the first
 * argument. onPostExecute logs the elapsed time, then sends a null result to the error callback
 * and otherwise picks the licence or reference callback by the flag.
 */
package bd.gov.brta.dlchecker.utils;

import android.os.AsyncTask;

import java.util.Locale;

import timber.log.Timber;

public class EncryptAsync extends AsyncTask<String, Void, String> {
    private OnEncryptionComplete mDelegate;
    private Boolean mIsDL;
    private long mEncryptStartTime;

    public EncryptAsync(OnEncryptionComplete delegate, Boolean isDL) {
        mDelegate = delegate;
        mIsDL = isDL;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mEncryptStartTime = System.currentTimeMillis();
    }

    @Override
    protected String doInBackground(String... strings) {
        return CryptoUtil.encrypt(strings[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        long encryptEndTime = System.currentTimeMillis();
        long diff = encryptEndTime - mEncryptStartTime;
        Timber.i("Encrypted in: %s", String.format(Locale.ENGLISH, "%d ms", diff));
        // A null result means CryptoUtil caught an exception.
        if (result == null) {
            mDelegate.onEncryptionError();
        } else {
            Timber.i("Encrypted: %s", result);
            if (mIsDL) {
                mDelegate.onDlEncrypt(result);
            } else {
                mDelegate.onRefEncrypt(result);
            }
        }
    }
}
