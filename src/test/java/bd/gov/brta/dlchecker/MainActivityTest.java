package bd.gov.brta.dlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import bd.gov.brta.dlchecker.ui.CardViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launchShowsBlankCardsAndTheInputDialogInLicenceMode() {
        launch();
        assertEquals("DL Checker", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("v1.0.18", text(activity.getWindow().getDecorView(), R.id.tv_version_code));
        CardViewPager pager = activity.findViewById(R.id.pager_card_slider);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_dot_layout)).getTabCount());
        ImageView card = pager.findViewById(R.id.iv_virtual_registration_card);
        assertNotNull(card.getDrawable());
        assertEquals(1000, card.getDrawable().getIntrinsicWidth());

        DialogFragment dialog = inputDialog();
        assertNotNull(dialog);
        assertTrue(((CheckBox) in(dialog, R.id.check_dl)).isChecked());
        assertEquals(View.VISIBLE, in(dialog, R.id.layout_dl_input).getVisibility());
        assertEquals(View.GONE, in(dialog, R.id.layout_ref_input).getVisibility());
    }
}
