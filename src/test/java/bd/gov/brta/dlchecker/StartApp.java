package bd.gov.brta.dlchecker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import bd.gov.brta.dlchecker.activities.MainActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (README): launches MainActivity under Robolectric as the launcher intent does, prints what the
 * screen shows and saves it as target/screen.png. Given -Ddob with -Dlicence or -Dreference, it first types
 * them into the input dialog and taps Submit, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String dob = System.getProperty("dob");
        if (dob != null) {
            View input = ((DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("DLInputDialogFragment.FRAGMENT_TAG")).getDialog().getWindow().getDecorView();
            String reference = System.getProperty("reference");
            ((EditText) input.findViewById(R.id.et_dob)).setText(dob);
            ((CheckBox) input.findViewById(reference == null ? R.id.check_dl : R.id.check_ref_no)).setChecked(true);
            ((EditText) input.findViewById(reference == null ? R.id.et_dl_no : R.id.et_ref_no))
                    .setText(reference == null ? System.getProperty("licence") : reference);
            input.findViewById(R.id.btn_submit).performClick();
            // The check runs on a thread and over the network; its answer arrives on the main looper.
            View status = activity.findViewById(R.id.layout_application_status);
            for (int i = 0; i < 400 && status.getVisibility() != View.VISIBLE && activity.getSupportFragmentManager()
                    .findFragmentByTag("ErrorDialogFragment.FRAGMENT_TAG") == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        View screen = activity.getWindow().getDecorView();
        windows.remove(screen);
        windows.add(0, screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            System.out.println("--- window");
            print(window);
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- saved target/screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String checked = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            String hint = text.getHint() != null ? text.getHint() + ": " : "";
            if (text.length() > 0 || !hint.isEmpty()) {
                System.out.println(checked + hint + text.getText());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
