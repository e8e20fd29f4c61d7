package bd.gov.brta.dlchecker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import bd.gov.brta.dlchecker.activities.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts MainActivity as the launcher does and reads its screen and dialogs. Every test class shares this one
 * configuration: the JVM binds the app's native library to one Robolectric class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void knowTheSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    protected void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    /** Types a date of birth with a licence number (or, given one, a reference number) and taps Submit. */
    protected void submit(String dob, String licence, String reference) throws InterruptedException {
        DialogFragment input = inputDialog();
        ((EditText) in(input, R.id.et_dob)).setText(dob);
        ((CheckBox) in(input, reference == null ? R.id.check_dl : R.id.check_ref_no)).setChecked(true);
        ((EditText) in(input, reference == null ? R.id.et_dl_no : R.id.et_ref_no))
                .setText(reference == null ? licence : reference);
        in(input, R.id.btn_submit).performClick();
        // The query is encrypted on a thread and posted over the network; the answer comes on the main looper.
        View status = activity.findViewById(R.id.layout_application_status);
        idleUntil(() -> status.getVisibility() == View.VISIBLE || errorDialog() != null);
    }

    /** The dialog fragment shown under this tag, or null. */
    protected DialogFragment dialog(String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    protected DialogFragment inputDialog() {
        return dialog("DLInputDialogFragment.FRAGMENT_TAG");
    }

    protected DialogFragment errorDialog() {
        return dialog("ErrorDialogFragment.FRAGMENT_TAG");
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T in(DialogFragment dialog, int id) {
        return (T) dialog.getDialog().findViewById(id);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(DialogFragment dialog, int id) {
        return text(dialog.getDialog().getWindow().getDecorView(), id);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app waits for threads and the network. */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
