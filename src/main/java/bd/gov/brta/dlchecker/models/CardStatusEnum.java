/*
 * Names the fifteen states a licence card can be in, from pending through printing, quality checks
 * and dispatch to delivery, suspension or deletion.
 */
package bd.gov.brta.dlchecker.models;

public enum CardStatusEnum {
    PENDING,
    DATA_PREPARATION_FAILED,
    PRINT_IN_PROGRESS,
    PRINT_ON_HOLD,
    PRINTING_ERROR,
    PRINTED,
    QC_PASSED,
    QC_FAILED,
    PACKED,
    DISPATCHED,
    WRONG_DESTINATION,
    RECEIVED,
    DELIVERED,
    SUSPENDED,
    DELETED
}
