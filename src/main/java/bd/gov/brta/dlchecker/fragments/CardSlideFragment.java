/*
 * Shows one bitmap, passed through the arguments bundle by newInstance, in an image view; tapping
 * it opens a fullscreen dialog with the bitmap rotated by 90 degrees through Utility.rotateBitmap,
 * and a tap on that image dismisses the dialog. onCreate reads the bitmap into mCard, onCreateView
 * finds the image view, and onViewCreated binds the two, so both are set before the click handler
 * can run.
 */
package bd.gov.brta.dlchecker.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import bd.gov.brta.dlchecker.R;
import bd.gov.brta.dlchecker.ui.ImageViewEx;
import bd.gov.brta.dlchecker.utils.Utility;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CardSlideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CardSlideFragment extends Fragment {
    private static final String ARG_CARD = "bitmap_card";
    private Bitmap mCard;

    private ImageView vCardImage;

    public CardSlideFragment() {
        // Required empty public constructor
    }

    public static CardSlideFragment newInstance(Bitmap bitmap) {
        CardSlideFragment fragment = new CardSlideFragment();
        Bundle args = new Bundle();
        // The bitmap travels as a Parcelable in the arguments, which the fragment reads back in
        // onCreate after recreation as well.
        args.putParcelable(ARG_CARD, bitmap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mCard stays null: the image view is given null and taps do nothing.
        if (getArguments() != null) {
            mCard = getArguments().getParcelable(ARG_CARD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_card_slide, container, false);
        vCardImage = view.findViewById(R.id.iv_virtual_registration_card);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vCardImage.setImageBitmap(mCard);

        vCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check is the only guard on the popup; a fragment without a bitmap
                // ignores taps.
                if (mCard != null) {
                    Bitmap bitmap = Utility.rotateBitmap(mCard, 90F);

                    // A new fullscreen, title-less light dialog is built on every tap; it is not
                    // kept in a field, and its only other reference is the one captured by the
                    // dismiss listener below.
                    final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                    dialog.setContentView(R.layout.dialog_image_popup_zoom);

                    ImageViewEx imageViewEx = dialog.findViewById(R.id.imagePopupView);
                    imageViewEx.setImageBitmap(bitmap);

                    imageViewEx.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }

            }
        });
    }
}
