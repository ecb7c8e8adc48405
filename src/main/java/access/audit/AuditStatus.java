package access.audit;

/**
 * The status of an event of category {@link AuditCategory#PENDING}, which
 * tells the outcome of the change request that ran through Manage.
 */
public enum AuditStatus {

    /**
     * Still has to be processed
     */
    PENDING,

    /**
     * Applied in Manage
     */
    APPLIED,

    /**
     * Denied in Manage
     */
    REJECTED,

    /**
     * Withdrawn in Manage
     */
    CANCELLED,

    /**
     * The request was closed or removed in a way that the outcome could no
     * longer be determined.
     */
    RESOLVED
}
