/*
 * Checks licence and reference lookups against an HTTP server running in the test JVM, covering
 * the statuses the screen shows and the error paths. One server from LicenceApi is started and
 * reused. Before every test, its port is written into the app's API property and ApiClient's
 * cached client is cleared, so requests go to that server. Tests that need a particular answer or
 * failure switch to a server with one fixed reply, a closed port or no active network. Results are
 * read from the status panel, the card bitmaps in the pager adapter and the error dialog.
 */
package bd.gov.brta.dlchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import bd.gov.brta.dlchecker.networking.ApiClient;
import bd.gov.brta.dlchecker.ui.CardSliderAdapter;
import bd.gov.brta.dlchecker.ui.CardViewPager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import licenceapi.LicenceApi;

import org.junit.Before;
import org.junit.Test;

public class LicenceCheckTest extends AppTestBase {
    /**
     * Static and started only while null, so one server serves every test class instance in this
     * JVM.
     */
    private static HttpServer standIn;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        if (standIn == null) {
            standIn = LicenceApi.start(0);
        }
        // Runs before each test, so it also undoes any switch to another server that an earlier
        // test made.
        useApi(standIn.getAddress().getPort());
    }

    /** Sets the app's API setting; ApiClient keeps the client it built, so that one is dropped. */
    private static void useApi(int port) throws Exception {
        System.setProperty("dlchecker.api.url", "http://127.0.0.1:" + port);
        // The field is static, as the null target given to set shows; setAccessible lifts Java's
        // access checks so it can be written.
        Field client = ApiClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
    }

    /** Points the app at a server that gives every request this answer. */
    private static void useServerAnswering(int status, String body) throws Exception {
        // Binding to port 0 on the loopback address lets the system choose a free port; a backlog
        // of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The content length is the UTF-8 byte count rather than the string length, so a body
            // with non-ASCII text is still framed correctly.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        useApi(server.getAddress().getPort());
    }

    private Bitmap card(int position) {
        CardViewPager pager = activity.findViewById(R.id.pager_card_slider);
        // Each pager page is a fragment whose arguments carry the drawn card as a Bitmap under
        // bitmap_card; positions 0 and 1 are the two pages.
        return ((CardSliderAdapter) pager.getAdapter()).getItem(position).getArguments().getParcelable("bitmap_card");
    }

    private void assertStatus(String status, int colour, int indicator, String message, int icon) {
        TextView cardStatus = activity.findViewById(R.id.tv_card_expiry_status);
        assertEquals(status, cardStatus.getText().toString());
        // The colour resource is resolved to an ARGB int so it can be compared with the text's
        // current colour.
        assertEquals(ContextCompat.getColor(activity, colour), cardStatus.getCurrentTextColor());
        // indicator is a View visibility constant, VISIBLE or GONE in these tests.
        assertEquals(indicator, activity.findViewById(R.id.iv_card_status_img).getVisibility());
        assertEquals(message, text(R.id.tv_status_msg));
        ImageView messageIcon = activity.findViewById(R.id.iv_application_status);
        // The shadow records which drawable resource the icon was created from, so the icon is
        // compared by resource id.
        assertEquals(icon, shadowOf(messageIcon.getDrawable()).getCreatedFromResId());
    }

    /** Checks the active licence and expects the error dialog with this title and message. */
    private void assertCheckShowsError(String title, String message) throws Exception {
        launch();
        submit("01-01-1990", "DK0000001CL0001", null);
        assertErrorDialog(title, message);
    }

    private void assertErrorDialog(String title, String message) {
        DialogFragment error = errorDialog();
        assertEquals(title, text(error, R.id.tv_error_window_title));
        assertEquals(message, text(error, R.id.tv_error_response));
    }

    @Test
    public void licenceNumberCheckShowsActiveStatusAndRedrawsBothCards() throws Exception {
        launch();
        // Before any lookup, the first card holds the blank template, sampled at pixel (5, 5).
        assertEquals(0xffececec, card(0).getPixel(5, 5));
        submit("01-01-1990", "DK0000001CL0001", null);
        assertEquals("Driving Licence Status", text(R.id.tv_status_title));
        assertEquals("DK0000001CL0001", text(R.id.tv_card_dl_number));
        assertStatus("ACTIVE", R.color.colorGreen_500, View.GONE, "The card has been delivered.", R.drawable.ico_star_info);
        // The professional templates, with the holder's photo drawn into its box on each side
        assertEquals(0xffd6e6fa, card(0).getPixel(5, 5));
        assertEquals(0xff9696a0, card(0).getPixel(100, 300));
        // The second page is redrawn too, with its own template colour.
        assertEquals(0xffbcd2f0, card(1).getPixel(5, 5));
        assertEquals(0xff9696a0, card(1).getPixel(100, 100));
    }

    @Test
    public void referenceNumberCheckShowsThePendingApplication() throws Exception {
        launch();
        // A null licence with a reference makes submit tick reference mode and type the reference
        // number.
        submit("09-04-1995", null, "100000000006");
        assertEquals("Application Status", text(R.id.tv_status_title));
        // Reference lookups show N/A for the licence number and the status, in grey, with
        // msg_afis_duplicate and the warning icon.
        assertEquals("N/A", text(R.id.tv_card_dl_number));
        assertStatus("N/A", R.color.colorGray_500, View.GONE, string(R.string.msg_afis_duplicate),
                R.drawable.ic_warning);

        // A second launch builds a fresh activity, so the next submit starts from a new input
        // dialog.
        launch();
        submit("14-02-2000", null, "100000000007");
        assertEquals("Application Status", text(R.id.tv_status_title));
        assertEquals("The application is pending.", text(R.id.tv_status_msg));
    }

    @Test
    public void noLicenceFoundGivesTheReasonForTheInputAndOkReopensTheDialogPrefilled() throws Exception {
        launch();
        submit("02-01-1990", "DK0000001CL0001", null);
        // The same licence number with a different date of birth finds nothing and gives error 10.
        assertErrorDialog("Error 10", "No licence information found");
        DialogFragment error = errorDialog();
        assertEquals("Possible Reason", text(error, R.id.tv_error_hint_label));
        assertEquals(string(R.string.err_msg_invalid_input_dl), text(error, R.id.tv_error_reason));

        // OK closes the error and reopens the input dialog with what was typed.
        in(error, R.id.btn_ok).performClick();
        assertNull(errorDialog());
        DialogFragment input = inputDialog();
        assertEquals("02-01-1990", text(input, R.id.et_dob));
        assertEquals("DK0000001CL0001", text(input, R.id.et_dl_no));

        // The reason follows the mode: in reference mode, the same kind of failure shows the
        // reference reason instead.
        submit("02-01-1990", null, "100000000001");
        assertEquals(string(R.string.err_msg_invalid_input_ref), text(errorDialog(), R.id.tv_error_reason));
    }

    @Test
    public void otherServerErrorsEmptyAnswersAndHttpErrorsShowTheErrorDialog() throws Exception {
        // Any other error code: the server's message as HTML, its code hidden, under the data-not-found title
        useServerAnswering(200, "{\"error\":{\"errorCode\":7,\"errorMessage\":\"Service <b>busy</b>\"}}");
        assertCheckShowsError("Data not found", "Service busy");

        // An empty JSON object carries neither an error nor licence information and is reported as
        // error 1 with the generic message.
        useServerAnswering(200, "{}");
        assertCheckShowsError("Error 1", string(R.string.err_msg_failed_to_process_please_contact_brta));

        // A status the app does not know cannot be processed
        useServerAnswering(200, "{\"licenseInformation\":{\"applicationStatus\":\"APPROVED\",\"cardStatus\":\"LOST\"}}");
        assertCheckShowsError("Error -1", string(R.string.err_msg_failed_to_process_please_contact_brta));

        // An HTTP error status becomes the shown error code, here 503, with the same generic
        // message.
        useServerAnswering(503, "unavailable");
        assertCheckShowsError("Error 503", string(R.string.err_msg_failed_to_process_please_contact_brta));
    }

    @Test
    public void noServerAnsweringShowsFailedToConnectOrNoInternet() throws Exception {
        int closedPort;
        // Opening and then closing a socket on port 0 leaves a port that nothing listens on, so
        // the app's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useApi(closedPort);
        // A refused connection shows error 0 with err_failed_to_connect.
        assertCheckShowsError("Error 0", string(R.string.err_failed_to_connect));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app reports no internet instead of a failed connection,
        // still as error 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertCheckShowsError("Error 0", string(R.string.err_failed_to_connect_no_internet));
    }

    @Test
    public void expiredLicenceShowsExpiredWithTheWarningOnTheNonProfessionalCard() throws Exception {
        launch();
        submit("20-11-1978", "DK0000003CL0003", null);
        // An expired licence shows in red with the status indicator visible, the msg_dl_expired
        // warning and card templates sampled in other colours than the active licence's.
        assertStatus("EXPIRED", R.color.colorRed_500, View.VISIBLE, string(R.string.msg_dl_expired),
                R.drawable.ic_warning);
        assertEquals(0xffdcf4dc, card(0).getPixel(5, 5));
        assertEquals(0xffc4e4c4, card(1).getPixel(5, 5));
    }

    @Test
    public void cardStillInPrintShowsPending() throws Exception {
        launch();
        submit("03-08-1992", "DK0000004CL0004", null);
        // A card still in print reads PENDING in the accent colour, with the indicator visible and
        // msg_print_issue.
        assertStatus("PENDING", R.color.colorAccent, View.VISIBLE, string(R.string.msg_print_issue),
                R.drawable.ico_star_info);
    }

    @Test
    public void suspendedCardAndDeletedApplicationEndInTheErrorDialogWithoutACard() throws Exception {
        launch();
        submit("25-12-1988", "DK0000005CL0005", null);
        // A suspended card ends in error 0 and the status panel stays invisible, so no card result
        // is shown.
        assertErrorDialog("Error 0", string(R.string.msg_err_card_inactive));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_application_status).getVisibility());

        launch();
        submit("30-09-1980", "DK0000008CL0008", null);
        // The deleted application also gives error 0, with msg_err_application_inactive.
        assertErrorDialog("Error 0", string(R.string.msg_err_application_inactive));
    }

    @Test
    public void scanNewDlClearsTheLastInputsAndResultAndKeepsTheMode() throws Exception {
        launch();
        submit("14-02-2000", null, "100000000007");
        // The scan_new_dl item is clicked through the activity shadow, as a tap on the toolbar
        // menu would.
        shadowOf(activity).clickMenuItem(R.id.scan_new_dl);
        // The last result is hidden, and the dialog reopens in reference mode with both fields
        // empty.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_application_status).getVisibility());
        DialogFragment input = inputDialog();
        assertTrue(((CheckBox) in(input, R.id.check_ref_no)).isChecked());
        assertEquals("", text(input, R.id.et_dob));
        assertEquals("", text(input, R.id.et_ref_no));
    }
}
