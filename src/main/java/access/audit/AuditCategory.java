/*
 * Groups audit events; stored by name on each event and used to filter and count the timeline.
 */
package access.audit;

/**
 * The grouping of audit events.
 */
public enum AuditCategory {

    APPLICATION,
    ACCESS,
    ORGANISATION,
    /**
     * A member changed a shared entity; Manage runs the change request
     */
    PENDING
}
