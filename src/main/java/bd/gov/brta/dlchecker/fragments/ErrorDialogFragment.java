/*
 * Shows an error dialog that back presses and outside taps cannot close, built from arguments set
 * by one of two factory methods, and reports the OK tap to the hosting context. The factories
 * store the message, code, hints and an optional hint label in the argument Bundle. onCreateView
 * copies them into fields, and onViewCreated then uses those fields to fill the views.
 * Constants.DONT_SHOW_ERROR_CODE turns the hints into the title and renders the message as HTML,
 * while any other code shows a numbered title and a separate hints section. The host must
 * implement InteractionListener, and onAttach checks this before any button exists.
 */
package bd.gov.brta.dlchecker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import bd.gov.brta.dlchecker.R;
import bd.gov.brta.dlchecker.utils.Constants;

public class ErrorDialogFragment extends DialogFragment {

    private static final String ERROR_MESSAGE_KEY = "ErrorDialogFragment.ERROR_MESSAGE_KEY";
    private static final String ERROR_CODE_KEY = "ErrorDialogFragment.ERROR_CODE_KEY";
    private static final String CLIENT_ERROR_HINTS = "ErrorDialogFragment.CLIENT_ERROR_HINTS";
    private static final String ERROR_HINTS_LABEL = "ErrorDialogFragment.ERROR_HINTS_LABEL";

    /**
     * errorCode must be non-null because putInt unboxes it; no hint label is stored, so
     * onViewCreated reads it back as null and keeps the label hidden.
     */
    public static ErrorDialogFragment newInstance(String errorMessage, Integer errorCode,
                                                  String errorHints){

        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle args = new Bundle();
        args.putString(ERROR_MESSAGE_KEY, errorMessage);
        args.putInt(ERROR_CODE_KEY, errorCode);
        args.putString(CLIENT_ERROR_HINTS, errorHints);
        errorDialogFragment.setArguments(args);
        return errorDialogFragment;
    }

    /**
     * Same as the three-argument factory, but also stores a label shown above the hints unless it
     * is null or exactly "N/A".
     */
    public static ErrorDialogFragment newInstance(String errorMessage, Integer errorCode,
                                                  String errorHints, String errorHintsLabel){

        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle args = new Bundle();
        args.putString(ERROR_MESSAGE_KEY, errorMessage);
        args.putInt(ERROR_CODE_KEY, errorCode);
        args.putString(CLIENT_ERROR_HINTS, errorHints);
        args.putString(ERROR_HINTS_LABEL, errorHintsLabel);
        errorDialogFragment.setArguments(args);
        return errorDialogFragment;
    }

    private TextView vTvErrorMsg;
    private TextView vTvErrorHintLabel;
    private TextView vTvErrorHints;
    private Button vBtnOk;
    private TextView vTvErrorTitle;
    private View vLayoutErrorReason;
    private String mErrorMsg;
    private String mErrorHintLabel;
    private Integer mErrorCode;
    private String mErrorHints;
    private InteractionListener mListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_error_dialogfragment, container);
        Bundle args;
        if ((args = getArguments()) != null) {
            mErrorMsg = args.getString(ERROR_MESSAGE_KEY);
            // getInt returns 0 when the key is absent, so a missing code reads as 0 rather than
            // null.
            mErrorCode = args.getInt(ERROR_CODE_KEY);
            mErrorHints = args.getString(CLIENT_ERROR_HINTS);
            mErrorHintLabel = args.getString(ERROR_HINTS_LABEL);
        }
        // Back presses and outside taps do not dismiss the dialog, which leaves the OK button to
        // end it through the listener.
        setCancelable(false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        vTvErrorMsg = view.findViewById(R.id.tv_error_response);
        vTvErrorTitle = view.findViewById(R.id.tv_error_window_title);
        vBtnOk = view.findViewById(R.id.btn_ok);

        // For the special code the hints string becomes the title and the message may carry HTML
        // markup; the hints section of the layout is left untouched.
        if (mErrorCode.equals(Constants.DONT_SHOW_ERROR_CODE)){
            vTvErrorTitle.setText(mErrorHints);
            vTvErrorMsg.setText(Html.fromHtml(mErrorMsg), TextView.BufferType.SPANNABLE);
        }else {
            // For example, a code of 404 gives the title "Error 404", and the message is shown as
            // plain text.
            vTvErrorTitle.setText("Error " + mErrorCode);
            vTvErrorMsg.setText(mErrorMsg);
            vLayoutErrorReason = view.findViewById(R.id.layout_error_reason);
            vTvErrorHints = view.findViewById(R.id.tv_error_reason);
            vTvErrorHintLabel = view.findViewById(R.id.tv_error_hint_label);

            if (mErrorHints != null){
                vLayoutErrorReason.setVisibility(View.VISIBLE);
                // The label starts hidden and is shown only for a real label, so a null or "N/A"
                // label leaves just the hint text visible.
                vTvErrorHintLabel.setVisibility(View.GONE);
                vTvErrorHints.setText(mErrorHints);

                if (mErrorHintLabel != null && !TextUtils.equals(mErrorHintLabel, "N/A")) {
                    vTvErrorHintLabel.setVisibility(View.VISIBLE);
                    vTvErrorHintLabel.setText(mErrorHintLabel);
                }
            }
        }

        vBtnOk.setOnClickListener(v -> mListener.onErrorDialogInteraction(ErrorDialogFragment.this));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ErrorDialogFragment.InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface InteractionListener {
        void onErrorDialogInteraction(ErrorDialogFragment errorDialogFragment);
    }
}
