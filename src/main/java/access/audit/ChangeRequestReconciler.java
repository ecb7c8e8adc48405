/*
 * Keeps PENDING change-request events in line with Manage. reconcile throttles per organisation
 * and purges expired events. It then groups the pending events by Manage entity, fetches each
 * entity's open change requests once, and closes every event no longer among them with an outcome
 * read from the entity's current data. closeLocally closes events by change request id when the
 * outcome is known without asking Manage. Both paths close through close, which flips the status
 * with a guarded update and, only if that succeeded, saves a follow-up event.
 */
package access.audit;

import access.manage.Manage;
import access.manage.ManageData;
import access.model.Connection;
import access.model.EntityType;
import access.model.Organization;
import access.model.User;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Closes PENDING events whose change request is no longer open in Manage,
 * determining the outcome from the current data in Manage, and purges
 * events older than the retention period.
 *
 * @see AuditStatus#RESOLVED
 */
@Component
public class ChangeRequestReconciler {

    private static final Log LOG = LogFactory.getLog(ChangeRequestReconciler.class);

    /**
     * The minimum time between two non-forced reconciliations of the same
     * organisation.
     */
    static final Duration MIN_INTERVAL = Duration.ofSeconds(30);

    /**
     * How long events are kept: 2 years
     */
    static final Duration RETENTION = Duration.ofDays(365 * 2);

    private final AuditEventRepository auditEventRepository;
    private final Manage manage;

    /**
     * The moment each organisation was last reconciled, kept in memory.
     */
    private final Map<Long, Instant> lastReconciled = new ConcurrentHashMap<>();

    public ChangeRequestReconciler(AuditEventRepository auditEventRepository, Manage manage) {
        this.auditEventRepository = auditEventRepository;
        this.manage = manage;
    }

