/*
 * Shows a non-cancelable dialog that collects a date of birth plus either a DL number or a
 * reference number, chosen by two checkboxes kept mutually exclusive, and hands the input to the
 * host activity through InteractionListener. newInstance stores the starting values in the
 * arguments; onCreateView reads them into fields before initView fills the inputs and picks the
 * visible section, then initEvent wires the checkboxes, scan button, submit button and date
 * picker. The host is captured in onAttach and cleared in onDetach, and the back key is forwarded
 * to it instead of closing the dialog. Dates are shown and parsed as dd-MM-yyyy.
 */
package bd.gov.brta.dlchecker.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import bd.gov.brta.dlchecker.R;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import timber.log.Timber;

public class DLInputDialogFragment extends DialogFragment {
    // Keys used in the arguments Bundle.
    private static final String DATE_KEY = "DLInputDialogFragment.DATE_KEY";
    private static final String DL_KEY = "DLInputDialogFragment.DL_KEY";
    private static final String REF_KEY = "DLInputDialogFragment.REF_KEY";
    private static final String DL_CHECKED = "DLInputDialogFragment.DL_CHECKED";

    /**
     * Starting values from the arguments; any of them may be null, in which case the matching
     * input stays empty and the date picker falls back to its default date.
     */
    private String mDateStr;
    private String mDL;
    private String mRef;
    private boolean isDLChecked;

    private TextInputLayout vTilDob;
    private TextInputLayout vTilDl;
    private TextInputLayout vTilRef;
    private EditText vEtDob;
    private EditText vEtDlNo;
    private EditText vEtRefNo;
    private Button vBtnSubmit;
    private CheckBox vCbDlNo;
    private CheckBox vCbRefNo;
    private View vBtnScanBarcode;
    private View vDLView;
    private View vRefView;

