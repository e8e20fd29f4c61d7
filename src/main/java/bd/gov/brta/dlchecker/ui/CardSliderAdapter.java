/*
 * Feeds a view pager exactly two card slides, each a CardSlideFragment built from one bitmap of
 * the list passed to setCardList.
 */
package bd.gov.brta.dlchecker.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import bd.gov.brta.dlchecker.fragments.CardSlideFragment;

import java.util.List;

import timber.log.Timber;

public class CardSliderAdapter extends FragmentStatePagerAdapter {

    private List<Bitmap> mCardList;
    private static final Integer ITEM_COUNT = 2;

    public CardSliderAdapter(@NonNull FragmentManager fm) {
        super(fm);
        Timber.e("CardSliderAdapter called");
    }


    public void setCardList(List<Bitmap> cardList){
        mCardList = cardList;
        Timber.e("Setting card list");
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // setCardList must run first with at least two bitmaps, since getCount always reports two
        // and this indexes the list directly.
        return CardSlideFragment.newInstance(mCardList.get(position));
    }

    @Override
    public int getCount() {
        return ITEM_COUNT;
    }


    @Nullable
    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            Timber.e("Bundle not null");
            // Replacing the saved fragment states with null means restoreState finds none, so
            // slides are recreated from the bitmaps rather than restored.
            bundle.putParcelableArray("states", null);
        }
        return bundle;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes every notifyDataSetChanged rebuild the slides, so a new card list
        // shows up.
        return POSITION_NONE;
    }
}
