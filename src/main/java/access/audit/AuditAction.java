/*
 * Lists the actions an audit event can record; AuditEvent stores them by constant name, so
 * renaming a constant breaks the reading of existing rows. The last five constants describe change
 * requests: one submission and four closing outcomes.
 */
package access.audit;

/**
 * Every action that can be recorded in the audit log. Changes to shared
 * entities are recorded as a {@link #CHANGE_REQUEST_SUBMITTED} event of
 * category {@link AuditCategory#PENDING}, which carries a status
 * (see {@link AuditEvent}).
 */
public enum AuditAction {

    INVITATION_SENT,
    INVITATION_RESENT,
    INVITATION_ACCEPTED,
    INVITATION_DELETED,

    JOIN_REQUEST_CREATED,
    JOIN_REQUEST_APPROVED,
    JOIN_REQUEST_DENIED,

    MEMBER_REMOVED,
    MEMBER_AUTHORITY_CHANGED,
    APPLICATION_MEMBER_ADDED,
    APPLICATION_MEMBER_REMOVED,

    ORGANISATION_UPDATED,
    ORGANISATION_METADATA_UPDATED,
    CONTRACT_REQUESTED,
    CONTRACT_UPDATED,

    APPLICATION_CREATED,
    APPLICATION_UPDATED,
    APPLICATION_DELETED,

    CONNECTION_CREATED,
    CONNECTION_UPDATED,
    CONNECTION_DELETED,
    CONNECTION_SECRET_RESET,

    PRODUCTION_REQUESTED,

    APPLICATION_CONNECTED,
    APPLICATION_DISCONNECTED,

    POLICY_CREATED,
    POLICY_UPDATED,
    POLICY_DELETED,

    CONSENT_UPDATED,
    ASSURANCE_UPDATED,

    /* A member changed a shared entity; this opened a Manage change request */
    CHANGE_REQUEST_SUBMITTED,
    /* An open change request was closed */
    CHANGE_REQUEST_APPLIED,
    /**
     * Each closing action is written on a follow-up event whose status matches it, so REJECTED and
     * CANCELLED pair with the statuses of the same name.
     */
    CHANGE_REQUEST_REJECTED,
    CHANGE_REQUEST_CANCELLED,
    /* The outcome of the change request could not be determined; see {@link AuditStatus#RESOLVED} */
    CHANGE_REQUEST_RESOLVED
}
