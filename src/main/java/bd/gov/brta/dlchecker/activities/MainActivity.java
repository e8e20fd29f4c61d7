/*
 * Runs a single-screen licence lookup. It shows an input dialog, encrypts the typed or scanned
 * query, posts it to the licence API and paints the returned details onto card images. Control
 * loops through initView, which resets the two placeholder card bitmaps and reopens
 * DLInputDialogFragment prefilled from mDL, mRef, mDateStr and isDlChecked. A submit builds a
 * query string and hands it to EncryptAsync, and the encryption callback calls requestApi, whose
 * Retrofit callback either renders the record through showBasicDLInformation or opens an
 * ErrorDialogFragment. Closing that error dialog, pressing back or choosing rescan returns to
 * initView, while the barcode path relies on mFromBarcode, mFirstTimeCamera and mCameraPermission
 * to tell onResume whether to reopen the dialog.
 */
package bd.gov.brta.dlchecker.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import bd.gov.brta.dlchecker.R;
import bd.gov.brta.dlchecker.fragments.DLInputDialogFragment;
import bd.gov.brta.dlchecker.fragments.ErrorDialogFragment;
import bd.gov.brta.dlchecker.models.ApplicatonStatusEnum;
import bd.gov.brta.dlchecker.models.CardStatusEnum;
import bd.gov.brta.dlchecker.models.ErrorResponse;
import bd.gov.brta.dlchecker.models.LicenseInformation;
import bd.gov.brta.dlchecker.models.ServiceResponse;
import bd.gov.brta.dlchecker.networking.ApiClient;
import bd.gov.brta.dlchecker.networking.DLCApi;
import bd.gov.brta.dlchecker.networking.LicenseInfoRequest;
import bd.gov.brta.dlchecker.ui.CardSliderAdapter;
import bd.gov.brta.dlchecker.ui.CardViewPager;
import bd.gov.brta.dlchecker.utils.Constants;
import bd.gov.brta.dlchecker.utils.EncryptAsync;
import bd.gov.brta.dlchecker.utils.OnEncryptionComplete;
import bd.gov.brta.dlchecker.utils.Utility;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Acts as the listener for both dialog fragments and for encryption completion, so every user
 * action and async result comes back into this class and works on its fields.
 */
