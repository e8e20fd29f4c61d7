/*
 * Hosts a ZBar camera scanner limited to CODE128 barcodes and returns the first decoded text to
 * the calling activity as the "DL_FROM_BARCODE" extra with RESULT_OK, then finishes. Flash,
 * autofocus and camera id are kept in fields that survive recreation through onSaveInstanceState
 * and onCreate, and are pushed to the scanner view each time onResume starts the camera. The
 * options menu toggles flash and autofocus, updating both the field and the live view, so the
 * saved state matches what the camera is doing.
 */
package bd.gov.brta.dlchecker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.core.view.MenuItemCompat;

import bd.gov.brta.dlchecker.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import timber.log.Timber;

public class BarCodeScannerActivity extends BaseScannerActivity implements ZBarScannerView.ResultHandler {
    private ZBarScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Stays -1 unless a saved state restores another value; it is passed unchanged to startCamera
     * in onResume.
     */
    private int mCameraId = -1;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // With no saved state the defaults are flash off, autofocus on and camera -1; the same
        // values serve as getBoolean/getInt fallbacks when a key is missing from a restored
        // bundle.
        if (state != null) {
            mFlash = state.getBoolean("FLASH_STATE", false);
            mAutoFocus = state.getBoolean("AUTO_FOCUS_STATE", true);
            mCameraId = state.getInt("CAMERA_ID", -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mCameraId = -1;
        }

        setTitle("Scan DL Barcode");
        setContentView(R.layout.activity_bar_code_scanner);
        setupToolbar();

        ViewGroup contentFrame = findViewById(R.id.content_frame);
        // The view must exist before setupFormats runs, because setupFormats skips all
        // configuration while mScannerView is null.
        mScannerView = new ZBarScannerView(this);

        setupFormats();
        contentFrame.addView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        // The camera is opened here and released in onPause, so it is held only while the activity
        // is resumed; flash and autofocus are reapplied after each start so earlier toggles carry
        // over.
        mScannerView.startCamera(mCameraId);         // Start camera on resume
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);

    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("FLASH_STATE", mFlash);
        state.putBoolean("AUTO_FOCUS_STATE", mAutoFocus);
        state.putInt("CAMERA_ID", mCameraId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        // Titles reflect the state at menu creation; later toggles change the title on the item
        // itself instead of rebuilding the menu.
        if (mFlash) {
            item = menu.add(0, R.id.menu_flash, 0, R.string.flash_on);
        } else {
            item = menu.add(0, R.id.menu_flash, 0, R.string.flash_off);
        }
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);

        if (mAutoFocus) {
            item = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_on);
        } else {
            item = menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_off);
        }
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_flash:
                // The field is flipped first so the title, the live view and the value later saved
                // in onSaveInstanceState all agree.
                mFlash = !mFlash;
                if (mFlash) {
                    item.setTitle(R.string.flash_on);
                } else {
                    item.setTitle(R.string.flash_off);
                }
                mScannerView.setFlash(mFlash);
                return true;
            case R.id.menu_auto_focus:
                mAutoFocus = !mAutoFocus;
                if (mAutoFocus) {
                    item.setTitle(R.string.auto_focus_on);
                } else {
                    item.setTitle(R.string.auto_focus_off);
                }
                mScannerView.setAutoFocus(mAutoFocus);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.CODE128);

        if (mScannerView != null) {
            mScannerView.setFormats(formats);

            // The manufacturer check ignores case; only matching devices get the looser aspect
            // tolerance of 0.5.
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                Timber.i("HUAWEI phone detected");
                mScannerView.setAspectTolerance(0.5f);
            }
        }
    }

    @Override
    public void handleResult(Result result) {
        // Any exception while building the result is only logged, and the activity then stays open
        // without setting a result.
        try {
            String text = result.getContents();
            Timber.i("Barcode read successfully");

            Intent intent = new Intent();
            intent.putExtra("DL_FROM_BARCODE", text);
            setResult(Activity.RESULT_OK, intent); //send data back
            finish();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
