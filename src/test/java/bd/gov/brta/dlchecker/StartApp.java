package bd.gov.brta.dlchecker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The start (README): launches MainActivity under Robolectric as the launcher intent does, prints what the
 * screen shows and saves it as target/screen.png. Given -Ddob with -Dlicence or -Dreference, it first types
 * them into the input dialog and taps Submit, as a user would.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
        if (System.getProperty("dob") != null) {
            submit(System.getProperty("dob"), System.getProperty("licence"), System.getProperty("reference"));
        }
        // Let the windows lay out their last changes before they are drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
