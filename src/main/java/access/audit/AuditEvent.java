/*
 * Maps one row of the audit_events table; each audit entry, whether an ordinary action or a change
 * request, is one instance. Change-request rows carry Manage's request id, request type, metadata
 * id and entity type, which the reconciler uses to find the request in Manage again. They also
 * carry a status that moves once from PENDING to a closing value, after which a second,
 * already-closed follow-up row is written.
 */
package access.audit;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.Instant;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Type;

/**
 * One entry in the audit log: who changed what, when. Outcomes of change
 * requests are checked against Manage by the {@link ChangeRequestReconciler}.
 *
 * @see ChangeRequestReconciler
 */
@Entity(name = "audit_events")
@Getter
@Setter
@NoArgsConstructor
public class AuditEvent {

    /**
     * Assigned by the database on insert; also the tiebreak in timeline order and the key of the
     * guarded status update.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The organisation this event belongs to; retention is enforced per
     * organisation.
     */
    @Column(name = "organization_id")
    private Long organizationId;

    /**
     * The service concerned, empty for events on the organisation itself
     */
    @Column(name = "application_id")
    private Long applicationId;

    @Column(name = "actor_user_id")
    private Long actorUserId;

    @Column(name = "actor_name")
    private String actorName;

    @Enumerated(EnumType.STRING)
    @Column
    private AuditCategory category;

    @Enumerated(EnumType.STRING)
    @Column
    private AuditAction action;

    @Column(name = "target_type")
    private String targetType;

    @Column(name = "target_id")
    private String targetId;

    @Column(name = "target_name")
    private String targetName;

    /**
     * Serialised as a JSON column; keys such as ticketKey, pathUpdateType and pathUpdates are read
     * back when a change request is reconciled.
     */
    @Type(JsonType.class)
    @Column(columnDefinition = "json")
    private Map<String, Object> details;

    /**
     * Set when the object is built, not by the database; searches, counts and the retention purge
     * all filter on it.
     */
    @Column(name = "created_at")
    private Instant createdAt = Instant.now();

    /**
     * The id of the Manage change request, present when Manage returned it
     * when this event was recorded.
     */
    @Column(name = "change_request_id")
    private String changeRequestId;

    /**
     * Only present for PENDING-events and the events that close them:
     * applied (APPLIED), denied (REJECTED), withdrawn (CANCELLED), or
     * undetermined (RESOLVED)
     */
    @Enumerated(EnumType.STRING)
    @Column
    private AuditStatus status;

    /**
     * Needed to verify the status with Manage
     */
    @Column(name = "request_type")
    private String requestType;

    /**
     * Needed to verify the status with Manage
     */
    @Column(name = "meta_data_id")
    private String metaDataId;

    /**
     * Needed to verify the status with Manage
     */
    @Column(name = "entity_type")
    private String entityType;

    /**
     * Set together with the status by the guarded update, and on follow-up events when they are
     * created.
     */
    @Column(name = "resolved_at")
    private Instant resolvedAt;
}
