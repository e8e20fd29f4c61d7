/*
 * Holds one licence record as Gson fills it from the service response, exposing only getters;
 * being Serializable, it can be put into an Intent or Bundle to pass between screens.
 */
package bd.gov.brta.dlchecker.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class LicenseInformation implements Serializable {
    @Expose
    private String licenseNumber;

    @Expose
    private String referenceNumber;

    @Expose
    private String licenseType;

    @Expose
    private String name;

    /**
     * Dates stay as the strings the service sent, because the Gson date format in ApiClient
     * applies only to Date-typed fields.
     */
    @Expose
    private String dateOfBirth;

    @Expose
    private String authorityName;

    @Expose
    private String vehicleClasses;

    @Expose
    private String issueDate;

    /**
     * This is a primitive, so a response without this key reads as false, that is, not expired.
     */
    @Expose
    private boolean expired;

    @Expose
    private String expiryDate;

    @Expose
    private String photo;

    /**
     * Gson maps these enum fields by constant name, and a value it does not recognise leaves the
     * field null, so callers must handle null.
     */
    @Expose
    private ApplicatonStatusEnum applicationStatus;

    @Expose
    private CardStatusEnum cardStatus;

    @Expose
    private String bloodGroup;

    @Expose
    private String firstIssueDate;

    @Expose
    private AfisStatusEnum afisStatus;


    public String getLicenseNumber() {
        return licenseNumber;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getName() {
        return name;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public String getVehicleClasses() {
        return vehicleClasses;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getPhoto() {
        return photo;
    }

    public ApplicatonStatusEnum getApplicationStatus() {
        return applicationStatus;
    }

    public CardStatusEnum getCardStatus() {
        return cardStatus;
    }

    public String getBloodGroup() {
        return bloodGroup;
    }

    public String getFirstIssueDate() {
        return firstIssueDate;
    }

    public AfisStatusEnum getAfisStatus() {
        return afisStatus;
    }

    public boolean isExpired() {
        return expired;
    }
}
