/*
 * Request body for the lookup, sent by Gson as a single param field.
 */
package bd.gov.brta.dlchecker.networking;

import com.google.gson.annotations.Expose;

public class LicenseInfoRequest {

    @Expose
    String param;

    public LicenseInfoRequest(String param) {
        this.param = param;
    }
}
