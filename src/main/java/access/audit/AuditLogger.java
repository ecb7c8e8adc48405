/*
 * Builds AuditEvent rows and saves them through the repository, returning the saved entity. Plain
 * actions go through log, where the caller picks category and action. Change requests go through
 * changeRequestSubmitted, which fixes category PENDING, action CHANGE_REQUEST_SUBMITTED and status
 * PENDING, and copies the Manage fields the reconciler needs later. Both copy the actor's id and
 * name when an actor is given, and both require a non-null organisation.
 */
package access.audit;

import access.manage.ChangeRequest;
import access.model.Organization;
import access.model.User;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Records who did what in the audit log.
 */
@Component
public class AuditLogger {

    private final AuditEventRepository auditEventRepository;

    public AuditLogger(AuditEventRepository auditEventRepository) {
        this.auditEventRepository = auditEventRepository;
    }

    /**
     * Builds a details map from alternating keys and values. Null values are
     * not stored.
     */
    public static Map<String, Object> details(Object... keyValues) {
        // LinkedHashMap keeps insertion order; a repeated key keeps the last non-null value.
        Map<String, Object> details = new LinkedHashMap<>();
        // Stepping by two over pairs drops a trailing key without a value: details("a", 1, "b",
        // null, "c") gives {a=1}. Keys must be Strings or the cast throws.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                details.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return details;
    }

    public AuditEvent log(User actor, Organization organization, AuditCategory category, AuditAction action,
                          String targetType, Object targetId, String targetName, Map<String, Object> details) {
        // Events on the organisation itself get no application id.
        return log(actor, organization, null, category, action, targetType, targetId, targetName, details);
    }

    /**
     * Records a change that was submitted to Manage as a change request; the
     * event stays pending until the change request is closed.
     */
    public AuditEvent changeRequestSubmitted(User actor, Organization organization, Long applicationId,
                                             ChangeRequest changeRequest, Map<String, Object> manageResponse,
                                             String targetType, Object targetId, String targetName,
                                             Map<String, Object> details) {
        /* Stored so the outcome can still be verified later */
        Map<String, Object> allDetails = details(
                "ticketKey", changeRequest.getTicketKey(),
                "pathUpdateType", changeRequest.getPathUpdateType() != null ? changeRequest.getPathUpdateType().name() : null,
                "pathUpdates", changeRequest.getPathUpdates());
        // Caller details are added last, so a caller key such as ticketKey replaces the one taken
        // from the change request; the map is stored even when empty, unlike in log.
        if (details != null) {
            allDetails.putAll(details);
        }

        AuditEvent event = new AuditEvent();
        event.setOrganizationId(organization.getId());
        event.setApplicationId(applicationId);
        // Without an actor both actor columns stay null, and such events never appear in the
        // actors list.
        if (actor != null) {
            event.setActorUserId(actor.getId());
            event.setActorName(actor.getName());
        }
        event.setCategory(AuditCategory.PENDING);
        event.setAction(AuditAction.CHANGE_REQUEST_SUBMITTED);
        event.setTargetType(targetType);
        event.setTargetId(targetId == null ? null : String.valueOf(targetId));
        event.setTargetName(targetName);
        event.setDetails(allDetails);
        event.setStatus(AuditStatus.PENDING);
        // The id Manage returned is cast to String; without a response the event can only be
        // matched to an open request by request type and path updates.
        event.setChangeRequestId(manageResponse != null ? (String) manageResponse.get("id") : null);
        event.setRequestType(changeRequest.getRequestType() != null ? changeRequest.getRequestType().name() : null);
        event.setMetaDataId(changeRequest.getMetaDataId());
        event.setEntityType(changeRequest.getType());
        return auditEventRepository.save(event);
    }

    /**
     * The actor's name is stored with the event. Empty details are stored as
     * null.
     */
    public AuditEvent log(User actor, Organization organization, Long applicationId, AuditCategory category,
                          AuditAction action, String targetType, Object targetId, String targetName,
                          Map<String, Object> details) {
        AuditEvent event = new AuditEvent();
        event.setOrganizationId(organization.getId());
        event.setApplicationId(applicationId);
        if (actor != null) {
            event.setActorUserId(actor.getId());
            event.setActorName(actor.getName());
        }
        event.setCategory(category);
        event.setAction(action);
        event.setTargetType(targetType);
        /* The id is stored as a string */
        event.setTargetId(targetId == null ? null : String.valueOf(targetId));
        event.setTargetName(targetName);
        // Storing null for an empty map leaves the JSON column empty rather than holding {}.
        event.setDetails(details == null || details.isEmpty() ? null : details);
        return auditEventRepository.save(event);
    }
}
