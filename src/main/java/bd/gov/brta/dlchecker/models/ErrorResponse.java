/*
 * Carries the code and message of a server error as read from JSON by Gson; either getter returns
 * null when its field was absent from the reply.
 */
package bd.gov.brta.dlchecker.models;

import com.google.gson.annotations.Expose;

public class ErrorResponse {

    @Expose
    private Integer errorCode;

    @Expose
    private String errorMessage;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