    /**
     * Checks the open events of an organisation with Manage.
     *
     * @param force reconcile even if the organisation was reconciled within {@link #MIN_INTERVAL}
     * @return the number of events closed
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int reconcile(Organization organization, boolean force) {
        Long organizationId = organization.getId();
        Instant now = Instant.now();
        // lastReconciled lives in memory in this instance, so it resets on restart and is not
        // shared with other running instances. Example: reconciled 20 seconds ago, a non-forced
        // call returns 0 at once; at 30 seconds or more it runs. The entry is written before any
        // work, so a run that fails still counts.
        Instant last = lastReconciled.get(organizationId);
        if (!force && last != null && Duration.between(last, now).compareTo(MIN_INTERVAL) < 0) {
            return 0;
        }
        lastReconciled.put(organizationId, now);

        try {
            // Deletes rows created more than 730 days before now, at most 1000 per call, so a
            // large backlog shrinks over several reconciliations.
            auditEventRepository.purge(organizationId, now.minus(RETENTION));
        } catch (RuntimeException e) {
            /* A failing purge must not stop the reconciliation */
            LOG.warn("Could not purge the audit log of organization " + organizationId + ": " + e.getMessage());
        }

        List<AuditEvent> pending = auditEventRepository
                .findByOrganizationIdAndStatus(organizationId, AuditStatus.PENDING);
        // With nothing pending no Manage call is made; the purge above has still run.
        if (pending.isEmpty()) {
            return 0;
        }

        /* Group the pending events per Manage entity, so the open change requests
           of each entity are fetched once. Events no longer matching an open change
           request are closed with the outcome found in Manage. */
        int closed = 0;
        // Events missing a metadata id or entity type are left out and stay PENDING; only
        // closeLocally can close them, through their change request id. Example: two events with
        // entity type X and metadata id 42 share the key X/42.
        Map<String, List<AuditEvent>> byEntity = pending.stream()
                .filter(event -> event.getMetaDataId() != null && event.getEntityType() != null)
                .collect(Collectors.groupingBy(event -> event.getEntityType() + "/" + event.getMetaDataId()));

        for (List<AuditEvent> events : byEntity.values()) {
            AuditEvent first = events.get(0);

            List<Map<String, Object>> open;
            try {
                open = openChangeRequests(first);
            } catch (RuntimeException e) {
                LOG.warn(String.format("Could not fetch the change requests of %s %s: %s",
                        first.getEntityType(), first.getMetaDataId(), e.getMessage()));
                // A failed fetch leaves the whole group PENDING until a later run.
                continue;
            }

            for (AuditEvent event : events) {
                if (open.stream().anyMatch(changeRequest -> isSame(event, changeRequest))) {
                    continue;
                }
                try {
                    // detected marks the follow-up as found through Manage; close returns false
                    // when another run closed the event first, so that event is not counted.
                    if (close(event, outcome(event), null, true)) {
                        closed++;
                    }
                } catch (RuntimeException e) {
                    // A failing outcome lookup leaves this event PENDING and the loop goes on with
                    // the next one.
                    LOG.warn("Could not determine the outcome of change request " + event.getChangeRequestId()
                            + ": " + e.getMessage());
                }
            }
        }
        return closed;
    }

    /**
     * Closes the pending events of a change request whose outcome is known
     * here.
     */
    @Transactional
    public void closeLocally(User actor, Long organizationId, String changeRequestId, AuditStatus status) {
        // Without an id nothing can be matched, so events recorded without a Manage id are never
        // closed here.
        if (changeRequestId == null) {
            return;
        }
        // The status comes from the caller and the acting user is written on each follow-up;
        // close's result is ignored, so an event closed concurrently is skipped quietly.
        auditEventRepository.findByOrganizationIdAndStatus(organizationId, AuditStatus.PENDING).stream()
                .filter(event -> changeRequestId.equals(event.getChangeRequestId()))
                .forEach(event -> close(event, status, actor, false));
    }

    private boolean close(AuditEvent event, AuditStatus status, User actor, boolean detected) {
        Instant now = Instant.now();
        // The update only hits a row still PENDING, so of two concurrent closers only one gets 1
        // and writes the follow-up.
        if (auditEventRepository.resolve(event.getId(), status, now) != 1) {
            /* Another request has already closed this (parallel refresh) */
            return false;
        }

        AuditEvent followUp = new AuditEvent();
        followUp.setOrganizationId(event.getOrganizationId());
        followUp.setApplicationId(event.getApplicationId());
        if (actor != null) {
            followUp.setActorUserId(actor.getId());
            followUp.setActorName(actor.getName());
        }
        // Follow-ups are filed under APPLICATION, not PENDING, while copying the change-request
        // fields of the original event.
        followUp.setCategory(AuditCategory.APPLICATION);
        AuditAction action;
        switch (status) {
            case APPLIED:
                action = AuditAction.CHANGE_REQUEST_APPLIED;
                break;
            case REJECTED:
                action = AuditAction.CHANGE_REQUEST_REJECTED;
                break;
            case CANCELLED:
                action = AuditAction.CHANGE_REQUEST_CANCELLED;
                break;
            // RESOLVED, and any other status passed in, maps to CHANGE_REQUEST_RESOLVED.
            default:
                action = AuditAction.CHANGE_REQUEST_RESOLVED;
                break;
        }
        followUp.setAction(action);
        followUp.setTargetType(event.getTargetType());
        followUp.setTargetId(event.getTargetId());
        followUp.setTargetName(event.getTargetName());

        // The follow-up always has details: requestType, possibly null, plus the ticketKey when
        // the original had one.
        Map<String, Object> details = new HashMap<>();
        details.put("requestType", event.getRequestType());
        if (event.getDetails() != null && event.getDetails().get("ticketKey") != null) {
            details.put("ticketKey", event.getDetails().get("ticketKey"));
        }
        if (detected) {
            /* Marks that the outcome was detected through Manage rather than closed here */
            details.put("detected", true);
        }
        followUp.setDetails(details);

        // The follow-up repeats the status and resolvedAt of the original, so it is already closed
        // when saved.
        followUp.setChangeRequestId(event.getChangeRequestId());
        followUp.setRequestType(event.getRequestType());
        followUp.setMetaDataId(event.getMetaDataId());
        followUp.setEntityType(event.getEntityType());
        followUp.setStatus(status);
        followUp.setResolvedAt(now);
        auditEventRepository.save(followUp);
        return true;
    }

    private List<Map<String, Object>> openChangeRequests(AuditEvent event) {
        // valueOf throws for a stored type that is not an EntityType constant; reconcile catches
        // this and skips the group.
        EntityType entityType = EntityType.valueOf(event.getEntityType());
        // Identity providers are queried by id; other types go through a transient Connection
        // carrying the protocol and the Manage identifier.
        if (entityType == EntityType.saml20_idp) {
            return manage.getChangeRequestsIdentityProvider(Map.of("id", event.getMetaDataId()));
        }
        Connection connection = new Connection();
        connection.setProtocol(entityType);
        connection.setManageIdentifier(event.getMetaDataId());
        return manage.getChangeRequests(connection);
    }

    /**
     * Matches on the change request id when it is known; otherwise on the
     * request type and the path updates.
     */
    private boolean isSame(AuditEvent event, Map<String, Object> changeRequest) {
        if (event.getChangeRequestId() != null) {
            // With a known id only the id decides, even if the type and the path updates differ.
            return event.getChangeRequestId().equals(changeRequest.get("id"));
        }

        // Without an id all three fields must be equal; two nulls count as equal, so an event and
        // a request that both lack a field still match on it.
        Map<String, Object> details = event.getDetails() != null ? event.getDetails() : Map.of();
        return Objects.equals(event.getRequestType(), changeRequest.get("requestType"))
                && Objects.equals(details.get("pathUpdateType"), changeRequest.get("pathUpdateType"))
                && Objects.equals(details.get("pathUpdates"), changeRequest.get("pathUpdates"));
    }

    /**
     * The outcome as found in the current data of Manage, or
     * {@link AuditStatus#RESOLVED} when it can not be established.
     */
    private AuditStatus outcome(AuditEvent event) {
        String requestType = event.getRequestType();
        Map<String, Object> details = event.getDetails() != null ? event.getDetails() : Map.of();
        EntityType entityType = EntityType.valueOf(event.getEntityType());

        // For link changes the expected end state decides: the linked entity's name is read from
        // the stored path updates and searched for in the provider's current allowedEntities.
        if ("LinkRequest".equals(requestType) || "UnlinkRequest".equals(requestType)) {
            // A stored value of another shape makes a cast throw, which reconcile logs, leaving
            // the event PENDING.
            Map<String, Object> pathUpdates = (Map<String, Object>) details.getOrDefault("pathUpdates", Map.of());
            Map<String, Object> allowedEntity = (Map<String, Object>) pathUpdates.getOrDefault("allowedEntities", Map.<String, Object>of());
            Object entityId = allowedEntity.get("name");

            Map<String, Object> provider = manage.providerByManageIdentifier(entityType, event.getMetaDataId());
            List<Map<String, String>> allowedEntities = (List<Map<String, String>>) ManageData.getData(provider)
                    .getOrDefault("allowedEntities", List.of());
            boolean linked = allowedEntities.stream().anyMatch(entity -> Objects.equals(entityId, entity.get("name")));
            /* Applied precisely if the connection is now as the change request expected */
            boolean addition = "ADDITION".equals(details.get("pathUpdateType"));
            // Example: an ADDITION whose name is now in the list, or a non-ADDITION whose name is
            // absent, gives APPLIED; the opposite gives REJECTED. This method never returns
            // CANCELLED.
            return (linked == addition) ? AuditStatus.APPLIED : AuditStatus.REJECTED;
        }

        if ("ProductionStatusRequest".equals(requestType)) {
            Map<String, Object> provider = manage.providerByManageIdentifier(entityType, event.getMetaDataId());
            // Only a current state of prodaccepted counts as APPLIED; any other state, or none,
            // gives REJECTED.
            return "prodaccepted".equals(ManageData.getData(provider).get("state"))
                    ? AuditStatus.APPLIED : AuditStatus.REJECTED;
        }

        // Other request types are not checked against the data and end as RESOLVED.
        return AuditStatus.RESOLVED;
    }
}
