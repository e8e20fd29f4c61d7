/*
 * Drives barcode scanning end to end under Robolectric. The input dialog asks for the camera
 * permission and starts BarCodeScannerActivity for a result, and that result flows back into the
 * dialog. The scanner runs in its own activity controller, so each test takes the started intent
 * and builds the scanner from it. It then feeds the shadow camera a drawn CODE128 frame or presses
 * back, and hands the scanner's result to MainActivity before restarting it. A third test drives
 * the scanner's toolbar menu and checks that the flash and focus settings reach the camera and
 * survive recreation.
 */
package bd.gov.brta.dlchecker;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import bd.gov.brta.dlchecker.activities.BarCodeScannerActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class BarcodeScanTest extends AppTestBase {

    /** The camera that the scanner view opened. */
    private static Camera camera(BarCodeScannerActivity scanner) throws Exception {
        // mCamera is not reachable through a public API, so it is read by reflection; the scanner
        // view is taken to be the first child of content_frame.
        Field camera = ZBarScannerView.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0));
    }

    /** Gives the camera a preview frame (NV21) that shows this text as a CODE128 barcode. */
    private void showBarcode(BarCodeScannerActivity scanner, String text) throws Exception {
        Camera camera = camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by chroma taking half as many bytes
        // again, so a 640×480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 255, so the luminance plane is all white before any bar is drawn.
        Arrays.fill(frame, (byte) 255);
        // The barcode spans the preview width less 40 pixels and a third of its height; for a
        // 640×480 preview that is 600 by 160.
        BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, size.width - 40, size.height / 3);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // Shifted 20 columns right and height/3 rows down, the bars sit centred across
                    // and in the middle third: for 640×480, columns 20 to 619 and rows 160 to 319,
                    // all inside the luminance plane, so no chroma byte changes.
                    frame[(y + size.height / 3) * size.width + x + 20] = 0;
                }
            }
        }
        // Hands the frame to the scanner's preview callback as the camera would; idle then runs
        // what the scanner posted to the main looper before the test checks the outcome.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    @Test
    public void scanAsksForTheCameraAndReadsACode128LicenceNumberIntoTheDialog() throws Exception {
        launch();
        ((EditText) in(inputDialog(), R.id.et_dob)).setText("01-01-1990");
        in(inputDialog(), R.id.btn_scan_barcode).performClick();
        // Without the camera permission, the scan button requests it with code 12 and closes the
        // input dialog while the request is open.
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(inputDialog());
        // A denial brings the dialog back with the typed date still in place.
        activity.onRequestPermissionsResult(12, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals("01-01-1990", text(inputDialog(), R.id.et_dob));

        ((CheckBox) in(inputDialog(), R.id.check_ref_no)).setChecked(true);
        // Reference mode is switched on first, so the later assertions can show that a scan puts
        // the dialog back in licence mode.
        in(inputDialog(), R.id.btn_scan_barcode).performClick();
        // The permission is granted in the shadow application as well as reported in the result,
        // so any later permission check in the scanner finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(12, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        // Robolectric does not start the requested activity by itself, so the intent is taken here
        // and run in a separate controller, with MainActivity paused and stopped as it would be
        // behind the scanner.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, started.intent)
                .setup().get();
        // Setup must have opened the camera and started its preview before a frame is fed in.
        assertTrue(shadowOf(camera(scanner)).isPreviewing());
        showBarcode(scanner, "DK0000001CL0001");
        // Decoding the code finishes the scanner with its result set.
        assertTrue(scanner.isFinishing());

        // The finished scanner's result is not routed back automatically, so it is delivered to
        // MainActivity here before it restarts and resumes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        controller.restart().resume();
        DialogFragment input = inputDialog();
        // The dialog returns in licence mode with the scanned number, and the date typed before
        // scanning is kept.
        assertTrue(((CheckBox) in(input, R.id.check_dl)).isChecked());
        assertEquals("DK0000001CL0001", text(input, R.id.et_dl_no));
        assertEquals("01-01-1990", text(input, R.id.et_dob));
    }

    @Test
    public void backingOutOfTheScannerShowsTheCanceledToastAndTheDialog() throws Exception {
        // Granting the permission before launch makes the scan button start the scanner at once,
        // with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        launch();
        in(inputDialog(), R.id.btn_scan_barcode).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        BarCodeScannerActivity scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, started.intent)
                .setup().get();
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());

        // Backing out sets no result data, so null is passed as the scanner's intent.
        shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), null);
        controller.restart().resume();
        assertEquals("Barcode reading canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(inputDialog() != null);
    }

    @Test
    public void scannerMenuSwitchesFlashAndAutoFocusAndKeepsThemWhenRecreated() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // The scanner is built on its own here; its menu needs no MainActivity.
        ActivityController<BarCodeScannerActivity> scanner = Robolectric.buildActivity(BarCodeScannerActivity.class).setup();
        Menu menu = ((Toolbar) scanner.get().findViewById(R.id.toolbar)).getMenu();
        // The titles report the current state: flash starts off and auto focus on.
        assertEquals("Flash: off", menu.findItem(R.id.menu_flash).getTitle());
        assertEquals("Auto focus: on", menu.findItem(R.id.menu_auto_focus).getTitle());
        // performIdentifierAction runs each item's handler as a tap would, toggling both settings.
        menu.performIdentifierAction(R.id.menu_flash, 0);
        menu.performIdentifierAction(R.id.menu_auto_focus, 0);
        assertEquals("Flash: on", menu.findItem(R.id.menu_flash).getTitle());
        assertEquals("Auto focus: off", menu.findItem(R.id.menu_auto_focus).getTitle());
        // The toggles reach the camera: flash on becomes torch mode and auto focus off becomes
        // fixed focus.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(scanner.get()).getParameters().getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, camera(scanner.get()).getParameters().getFocusMode());

        // recreate destroys and rebuilds the activity through saved state; idle lets the new
        // scanner run any camera setup it posted before the menu and camera are read again.
        scanner.recreate();
        idle();
        menu = ((Toolbar) scanner.get().findViewById(R.id.toolbar)).getMenu();
        assertEquals("Flash: on", menu.findItem(R.id.menu_flash).getTitle());
        assertEquals("Auto focus: off", menu.findItem(R.id.menu_auto_focus).getTitle());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(scanner.get()).getParameters().getFlashMode());
    }
}