public class MainActivity extends AppCompatActivity
        implements DLInputDialogFragment.InteractionListener,
        ErrorDialogFragment.InteractionListener,
        OnEncryptionComplete {
    private Toolbar mToolbar;
    private TextView vTvStatusTitle;
    private View vDLStatusLayout;
    private View vApplicationStatusLayout;
    private TextView vTvApplicationStatusMsg;
    private ImageView vIvApplicationStatus;
    private TextView vTvVersion;

    private TextView vTvLicenceNumber;
    private ImageView vIvExpiryIndicator;
    private TextView vTvCardStatus;

    private TabLayout vTabLayout;
    private CardViewPager vViewPager;
    private FragmentManager mFragmentManager;
    private ProgressDialog mProgress;
    /**
     * Holds two bitmaps once initView has run: index 0 is the front of the card and index 1 the
     * back. setFrontCard and setBackCard replace those slots in place, so the order must not
     * change.
     */
    private List<Bitmap> mCardList;
    private CardSliderAdapter mCardSliderAdapter;
    private DLCApi mApi;
    /**
     * mDL, mRef and mDateStr keep the last entered or scanned values so initView can prefill the
     * input dialog after an error or a return from the scanner; rescanDL sets them to null.
     */
    private String mDL;
    private String mRef;
    /**
     * Passed to the input dialog to choose its mode. onDLSubmit and a successful barcode read set
     * it to true, and onRefSubmit sets it to false.
     */
    private boolean isDlChecked;
    private String mDateStr;

    /**
     * While false, initView only hides the result layouts and opens no dialog. This keeps the
     * input dialog from reappearing while the camera permission request is pending.
     */
    private boolean mCameraPermission;
    /**
     * Tells the next onResume to rebuild the screen. It is set before leaving for the scanner or
     * after a permission denial, and onResume clears it once it has acted on it.
     */
    private boolean mFromBarcode;
    /**
     * Marks that the scanner was launched straight from a permission grant, so onActivityResult
     * also sets mFromBarcode for that run.
     */
    private boolean mFirstTimeCamera;
    /**
     * Last licence record returned by the API; rescanDL clears it.
     */
    private LicenseInformation mLicenseInformation;

    /**
     * Binds the views, prepares the spinner dialog and the API proxy, and sets the starting flags.
     * It calls initView last because initView needs every view, the fragment manager and
     * mCameraPermission assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.app_name);
        setSupportActionBar(mToolbar);

        vDLStatusLayout = findViewById(R.id.layout_dl_status);
        vApplicationStatusLayout = findViewById(R.id.layout_application_status);
        vTvLicenceNumber = findViewById(R.id.tv_card_dl_number);
        vIvExpiryIndicator = findViewById(R.id.iv_card_status_img);
        vTvCardStatus = findViewById(R.id.tv_card_expiry_status);
        vTvStatusTitle = findViewById(R.id.tv_status_title);
        vTvVersion = findViewById(R.id.tv_version_code);
        vTvApplicationStatusMsg = findViewById(R.id.tv_status_msg);
        vIvApplicationStatus = findViewById(R.id.iv_application_status);
        mFragmentManager = getSupportFragmentManager();

        // The user cannot dismiss the spinner. Only hideLoader closes it, and both Retrofit
        // callbacks and onEncryptionError call hideLoader.
        mProgress = new ProgressDialog(this);
        mProgress.setCancelable(false);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        vViewPager = findViewById(R.id.pager_card_slider);
        vTabLayout = findViewById(R.id.tab_dot_layout);


        // One API proxy is created per activity instance and reused by every requestApi call.
        mApi = ApiClient.getClient().create(DLCApi.class);

        // Starting state: the dialog opens in licence-number mode and is allowed to show at once.
        isDlChecked = true;
        mCameraPermission = true;
        mFirstTimeCamera = false;
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rescan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The rescan item clears the stored inputs before reopening the dialog; other items fall
        // through to the default handling.
        if (item.getItemId() == R.id.scan_new_dl) {
            rescanDL();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the camera permission request sent with code 12 in onClickBarcodeButton; the code
     * must match in both places.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.d("onRequestPermissionsResult Called");
        switch (requestCode) {
            case 12:
                Timber.i("Camera permission case");
                // Granted: the scanner starts with request code 11, and mFirstTimeCamera lets
                // onActivityResult schedule a rebuild on return.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.i("Camera permission granded");
                    mFirstTimeCamera = true;
                    startActivityForResult(new Intent(this, BarCodeScannerActivity.class), 11);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Timber.i("Camera permission denied");
                    mFromBarcode = true;
                    mCameraPermission = true;
                    initView();
                } else {
                    Timber.i("Already have permission??");
                    mCameraPermission = true;
                }
                break;
            default:
                Timber.i("Invalid requestCode: %d", requestCode);
        }
    }

    /**
     * Receives the scanner result for request code 11. Android delivers it before onResume, so an
     * mDL taken here is what the dialog opened by onResume shows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult Called");
        if (requestCode == 11) {
            mCameraPermission = true;
            // The first scan after a permission grant did not set mFromBarcode in
            // onClickBarcodeButton, so it is set here; the flag is then reset so later scans take
            // the normal path.
            if (mFirstTimeCamera) {
                mFromBarcode = true;
                mFirstTimeCamera = false;
            }
            // A scanned value switches the dialog to licence mode. getStringExtra returns null
            // when the extra is absent, which leaves mDL empty in the prefilled dialog.
            if (resultCode == RESULT_OK) {
                Timber.d("RECEIVED BARCODE");
                isDlChecked = true;
                mDL = data.getStringExtra("DL_FROM_BARCODE");
            }
            // Cancelling only shows a toast; onResume still reopens the dialog when mFromBarcode
            // was set.
            if (resultCode == RESULT_CANCELED) {
                Timber.d("Barcode reading canceled");
                Toast.makeText(this, getString(R.string.msg_barcode_read_canceled),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version label is refreshed on every resume.
        vTvVersion.setText(String.format(Locale.getDefault(), "v%s", "1.0.18"));
        Timber.i("//### onResume <Start> ###");
        Timber.i("mDateStr: %s, mDL: %s, mRef: %s", mDateStr, mDL, mRef);
        // Only a return from the scanner or a permission denial sets mFromBarcode. Ordinary
        // resumes, such as coming back from the background, leave the current result or dialog as
        // it is.
        if (mFromBarcode) {
            Timber.i("mFromBarcode: %b, Initializing view", mFromBarcode);
            initView();
            mFromBarcode = false;
        } else {
            Timber.i("mFromBarcode: %b, Not initializing view", mFromBarcode);
        }
        Timber.i("### onResume <END> ###//");
    }

    @Override
    protected void onStop() {
        Timber.e("onStop called");
        super.onStop();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the bundle after super has filled it discards the saved view and fragment
        // state. A recreated activity therefore restores no old dialogs and rebuilds everything
        // through initView in onCreate.
        outState.clear();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity here; it resets the screen and reopens the input dialog.
        // Leaving goes through onBackPressedFromDialog and the exit confirmation.
        initView();
    }


    /**
     * Resets the screen to its starting state: result layouts hidden, open dialogs closed, both
     * card slots back to the blank templates, and a fresh input dialog shown with the stored
     * values. A new adapter is built on each call rather than reusing the old one.
     */
    private void initView() {
        vApplicationStatusLayout.setVisibility(View.INVISIBLE);
        vDLStatusLayout.setVisibility(View.INVISIBLE);
        if (mCameraPermission) {
            dismissAllDialogs(mFragmentManager);
            // The list is cleared and refilled rather than replaced, so it stays the same object
            // across calls. The two adds restore the front-then-back order that setFrontCard and
            // setBackCard index into.
            if (mCardList == null) {
                mCardList = new ArrayList<>();
            } else {
                mCardList.clear();
            }
            Bitmap frontImg = BitmapFactory.decodeResource(getResources(), R.drawable.dl_card_front);
            Bitmap backImg = BitmapFactory.decodeResource(getResources(), R.drawable.dl_card_back);
            mCardList.add(frontImg);
            mCardList.add(backImg);
            mCardSliderAdapter = new CardSliderAdapter(mFragmentManager);
            mCardSliderAdapter.setCardList(mCardList);
            vViewPager.setAdapter(mCardSliderAdapter);
            // The tab layout acts as page dots, so it shows one dot per card bitmap, two here.
            vTabLayout.setupWithViewPager(vViewPager);
            mCardSliderAdapter.notifyDataSetChanged();
            Timber.i("mDateStr: %s, mDL: %s, mRef: %s, isDlChecked: %b", mDateStr, mDL, mRef, isDlChecked);
            // The tag is a fixed literal. Earlier dialogs were dismissed above before this
            // instance is shown.
            DLInputDialogFragment.newInstance(mDateStr, mDL, mRef, isDlChecked).show(
                    mFragmentManager, "DLInputDialogFragment.FRAGMENT_TAG");
        }

    }

    /**
     * Forgets the last record and every stored input so the reopened dialog is empty. isDlChecked
     * is kept, so the dialog opens in the mode last used.
     */
    private void rescanDL() {
        mLicenseInformation = null;
        mDL = null;
        mDateStr = null;
        mRef = null;
        initView();
    }


    /**
     * Updates the message even when the spinner is already visible. show can throw if the activity
     * window is no longer valid; that exception is logged instead of crashing.
     */
    private void showLoader(String msg) {
        try {
            mProgress.setMessage(msg);
            if (!mProgress.isShowing()) {
                Timber.i("Showing loader");
                mProgress.show();
            }
        } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
            Timber.e(e);
        }
    }

    /**
     * Plays a short clip for success or failure. Each player releases itself when playback
     * completes, so no reference has to be kept.
     */
    private void playSound(boolean isSuccess) {
        if (isSuccess) {
            MediaPlayer mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.quite_impressed);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } else {
            MediaPlayer mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.case_closed);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }

    }

    /**
     * Does nothing when the spinner is not showing; any exception from dismiss is logged.
     */
    private void hideLoader() {
        if (mProgress != null) {
            try {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            } catch (Exception e) {
                Timber.e(e);
            }

        }
    }

    /**
     * Walks the fragment tree depth-first and dismisses each DialogFragment it finds, including
     * ones in child managers. dismissAllowingStateLoss lets this run even after the activity state
     * has been saved.
     */
    public static void dismissAllDialogs(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null)
            return;
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                dialogFragment.dismissAllowingStateLoss();
            }
            // Children are visited whether or not the parent is a dialog, so nested dialogs are
            // closed too.
            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            if (childFragmentManager != null) {
                dismissAllDialogs(childFragmentManager);
            }
        }
    }


    /**
     * Fills the status panel from the record and the status message, then redraws both card faces.
     * The error flag only chooses the icon, and an expired licence overrides both the message and
     * the flag. Example: APPROVED, card DELIVERED, not expired, with a message: card title, ACTIVE
     * in green, the message shown, star icon.
     */
    private void showCard(LicenseInformation licenseInformation, String msg, boolean error) {
        Timber.i("Message: %s", msg);
        // The success clip plays on every call, even when error is true; outcomes that show no
        // card use the error dialogs instead.
        playSound(true);
        vApplicationStatusLayout.setVisibility(View.VISIBLE);
        if (licenseInformation.getApplicationStatus() == ApplicatonStatusEnum.APPROVED) {
            vTvStatusTitle.setText(getString(R.string.status_title_card));
            vTvLicenceNumber.setTextColor(ContextCompat.getColor(this, R.color.colorBlackText));
            vTvLicenceNumber.setText(licenseInformation.getLicenseNumber());
            // These seven card states count as a produced card. The status reads ACTIVE or
            // EXPIRED, and the expiry icon shows only when the licence is expired.
            if ((licenseInformation.getCardStatus() == CardStatusEnum.DISPATCHED)
                    || (licenseInformation.getCardStatus() == CardStatusEnum.PRINTED)
                    || (licenseInformation.getCardStatus() == CardStatusEnum.PACKED)
                    || (licenseInformation.getCardStatus() == CardStatusEnum.DELIVERED)
                    || (licenseInformation.getCardStatus() == CardStatusEnum.QC_PASSED)
                    || (licenseInformation.getCardStatus() == CardStatusEnum.WRONG_DESTINATION)
                    || (licenseInformation.getCardStatus() == CardStatusEnum.RECEIVED)) {
                if (licenseInformation.isExpired()) {
                    vIvExpiryIndicator.setVisibility(View.VISIBLE);
                    vTvCardStatus.setText("EXPIRED");
                    vTvCardStatus.setTextColor(ContextCompat.getColor(this, R.color.colorRed_500));
                } else {
                    vIvExpiryIndicator.setVisibility(View.GONE);
                    vTvCardStatus.setText("ACTIVE");
                    vTvCardStatus.setTextColor(ContextCompat.getColor(this, R.color.colorGreen_500));
                }
            } else {
                // Every other card state reads PENDING unless the licence is expired; the
                // indicator icon is visible in both cases.
                if (licenseInformation.isExpired()) {
                    vIvExpiryIndicator.setVisibility(View.VISIBLE);
                    vTvCardStatus.setText("EXPIRED");
                    vTvCardStatus.setTextColor(ContextCompat.getColor(this, R.color.colorRed_500));
                } else {
                    vIvExpiryIndicator.setVisibility(View.VISIBLE);
                    vTvCardStatus.setText("PENDING");
                    vTvCardStatus.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                }
            }

        } else if (licenseInformation.getApplicationStatus() == ApplicatonStatusEnum.PENDING) {
            vTvStatusTitle.setText(getString(R.string.status_title_application));
            vIvExpiryIndicator.setVisibility(View.GONE);
            vTvCardStatus.setTextColor(ContextCompat.getColor(this, R.color.colorGray_500));
            vTvLicenceNumber.setTextColor(ContextCompat.getColor(this, R.color.colorGray_500));
            vTvCardStatus.setText("N/A");
            vTvLicenceNumber.setText("N/A");
        }
        // Expiry wins over the caller's message: the expired text is shown and the warning icon is
        // forced. With no message and no expiry, the message panel is hidden.
        if (msg != null) {
            vDLStatusLayout.setVisibility(View.VISIBLE);
            if (licenseInformation.isExpired()) {
                String customMsg = getString(R.string.msg_dl_expired);
                vTvApplicationStatusMsg.setText(Html.fromHtml(customMsg), TextView.BufferType.SPANNABLE);
                error = true;
            } else {
                vTvApplicationStatusMsg.setText(Html.fromHtml(msg), TextView.BufferType.SPANNABLE);
            }
        } else {
            if (licenseInformation.isExpired()) {
                String customMsg = getString(R.string.msg_dl_expired);
                vTvApplicationStatusMsg.setText(Html.fromHtml(customMsg), TextView.BufferType.SPANNABLE);
                error = true;
            } else {
                vDLStatusLayout.setVisibility(View.GONE);
            }
        }
        if (error) {
            vIvApplicationStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_warning));
        } else {
            vIvApplicationStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ico_star_info));
        }
        // Both faces are redrawn from fresh templates on each call, so values from a previous
        // lookup are not drawn over.
        setFrontCard(licenseInformation);
        setBackCard(licenseInformation);
    }

    /**
     * Maps the application status, then the card status or AFIS status, either to showCard with a
     * matching message or to an error dialog. Suspended or deleted records never reach showCard.
     * Example: APPROVED with card QC_FAILED shows the card with the print-issue message and, if
     * not expired, the star icon.
     */
    private void showBasicDLInformation(LicenseInformation licenseInformation) {
        Timber.i("Show basic dl information");
        try {
            // A null status makes the enum switch throw NullPointerException, which the catch
            // below turns into a failure dialog. An application status with no case here produces
            // neither a card nor a dialog.
            switch (licenseInformation.getApplicationStatus()) {
                case APPROVED:
                    switch (licenseInformation.getCardStatus()) {
                        case PRINT_IN_PROGRESS:
                            Timber.i("APPROVED -> PRINT_IN_PROGRESS");
                            showCard(licenseInformation, getString(R.string.msg_print_issue), false);
                            break;
                        case PRINT_ON_HOLD:
                            Timber.i("APPROVED -> PRINT_ON_HOLD");
                            showCard(licenseInformation, getString(R.string.msg_print_issue), false);
                            break;
                        case PENDING:
                            Timber.i("APPROVED -> PENDING");
                            showCard(licenseInformation, getString(R.string.msg_print_issue), false);
                            break;
                        case PRINTING_ERROR:
                            Timber.i("APPROVED -> PRINTING_ERROR");
                            showCard(licenseInformation, getString(R.string.msg_print_issue), false);
                            break;
                        case PRINTED:
                            Timber.i("APPROVED -> PRINTED");
                            showCard(licenseInformation, getString(R.string.msg_printed), false);
                            break;
                        case QC_PASSED:
                            Timber.i("APPROVED -> QC_PASSED");
                            showCard(licenseInformation, getString(R.string.msg_qc_passed), false);
                            break;
                        case QC_FAILED:
                            Timber.i("APPROVED -> QC_FAILED");
                            showCard(licenseInformation, getString(R.string.msg_print_issue), false);
                            break;
                        case PACKED:
                            Timber.i("APPROVED -> PACKED");
                            showCard(licenseInformation, getString(R.string.msg_qc_passed), false);
                            break;
                        case DELIVERED:
                            Timber.i("APPROVED -> DELIVERED");
                            showCard(licenseInformation, getString(R.string.msg_delivered), false);
                            break;
                        case DISPATCHED:
                            Timber.i("APPROVED -> DISPATCHED");
                            showCard(licenseInformation, getString(R.string.msg_dispatched), false);
                            break;
                        case WRONG_DESTINATION:
                            Timber.i("APPROVED -> WRONG_DESTINATION");
                            showCard(licenseInformation, getString(R.string.msg_qc_passed), false);
                            break;
                        case RECEIVED:
                            Timber.i("APPROVED -> RECEIVED");
                            showCard(licenseInformation, getString(R.string.msg_qc_passed), false);
                            break;
                        case SUSPENDED:
                            Timber.i("APPROVED -> SUSPENDED");
                            showErrorDialog(getString(R.string.msg_err_card_inactive), 0, null);
                            break;
                        case DELETED:
                            Timber.i("APPROVED -> DELETED");
                            showErrorDialog(getString(R.string.msg_err_card_inactive), 0, null);
                            break;
                        case DATA_PREPARATION_FAILED:
                            Timber.i("APPROVED -> DATA_PREPARATION_FAILED");
                            showCard(licenseInformation, getString(R.string.msg_print_issue), false);
                            break;
                        // Unlisted card states still show the card, with a generic message and the
                        // warning icon.
                        default:
                            Timber.i("APPROVED -> %s", licenseInformation.getCardStatus());
                            showCard(licenseInformation, getString(R.string.default_card_state_msg), true);
                    }
                    break;
                case PENDING:
                    Timber.i("PENDING");
                    // For pending applications the AFIS result picks the message. Every branch
                    // passes error as true, so the warning icon is used.
                    switch (licenseInformation.getAfisStatus()) {
                        case MATCH_FOUND:
                            Timber.i("PENDING -> (AFIS) MATCH_FOUND");
                            showCard(licenseInformation, getString(R.string.msg_afis_duplicate), true);
                            break;
                        case MATCH_VERIFIED:
                            Timber.i("PENDING -> (AFIS) MATCH_VERIFIED");
                            showCard(licenseInformation, getString(R.string.msg_afis_duplicate), true);
                            break;
                        default:
                            Timber.i("PENDING -> (AFIS) %s", licenseInformation.getAfisStatus().toString());
                            showCard(licenseInformation, getString(R.string.msg_application_pending), true);
                    }
                    break;
                case DELETED:
                    Timber.i("DELETED");
                    showErrorDialog(getString(R.string.msg_err_application_inactive), 0, null);
                    break;
                case SUSPENDED:
                    Timber.i("SUSPENDED");
                    showErrorDialog(getString(R.string.msg_err_application_inactive), 0, null);
                    break;
            }
        } catch (NullPointerException e) {
            Timber.e(e);
            String errMsg = getString(R.string.err_msg_failed_to_process_please_contact_brta);
            showErrorDialog(errMsg, -1, null);
        }
    }


    /**
     * Draws the photo and text fields onto a copy of the front template and swaps it into slot 0.
     * The template depends on whether the licence type maps to PROFESSIONAL. Any failure is logged
     * and leaves slot 0 as it was.
     */
    private void setFrontCard(LicenseInformation licenseInformation) {

        try {
            Resources resources = getResources();
            // Text sizes are in dp and are multiplied by screen density, while positions scale
            // with the bitmap. At density 2.0 the 16 dp field text is 32 px tall.
            final float scale = resources.getDisplayMetrics().density;
            Bitmap dlFront;
            if (Utility.getLicenseType(licenseInformation.getLicenseType()).equalsIgnoreCase("PROFESSIONAL")) {
                dlFront = BitmapFactory.decodeResource(resources, R.drawable.dlp_front);
            } else {
                dlFront = BitmapFactory.decodeResource(resources, R.drawable.dlnp_front);
            }
            // Some decoded bitmaps report a null config, so ARGB_8888 is used as the fallback for
            // the copy.
            Bitmap.Config bitmapConfig =
                    dlFront.getConfig();
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // Bitmaps decoded from resources are immutable, and a Canvas needs a mutable bitmap,
            // so a mutable copy is made.
            dlFront = dlFront.copy(bitmapConfig, true);
            int bitmapWidth = dlFront.getWidth();
            int bitmapHeight = dlFront.getHeight();
            Timber.d("Bitmap Width: %d,  Height: %d", bitmapWidth, bitmapHeight);
            Canvas canvas = new Canvas(dlFront);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(resources.getColor(R.color.colorBlackText));
            textPaint.setTextSize((int) (16 * scale));
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            textPaint.setShadowLayer(0.8f, 0f, 0.8f, Color.DKGRAY);

            Paint licenceNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            licenceNumberPaint.setShadowLayer(0.5f, 0.0f, 0.5f, Color.DKGRAY);
            licenceNumberPaint.setTextSize((int) (13 * scale));
            licenceNumberPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            licenceNumberPaint.setColor(resources.getColor(R.color.colorBlackText));

            Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The photo arrives as base64 text. decodeByteArray returns null for bytes it cannot
            // decode, and drawing a null bitmap throws, which ends in the catch below.
            final byte[] photoBytes = Utility.base64toByteArray(licenseInformation.getPhoto());
            final Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

            // Positions are fractions of the card template size
            final int photoX1 = (int) Math.round(bitmapWidth / 22.38);
            final int photoY1 = (int) Math.round(bitmapHeight / 3.45);
            final int photoX2 = (int) Math.round(bitmapWidth / 3.12);
            final int photoY2 = (int) Math.round(bitmapHeight / 1.14);
            // Example for a 1000 x 630 template: left round(1000/22.38)=45, top
            // round(630/3.45)=183, right round(1000/3.12)=321, bottom round(630/1.14)=553. The
            // whole photo is stretched into that rectangle because the source rect is null.
            Rect dest = new Rect(photoX1, photoY1, photoX2, photoY2);
            canvas.drawBitmap(photo, null, dest, photoPaint);
            Paint authorityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            authorityPaint.setShadowLayer(0.7f, 0f, 0.7f, Color.DKGRAY);
            authorityPaint.setTextSize((int) (scale * 14));
            authorityPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            authorityPaint.setColor(resources.getColor(R.color.colorBlackText));

            // X values are fixed fractions of the width and y values are text baselines. On a 1000
            // x 630 template, column 1 is at x=364 and the name baseline at y=220.
            int textCol1 = (int) Math.round(bitmapWidth / 2.75);
            int textRowName = (int) Math.round(bitmapHeight / 2.86);
            canvas.drawText(Utility.checkForNull(licenseInformation.getName()), textCol1, textRowName, textPaint);
            int textRowDOB = (int) Math.round(bitmapHeight / 2.17);
            canvas.drawText(Utility.formatDate(licenseInformation.getDateOfBirth()), textCol1, textRowDOB, textPaint);
            int textRowBloodGroup = (int) Math.round(bitmapHeight / 1.76);
            canvas.drawText(Utility.checkForNull(licenseInformation.getBloodGroup()), textCol1, textRowBloodGroup, textPaint);
            int textRowIssueDate = (int) Math.round(bitmapHeight / 1.27);
            canvas.drawText(Utility.formatDate(licenseInformation.getIssueDate()), textCol1, textRowIssueDate, textPaint);
            // Column 2 (x=658 at 1000 px) holds the expiry date on the issue-date baseline and the
            // authority name on the licence-number baseline.
            int textCol2 = (int) Math.round(bitmapWidth / 1.52);
            canvas.drawText(Utility.formatDate(licenseInformation.getExpiryDate()), textCol2, textRowIssueDate, textPaint);
            int textRowLicenseNo = (int) Math.round(bitmapHeight / 1.12);
            canvas.drawText(Utility.checkForNull(licenseInformation.getLicenseNumber()), textCol1, textRowLicenseNo, licenceNumberPaint);
            canvas.drawText(Utility.checkForNull(licenseInformation.getAuthorityName()), textCol2, textRowLicenseNo, authorityPaint);

            // Replaces the front slot in place and rebinds the list so the pager shows the new
            // bitmap.
            mCardList.set(0, dlFront);
            mCardSliderAdapter.setCardList(mCardList);
            mCardSliderAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Draws the back face the same way as setFrontCard: copied template, small photo at top left,
     * vehicle classes, licence number, reference number and first issue date, then slot 1 is
     * replaced. Errors are logged and leave slot 1 as it was.
     */
    private void setBackCard(LicenseInformation licenseInformation) {

        try {
            Resources resources = getResources();
            final float scale = resources.getDisplayMetrics().density;
            Bitmap dlBack;
            if (Utility.getLicenseType(licenseInformation.getLicenseType()).equalsIgnoreCase("PROFESSIONAL")) {
                dlBack = BitmapFactory.decodeResource(resources, R.drawable.dlp_back);
            } else {
                dlBack = BitmapFactory.decodeResource(resources, R.drawable.dlnp_back);
            }
            Bitmap.Config newBitmapConfig =
                    dlBack.getConfig();
            if (newBitmapConfig == null) {
                newBitmapConfig = Bitmap.Config.ARGB_8888;
            }

            dlBack = dlBack.copy(newBitmapConfig, true);

            int bitmapWidth = dlBack.getWidth();
            int bitmapHeight = dlBack.getHeight();
            Timber.d("Bitmap Width: %d,  Height: %d", bitmapWidth, bitmapHeight);
            Canvas canvas = new Canvas(dlBack);

            Paint licenceNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            licenceNumberPaint.setColor(resources.getColor(R.color.colorBlackText));
            // Text sizes on the back are 16 dp for the licence number, 13 dp for the vehicle
            // classes and 11 dp for the reference and issue fields.
            licenceNumberPaint.setTextSize((int) (16 * scale));
            licenceNumberPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            licenceNumberPaint.setShadowLayer(0.8f, 0f, 0.8f, Color.DKGRAY);

            Paint vehicleClassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            vehicleClassPaint.setColor(resources.getColor(R.color.colorBlackText));
            vehicleClassPaint.setTextSize((int) (13 * scale));
            vehicleClassPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            vehicleClassPaint.setShadowLayer(0.8f, 0f, 0.8f, Color.DKGRAY);

            Paint smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            smallTextPaint.setShadowLayer(0.5f, 0f, 0.5f, Color.DKGRAY);
            smallTextPaint.setTextSize((int) (11 * scale));
            smallTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            smallTextPaint.setColor(resources.getColor(R.color.colorBlackText));

            Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final byte[] photoBytes = Utility.base64toByteArray(licenseInformation.getPhoto());
            final Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);


            final int photoX1 = (int) Math.round(bitmapWidth / 17.48);
            final int photoY1 = (int) Math.round(bitmapHeight / 14.22);
            final int photoX2 = (int) Math.round(bitmapWidth / 6.04);
            final int photoY2 = (int) Math.round(bitmapHeight / 3.37);
            // On a 1000 x 630 template the photo rectangle is left 57, top round(630/14.22)=44,
            // right round(1000/6.04)=166, bottom round(630/3.37)=187.
            Rect dest = new Rect(photoX1, photoY1, photoX2, photoY2);
            canvas.drawBitmap(photo, null, dest, photoPaint);

            String vehicleClasses = Utility.formatVehicleClass(licenseInformation.getVehicleClasses());
            final int textCol1 = (int) Math.round(bitmapWidth / 3.73);
            final int vehicleClassRow = (int) Math.round(bitmapHeight / 1.72);
            canvas.drawText(vehicleClasses, textCol1, vehicleClassRow, vehicleClassPaint);
            String license = Utility.checkForNull(licenseInformation.getLicenseNumber());
            final int textColLicence = (int) Math.round(bitmapWidth / 3.75);
            final int textRowLicense = (int) Math.round(bitmapHeight / 4.41);
            canvas.drawText(license, textColLicence, textRowLicense, licenceNumberPaint);

            // The reference and issue values start at about 85% of the width (x=847 at 1000 px).
            // drawText draws one line without wrapping, so these values must be short enough to
            // fit the remaining width.
            final int textColReference = (int) Math.round(bitmapWidth / 1.18);
            final int textRowReference = (int) Math.round(bitmapHeight / 3.20);
            String refNumber = Utility.checkForNull(licenseInformation.getReferenceNumber());
            canvas.drawText(refNumber, textColReference, textRowReference, smallTextPaint);

            final int textColIssue = (int) Math.round(bitmapWidth / 1.18);
            final int textRowIssue = (int) Math.round(bitmapHeight / 2.56);
            // The first issue date is drawn upper-cased.
            String issueString = Utility.checkForNull(licenseInformation.getFirstIssueDate()).toUpperCase();
            canvas.drawText(issueString, textColIssue, textRowIssue, smallTextPaint);
            mCardList.set(1, dlBack);
            mCardSliderAdapter.setCardList(mCardList);
            mCardSliderAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Timber.e(e);
        }

    }

    /**
     * Code 10 replaces the server message with the local no-licence-found text and puts
     * clientErrorMsg under a Possible Reason heading; other codes show the server's own message.
     * The error code must be non-null because intValue is called on it.
     */
    private void showErrorDialog(ErrorResponse errorResponse, String clientErrorMsg) {
        playSound(false);
        Timber.i("ErrorResponse.Message: %s, ErrorResponse.Code: %d, clientErrorMsg: %s",
                errorResponse.getErrorMessage(), errorResponse.getErrorCode(), clientErrorMsg);
        if (errorResponse.getErrorCode().intValue() == 10) {
            ErrorDialogFragment.newInstance(getString(R.string.no_licence_info_found),
                    errorResponse.getErrorCode(), clientErrorMsg, "Possible Reason").show(
                    mFragmentManager, "ErrorDialogFragment.FRAGMENT_TAG");
        } else {
            ErrorDialogFragment.newInstance(errorResponse.getErrorMessage(),
                    errorResponse.getErrorCode(), clientErrorMsg).show(
                    mFragmentManager, "ErrorDialogFragment.FRAGMENT_TAG");
        }

    }

    /**
     * Variant with a caller-supplied possible-reason heading; onEncryptionError uses it.
     */
    private void showErrorDialog(String errMsg, Integer errCode, String clientErrorMsg, String possibleReason) {
        playSound(false);
        ErrorDialogFragment.newInstance(errMsg, errCode, clientErrorMsg, possibleReason).show(
                mFragmentManager, "ErrorDialogFragment.FRAGMENT_TAG");
    }


    /**
     * Variant with no possible-reason heading. It plays the failure clip and logs its arguments
     * before showing the dialog.
     */
    private void showErrorDialog(String errMsg, Integer errCode, String clientErrorMsg) {
        playSound(false);
        Timber.i("errMsg: %s, errCode: %d, clientErrorMsg: %s",
                errMsg, errCode, clientErrorMsg);
        ErrorDialogFragment.newInstance(errMsg, errCode, clientErrorMsg).show(
                mFragmentManager, "ErrorDialogFragment.FRAGMENT_TAG");
    }


    /**
     * Asks for confirmation before finishing and cannot be cancelled, so the user must choose.
     * Cancel returns to initView because onBackPressedFromDialog has already dismissed the input
     * dialog.
     */
    private void exitApplication() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_exit_app);
        builder.setMessage(R.string.confirm_exit_application);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            initView();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Posts the encrypted query and routes the outcome: a licence record goes to
     * showBasicDLInformation, and anything else goes to one of the error dialogs. isDl only
     * chooses the invalid-input hint shown with error code 10. Retrofit on Android delivers these
     * callbacks on the main thread, so they can update views directly.
     */
    private void requestApi(String encrypted, boolean isDl) {
        LicenseInfoRequest licenseInfoRequest
                = new LicenseInfoRequest(encrypted);
        mApi.postForLicenceInfo(licenseInfoRequest).enqueue(new Callback<ServiceResponse>() {
            @Override
            public void onResponse(Call<ServiceResponse> call, Response<ServiceResponse> response) {
                Timber.d(response.toString());
                // The spinner is hidden before any branch runs so it never stays over the result
                // or the error dialog.
                hideLoader();
                if (response.isSuccessful()) {
                    ServiceResponse serviceResponse = response.body();
                    if (serviceResponse != null) {
                        // A body carries a licence record or an error object. The record is
                        // checked first, so a body with both shows the record.
                        if (serviceResponse.getLicenseInformation() != null) {
                            mLicenseInformation = serviceResponse.getLicenseInformation();
                            showBasicDLInformation(mLicenseInformation);
                        } else {
                            ErrorResponse errorResponse = serviceResponse.getError();
                            if (errorResponse != null) {
                                // Code 10 gets an input-specific hint: the invalid-licence text
                                // for a licence-number lookup, or the invalid-reference text for a
                                // reference lookup.
                                if (errorResponse.getErrorCode().intValue() == 10) {
                                    String errorMsg = isDl ? getString(R.string.err_msg_invalid_input_dl)
                                            : getString(R.string.err_msg_invalid_input_ref);
                                    showErrorDialog(errorResponse, errorMsg);
                                } else {
                                    Timber.i("%%%%%%%%%%%%%%%%%%%");
                                    Timber.d("Error Response not null");
                                    Timber.d(errorResponse.getErrorMessage());
                                    Timber.i("%%%%%%%%%%%%%%%%%%%");
                                    // Other server errors show their own message with
                                    // DONT_SHOW_ERROR_CODE as the code and a data-not-found hint.
                                    showErrorDialog(errorResponse.getErrorMessage(), Constants.DONT_SHOW_ERROR_CODE,
                                            getString(R.string.err_msg_data_not_found));
                                }
                            } else {
                                String errMsg = getString(R.string.err_msg_failed_to_process_please_contact_brta);
                                showErrorDialog(errMsg, 1, null);
                                Timber.e("Response body is null");
                            }
                        }
                    } else {
                        String errMsg = getString(R.string.err_msg_failed_to_process_please_contact_brta);
                        showErrorDialog(errMsg, 1, null);
                        Timber.e("Response body is null");
                    }
                } else {
                    // An HTTP error status is passed through as the dialog's code, for example 500
                    // for a server failure.
                    String errMsg = getString(R.string.err_msg_failed_to_process_please_contact_brta);
                    showErrorDialog(errMsg, response.code(), null);
                    Timber.e("Response is not successful. code: %d", response.code());
                }
            }

            @Override
            public void onFailure(Call<ServiceResponse> call, Throwable t) {
                hideLoader();
                // Timeouts and other I/O failures both show the connect-failure text, except that
                // an I/O failure while the device is offline shows the no-internet text. Any
                // non-I/O throwable shows the generic processing failure.
                if (t instanceof IOException) {
                    if (t instanceof SocketTimeoutException) {
                        String errMsg = getString(R.string.err_failed_to_connect);
                        showErrorDialog(errMsg, 0, null);
                    } else {
                        if (Utility.isDeviceOnline(MainActivity.this)) {
                            String errMsg = getString(R.string.err_failed_to_connect);
                            showErrorDialog(errMsg, 0, null);
                        } else {
                            String errMsg = getString(R.string.err_failed_to_connect_no_internet);
                            showErrorDialog(errMsg, 0, null);
                        }
                    }
                } else {
                    String errMsg = getString(R.string.err_msg_failed_to_process);
                    showErrorDialog(errMsg, 0, null);
                    Timber.e("Conversion issue!");
                }
            }
        });
    }

    @Override
    public void onBackPressedFromDialog(DLInputDialogFragment dialog) {
        Timber.d("Back Pressed");
        dialog.dismiss();
        exitApplication();
    }

    @Override
    public void onClickBarcodeButton(DLInputDialogFragment dialog, String dOB) {
        dialog.dismiss();
        Timber.i("Barcode button clicked");
        mDateStr = dOB;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            mCameraPermission = false;
            Timber.d("Camera permission not granted");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    12);
            Timber.d("Requesting permission");
        } else {
            mFromBarcode = true;
            mCameraPermission = true;
            startActivityForResult(new Intent(this, BarCodeScannerActivity.class), 11);
        }

    }

    @Override
    public void onRefSubmit(DLInputDialogFragment dialog, String ref, String dOB) {
        mRef = ref;
        mDateStr = dOB;
        isDlChecked = false;
        dialog.dismiss();
        showLoader(getString(R.string.msg_loading_msg));
        Timber.i("Reference: %s, dob: %s", ref, dOB);
        // The plain query has the form dateOfBirth=<dob>&referenceNumber=<ref>, with both values
        // inserted as given.
        String input = String.format(Locale.getDefault(), "dateOfBirth=%s&referenceNumber=%s", mDateStr, mRef);
        Timber.i("REF Request Param: %s", input);
        // The flag is false here and true in onDLSubmit, matching the kind of query being
        // encrypted.
        new EncryptAsync(this, false).execute(input);
    }

    @Override
    public void onDLSubmit(DLInputDialogFragment dialog, String dl, String dOB) {
        dialog.dismiss();
        showLoader("Requesting Licence Information");
        mDL = dl;
        mDateStr = dOB;
        isDlChecked = true;
        Timber.i("DL: %s, dob: %s", dl, dOB);
        String input = String.format(Locale.getDefault(), "dateOfBirth=%s&licenseNumber=%s", mDateStr, mDL);
        Timber.i("DL Request Param: %s", input);
        new EncryptAsync(this, true).execute(input);
    }

    @Override
    public void onErrorDialogInteraction(ErrorDialogFragment dialog) {
        dialog.dismiss();
        Timber.i("<onErrorDialogInteraction> mDL: %s", mDL);
        Timber.i("<onErrorDialogInteraction> mDateStr: %s", mDateStr);
        initView();
    }

    @Override
    public void onDlEncrypt(String encryptedDl) {
        requestApi(encryptedDl, true);
    }

    @Override
    public void onRefEncrypt(String encryptedRef) {
        requestApi(encryptedRef, false);
    }

    @Override
    public void onEncryptionError() {
        Timber.e("Encryption error occurred");
        hideLoader();
        String clientErrorMsg = getString(R.string.err_msg_try_later);
        showErrorDialog(getString(R.string.err_msg_failed_to_encrypt), -1,
                clientErrorMsg, "N/A");
    }
}
