/*
 * One POST endpoint, whose leading slash makes Retrofit resolve the path from the base URL's host
 * root.
 */
package bd.gov.brta.dlchecker.networking;

import bd.gov.brta.dlchecker.models.ServiceResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DLCApi{

    @POST("/hsdl/partnerApi/licenseinfo")
    Call<ServiceResponse> postForLicenceInfo(@Body LicenseInfoRequest licenseInfoRequest);
}
