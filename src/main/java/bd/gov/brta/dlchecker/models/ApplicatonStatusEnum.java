/*
 * Application status values, matched by constant name when Gson reads the response.
 */
package bd.gov.brta.dlchecker.models;

public enum ApplicatonStatusEnum {
    APPROVED, PENDING, SUSPENDED, DELETED;
}
