/*
 * Stateless static helpers that turn raw values into display text or check device state. Failures
 * in parsing or decoding are logged and answered with an empty string or null rather than thrown.
 */
package bd.gov.brta.dlchecker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import timber.log.Timber;

public class Utility {

    public static String getLicenseType(String licenseClass) {
        // Comparison ignores case, so "professional" matches; any other value, such as
        // "NON_PROFESSIONAL", gives "NON PROFESSIONAL".
        return licenseClass.replace('_', ' ').equalsIgnoreCase("PROFESSIONAL") ? "PROFESSIONAL" : "NON PROFESSIONAL";
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String formatDate(String input) {
        String output;

        if (input == null) {
            output = "";
        } else {
            try {
                // Input is day-month-year with dashes; output is day, abbreviated month and year,
                // upper-cased, with month names in the default locale.
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
                output = outputFormat.format(inputFormat.parse(input)).toUpperCase();
            } catch (ParseException e) {
                output = "";
                Timber.e(e);
            }
        }

        return output;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float rotate) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        // The whole bitmap is used, and filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static byte[] base64toByteArray(String b64) {
        byte[] data = null;
        try {
            // Malformed Base64 throws IllegalArgumentException, caught here so the caller gets
            // null.
            data = Base64.decode(b64, Base64.DEFAULT);
        } catch (Exception e) {
            Timber.e(e);
        }
        return data;
    }

    public static String formatVehicleClass(String vehicleClass) {
        if (vehicleClass == null) {
            return "N/A";
        } else {
            // For example "MOTOR_CYCLE,LIGHT" becomes "MOTOR CYCLE, LIGHT" here and "Motor Cycle,
            // Light" after the loop.
            String result = vehicleClass.replace("_", " ").replace(",", ", ");
            StringBuilder builder = new StringBuilder(result);
            // Starts true so that the first non-space character is title-cased.
            boolean foundNonSpace = true;

            // Title-case the first letter of each word, lower-case the rest
            for (int i = 0, length = builder.length(); i < length; ++i) {
                char c = builder.charAt(i);
                if (foundNonSpace) {
                    if (!Character.isWhitespace(c)) {
                        foundNonSpace = false;
                        builder.setCharAt(i, Character.toTitleCase(c));
                    }
                } else if (Character.isWhitespace(c)) {
                    foundNonSpace = true;
                } else {
                    builder.setCharAt(i, Character.toLowerCase(c));
                }
            }

            return builder.toString();
        }
    }

    public static String checkForNull(String value) {
        return value == null || TextUtils.isEmpty(value) ? "" : value;
    }
}
