/*
 * Tests MainActivity's own screen and dialogs without a lookup reaching a server. The tests cover
 * the launch state of the toolbar, card pager and input dialog, and validation and mode switching
 * in the dialog. They also cover the date picker, the card zoom popup, and back handling between
 * the dialog, the exit prompt and the screen. Each test launches the activity through AppTestBase
 * and reads views through its helpers. Dialogs not held by a fragment are reached through
 * ShadowDialog.getLatestDialog.
 */
package bd.gov.brta.dlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import bd.gov.brta.dlchecker.ui.CardViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launchShowsBlankCardsAndTheInputDialogInLicenceMode() {
        launch();
        assertEquals("DL Checker", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("v1.0.18", text(R.id.tv_version_code));
        CardViewPager pager = activity.findViewById(R.id.pager_card_slider);
        // The pager holds two cards, with one tab dot for each.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_dot_layout)).getTabCount());
        ImageView card = pager.findViewById(R.id.iv_virtual_registration_card);
        assertNotNull(card.getDrawable());
        // The blank card drawable is already set before any lookup, 1000 pixels wide.
        assertEquals(1000, card.getDrawable().getIntrinsicWidth());

        DialogFragment dialog = inputDialog();
        assertNotNull(dialog);
        // Licence mode is the default: its box is ticked, its field shown and the reference field
        // gone.
        assertTrue(((CheckBox) in(dialog, R.id.check_dl)).isChecked());
        assertEquals(View.VISIBLE, in(dialog, R.id.layout_dl_input).getVisibility());
        assertEquals(View.GONE, in(dialog, R.id.layout_ref_input).getVisibility());
    }

    @Test
    public void inputDialogFlagsMissingOrMalformedInputAndSendsNothing() {
        launch();
        DialogFragment input = inputDialog();
        // Submitting with nothing typed flags both shown fields as required.
        in(input, R.id.btn_submit).performClick();
        assertEquals("This field is required", ((TextInputLayout) in(input, R.id.til_dob)).getError());
        assertEquals("This field is required", ((TextInputLayout) in(input, R.id.til_dl_no)).getError());

        ((EditText) in(input, R.id.et_dob)).setText("01-01-1990");
        ((EditText) in(input, R.id.et_dl_no)).setText("DK 0001");
        in(input, R.id.btn_submit).performClick();
        assertNull(((TextInputLayout) in(input, R.id.til_dob)).getError());
        // A filled date clears its error, while a licence number with a space gets its own format
        // message.
        assertEquals("Please check the licence number", ((TextInputLayout) in(input, R.id.til_dl_no)).getError());

        ((CheckBox) in(input, R.id.check_ref_no)).setChecked(true);
        ((EditText) in(input, R.id.et_ref_no)).setText("1");
        in(input, R.id.btn_submit).performClick();
        // A one-digit reference is flagged the same way in reference mode.
        assertEquals("Please check the reference number", ((TextInputLayout) in(input, R.id.til_ref_no)).getError());
        // The same dialog instance stays open and the status panel stays hidden, which shows that
        // no lookup ran.
        assertSame(input, inputDialog());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_application_status).getVisibility());
    }

    @Test
    public void modeCheckboxesStayExclusiveAndSwitchTheShownField() {
        launch();
        DialogFragment input = inputDialog();
        CheckBox licence = in(input, R.id.check_dl);
        CheckBox reference = in(input, R.id.check_ref_no);
        // Ticking one box clears the other and swaps which input layout is shown.
        reference.setChecked(true);
        assertFalse(licence.isChecked());
        assertEquals(View.GONE, in(input, R.id.layout_dl_input).getVisibility());
        assertEquals(View.VISIBLE, in(input, R.id.layout_ref_input).getVisibility());
        reference.setChecked(false);
        // Unticking reference ticks licence again, so the dialog does not end up with neither
        // mode.
        assertTrue(licence.isChecked());
        assertEquals(View.VISIBLE, in(input, R.id.layout_dl_input).getVisibility());
        assertEquals(View.GONE, in(input, R.id.layout_ref_input).getVisibility());
    }

    @Test
    public void tappingTheDateOpensThePickerEighteenYearsAndADayBackAndFillsItsChoice() {
        launch();
        DialogFragment input = inputDialog();
        in(input, R.id.et_dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar expected = Calendar.getInstance();
        // The expected date is built as the picker's start should be: 18 years back, then one more
        // day back, with Calendar rolling over any month or year boundary.
        expected.add(Calendar.YEAR, -18);
        expected.add(Calendar.DATE, -1);
        assertEquals(expected.get(Calendar.YEAR), picker.getDatePicker().getYear());
        assertEquals(expected.get(Calendar.MONTH), picker.getDatePicker().getMonth());
        assertEquals(expected.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());

        // Calendar months are zero-based, so MARCH (2) with day 5 is written as 05-03-1990, a
        // two-digit day, then month, then year.
        picker.updateDate(1990, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets any work posted by the button click run before the field is read.
        idle();
        assertEquals("05-03-1990", text(input, R.id.et_dob));
    }

    @Test
    public void tappingACardOpensItTurnedInAFullscreenPopupThatATapCloses() {
        launch();
        // Tapping a card opens the zoom popup as a plain Dialog.
        activity.findViewById(R.id.iv_virtual_registration_card).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        ImageView image = zoom.findViewById(R.id.imagePopupView);
        Bitmap turned = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The popup bitmap is 630 wide by 1000 tall, while the card drawable is 1000 wide, so the
        // image has been turned a quarter turn.
        assertEquals(630, turned.getWidth());
        assertEquals(1000, turned.getHeight());
        // A tap on the image itself closes the popup.
        image.performClick();
        assertFalse(zoom.isShowing());
    }

    @Test
    public void backInTheDialogAsksToExitOnceAndBackOnTheScreenReopensTheDialog() {
        launch();
        // Back inside the input dialog closes it and shows an exit prompt.
        pressBack(inputDialog().getDialog());
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(inputDialog());
        // Only one showing AlertDialog may be counted, so a single back press must not stack two
        // exit prompts.
        long shownExitDialogs = ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof AlertDialog && dialog.isShowing()).count();
        assertEquals(1, shownExitDialogs);
        // The negative button cancels the exit and reopens the input dialog.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(inputDialog());

        inputDialog().dismiss();
        // With the dialog dismissed, back on the activity itself reopens the dialog instead of
        // leaving.
        activity.onBackPressed();
        assertNotNull(inputDialog());

        pressBack(inputDialog().getDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Dialog dialog) {
        // A dialog acts on back at the up event that follows a tracked down, so both events are
        // sent, as a hardware key press arrives.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
