/*
 * Top-level body of the licence lookup reply, holding the licence record, a success flag and an
 * error object; any key missing from the JSON leaves its field null.
 */
package bd.gov.brta.dlchecker.models;

import com.google.gson.annotations.Expose;

public class ServiceResponse {

    @Expose
    private LicenseInformation licenseInformation;

    @Expose
    private Boolean operationSuccess;

    @Expose
    private ErrorResponse error;

    public LicenseInformation getLicenseInformation() {
        return licenseInformation;
    }

    public ErrorResponse getError() {
        return error;
    }

    @Override
    public String toString() {
        return "ServiceResponse{" +
                "licenseInformation=" + licenseInformation +
                ", operationSuccess=" + operationSuccess +
                ", error=" + error +
                '}';
    }
}