    // This is the Fragment's Interface to communicate with the Activity
    public interface InteractionListener {
        void onClickBarcodeButton(DLInputDialogFragment dialog, String dateOfBirth);
        void onDLSubmit(DLInputDialogFragment dialog, String dlText, String dateOfBirth);
        void onRefSubmit(DLInputDialogFragment dialog, String refText, String dateOfBirth);
        void onBackPressedFromDialog(DLInputDialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events.
    // This is hosting activity
    private InteractionListener mListener;

    public DLInputDialogFragment() {}

    public static DLInputDialogFragment newInstance(
            String dateText, String dlText, String refText, boolean isDl) {
        Timber.i("date: %s, dlNo: %s, ref: %s, dlChecked: %b", dateText, dlText, refText, isDl);
        DLInputDialogFragment fragment = new DLInputDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Pass the input text for later use
        Bundle args = new Bundle();
        args.putString(DATE_KEY, dateText);
        args.putString(DL_KEY, dlText);
        args.putString(REF_KEY, refText);
        args.putBoolean(DL_CHECKED, isDl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelable off, the dialog is not dismissed by back or an outside touch; back
        // reaches the host only through the key listener set in onResume.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dl_input_popup, container, false);

        Bundle bundle = getArguments();
        // The arguments are read before initView because initView relies on these fields to
        // prefill the inputs and choose which section is visible.
        if(bundle != null) {
            mDateStr = bundle.getString(DATE_KEY);
            mDL = bundle.getString(DL_KEY);
            mRef = bundle.getString(REF_KEY);
            isDLChecked = bundle.getBoolean(DL_CHECKED);

            Timber.i("Date: %s, DL: %s, mRef: %s, isDLChecked: %b", mDateStr, mDL, mRef, isDLChecked);
        } else {
            Timber.e("Arguments null");
        }

        initView(rootView);
        initEvent();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // DialogInterface key listeners receive both key down and key up; the host hears
        // onBackPressedFromDialog once, on key up. Returning true stops the dialog's own back
        // handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Let the host activity handle the back key
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mListener.onBackPressedFromDialog(DLInputDialogFragment.this);
                    }
                    return true;
                }
                return false;

            }});
    }

    private void initView(View rootView) {
        vEtDob = rootView.findViewById(R.id.et_dob);
        vTilDob = rootView.findViewById(R.id.til_dob);
        vCbDlNo = rootView.findViewById(R.id.check_dl);
        vCbRefNo = rootView.findViewById(R.id.check_ref_no);
        vEtDlNo = rootView.findViewById(R.id.et_dl_no);
        vTilDl = rootView.findViewById(R.id.til_dl_no);
        vEtRefNo = rootView.findViewById(R.id.et_ref_no);
        vTilRef = rootView.findViewById(R.id.til_ref_no);
        vDLView = rootView.findViewById(R.id.layout_dl_input);
        vRefView = rootView.findViewById(R.id.layout_ref_input);
        vBtnScanBarcode = rootView.findViewById(R.id.btn_scan_barcode);
        vBtnSubmit = rootView.findViewById(R.id.btn_submit);


        if(mDateStr != null) {
            vEtDob.setText(mDateStr);
        }

        // Set initial state
        if(isDLChecked)  {
            Timber.i("isDLChecked: %b", isDLChecked);
            // initEvent runs after initView, so no checkbox listeners exist yet; these setChecked
            // calls do not trigger the toggling logic, which is why visibility is set by hand
            // here.
            vCbRefNo.setChecked(false);
            vCbDlNo.setChecked(true);
            vDLView.setVisibility(View.VISIBLE);
            vRefView.setVisibility(View.GONE);

            // Show DL number
            if(mDL != null) {
                vEtDlNo.setText(mDL);
            }

        } else {
            Timber.i("isDLChecked: %b", isDLChecked);
            vCbDlNo.setChecked(false);
            vCbRefNo.setChecked(true);
            Timber.e("Showing REF view");
            vDLView.setVisibility(View.GONE);
            vRefView.setVisibility(View.VISIBLE);

            // Show reference number
            if(mRef != null) {
                vEtRefNo.setText(mRef);
            }
        }
    }

    private void initEvent() {

        // The two checkboxes act like radio buttons: checking one unchecks the other and swaps the
        // visible section, and unchecking the only checked one re-checks the other. Trace: the
        // user unchecks DL while Ref is unchecked, Ref is set checked, Ref's listener fires with
        // true, unchecks DL (no change) and shows the Ref section, so exactly one box stays
        // checked.
        vCbDlNo.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked) {
                vCbRefNo.setChecked(false);
                vDLView.setVisibility(View.VISIBLE);
                // Put focus on DL number
                vEtDlNo.requestFocus();
                vRefView.setVisibility(View.GONE);
            } else {
                // Reset the other checkbox
                if(!vCbRefNo.isChecked()) {
                    vCbRefNo.setChecked(true);
                }
            }
        });

        vCbRefNo.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked) {
                vCbDlNo.setChecked(false);
                vDLView.setVisibility(View.GONE);
                vRefView.setVisibility(View.VISIBLE);
                vEtRefNo.requestFocus();

            } else {
                if(!vCbDlNo.isChecked()) {
                    // Reset the other checkbox
                    vCbDlNo.setChecked(true);
                }
            }
        });

        vBtnScanBarcode.setOnClickListener(view -> {
            // The current date text, possibly empty, goes with the scan request; no validation
            // runs first.
            mListener.onClickBarcodeButton(DLInputDialogFragment.this, vEtDob.getText().toString());
        });

        vBtnSubmit.setOnClickListener(view -> {
            Timber.i("Submit button clicked");
            // Nothing reaches the host unless validation passes; the DL or reference text is
            // trimmed before sending, while the date is sent exactly as shown.
            if (inputIsValid()) {
                String dob = vEtDob.getText().toString();

                String dlText;
                String refText;

                //Send the event to the host activity
                if(vCbDlNo.isChecked()) {
                    dlText = vEtDlNo.getText().toString().trim();
                    mListener.onDLSubmit(DLInputDialogFragment.this, dlText, dob);
                } else if(vCbRefNo.isChecked()) {
                    refText = vEtRefNo.getText().toString().trim();
                    mListener.onRefSubmit(DLInputDialogFragment.this, refText, dob);
                }
            }
        });

        // Set a date piker
        Calendar calendar;
        // With no starting date the picker opens at today minus 18 years and one more day.
        if(mDateStr == null) {
            calendar = Calendar.getInstance();
            // Automatically set last date
            calendar.add(Calendar.YEAR, -18);
            calendar.add(Calendar.DATE, -1);
        } else {
            // Parts are read as day at index 0, month at index 1 (1-based, hence the -1) and year
            // at index 2. The year is read first, so a string with fewer than three parts throws
            // before any field changes and the fallback applies the same 18-years-and-a-day offset
            // to today.
            String[] arrayDate = mDateStr.split("-");
            calendar = Calendar.getInstance();
            try {
                calendar.set(Calendar.YEAR, Integer.parseInt(arrayDate[2]));
                calendar.set(Calendar.MONTH, Integer.parseInt(arrayDate[1]) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(arrayDate[0]));
            } catch (ArrayIndexOutOfBoundsException e) {
                calendar.add(Calendar.YEAR, -18);
                calendar.add(Calendar.DATE, -1);
            }
        }

        // An effectively final copy lets the lambdas capture it; the same Calendar is updated by
        // each picked date, so the picker reopens at the last chosen date.
        Calendar finalCalendar = calendar;
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            finalCalendar.set(Calendar.YEAR, year);
            finalCalendar.set(Calendar.MONTH, monthOfYear);
            finalCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDOB(finalCalendar);
        };

        vEtDob.setOnClickListener(view -> new DatePickerDialog(getActivity(), date,
                finalCalendar.get(Calendar.YEAR), finalCalendar.get(Calendar.MONTH),
                finalCalendar.get(Calendar.DAY_OF_MONTH)).show());

    }

    /**
     * The date field is always checked, then only the input whose box is checked. An empty DL or
     * reference returns false at once. Otherwise the pattern allows optional outer whitespace and
     * needs at least two characters, alphanumeric at both ends with no inner whitespace: " AB-12 "
     * passes, "A" fails for length and "AB 12" fails on the inner space. Each field's error is
     * shown on failure and cleared on success.
     */
    private boolean inputIsValid() {
        boolean result = true;

        if (TextUtils.isEmpty(vEtDob.getText().toString())) {
            Timber.i("DOB is missing");
            vTilDob.setErrorEnabled(true);
            vTilDob.setError(getString(R.string.error_empty_field));
            result = false;
        } else {
            vTilDob.setErrorEnabled(false);
        }

        if(vCbDlNo.isChecked()) {
            String dlText = vEtDlNo.getText().toString();
            if (TextUtils.isEmpty(dlText)) {
                vTilDl.setErrorEnabled(true);
                vTilDl.setError(getString(R.string.error_empty_field));
                return false;
            } else if(!dlText.matches("\\s*[a-zA-Z0-9][^\\s]*[a-zA-Z0-9]\\s*")) {
                vTilDl.setErrorEnabled(true);
                vTilDl.setError(getString(R.string.error_please_check_dl));
                result = false;
            } else {
                vTilDl.setErrorEnabled(false);
            }
        } else  {
            String refText = vEtRefNo.getText().toString();
            if (TextUtils.isEmpty(refText)) {
                vTilRef.setErrorEnabled(true);
                vTilRef.setError(getString(R.string.error_empty_field));
                return false;
            } else if(!refText.matches("\\s*[a-zA-Z0-9][^\\s]*[a-zA-Z0-9]\\s*")) {
                vTilRef.setErrorEnabled(true);
                vTilRef.setError(getString(R.string.error_please_check_ref));
                result = false;
            } else {
                vTilRef.setErrorEnabled(false);
            }
        }

        return result;
    }
    
    private void updateDOB(Calendar calendar) {
        // Day-month-year joined by '-' is the order initEvent splits on, so a date written here
        // parses back there; Locale.US keeps the digits ASCII for Integer.parseInt.
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        vEtDob.setText(sdf.format(calendar.getTime()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        // Otherwise Throw an exception
        if(!(activity instanceof InteractionListener)) {
            throw new RuntimeException(activity.toString()
                    + " must implement DLInputDialogFragment.InteractionListener"
            );
        }
        // Yes, the host activity implements the required interface
        // Now assigning
        this.mListener = (InteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null; // Prevent memory leak
    }
}
