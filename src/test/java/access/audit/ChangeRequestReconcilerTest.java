/*
 * Tests reconciling with Manage and closing change requests locally, through the program's own
 * Manage client, with Manage answered by the test's local HTTP server.
 */
package access.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import access.AbstractTest;
import access.model.Organization;
import access.model.User;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each test saves pending submission events straight into the repository, sets the inherited
 * manageResponses map to the JSON that Manage should answer for each request path, runs the
 * reconciler, and then reads statuses back by id and follow-ups by category.
 */
class ChangeRequestReconcilerTest extends AbstractTest {

    /**
     * The details used for link events; they match the pathUpdateType and pathUpdates of the
     * id-less open request that the first test gives as Manage's saml20_sp answer.
     */
    private static final Map<String, Object> LINK = Map.of("pathUpdateType", "ADDITION",
            "pathUpdates", Map.of("allowedEntities", Map.of("name", "idp-x")));

    @Autowired
    private ChangeRequestReconciler changeRequestReconciler;

    @Autowired
    private AuditEventRepository auditEventRepository;

    /**
     * The event is saved with the PENDING category, PENDING status and the
     * CHANGE_REQUEST_SUBMITTED action. The saved entity is returned so its id can be used later by
     * status().
     */
    private AuditEvent pending(Organization organization, String changeRequestId, String requestType,
                               String entityType, String metaDataId, Map<String, Object> details) {
        AuditEvent event = new AuditEvent();
        event.setOrganizationId(organization.getId());
        event.setCategory(AuditCategory.PENDING);
        event.setAction(AuditAction.CHANGE_REQUEST_SUBMITTED);
        event.setStatus(AuditStatus.PENDING);
        event.setChangeRequestId(changeRequestId);
        event.setRequestType(requestType);
        event.setEntityType(entityType);
        event.setMetaDataId(metaDataId);
        event.setDetails(details);
        return auditEventRepository.save(event);
    }

    /**
     * The status is reloaded from the repository because the reconciler changes the stored row,
     * not the object that pending() returned.
     */
    private AuditStatus status(AuditEvent event) {
        return auditEventRepository.findById(event.getId()).orElseThrow().getStatus();
    }

    /**
     * The actions of the follow-up events of an organisation.
     */
    private List<AuditAction> followUps(Organization organization) {
        // Only APPLICATION events count as follow-ups, so the PENDING submissions are left out.
        // Sorting by enum order keeps the expected list independent of the order in which events
        // were saved.
        return auditEventRepository.findAll().stream()
                .filter(event -> organization.getId().equals(event.getOrganizationId())
                        && event.getCategory() == AuditCategory.APPLICATION)
                .map(AuditEvent::getAction).sorted().toList();
    }

    @Test
    void reconcileClosesWithTheOutcomeFromManage() {
        Organization organization = organization();
        String sp = "sp-" + organization.getId();
        String rp = "rp-" + organization.getId();
        String idp = "idp-" + organization.getId();
        // The open list matches "open" by id and the null-id link event by its request type and
        // path updates, so both stay pending. "linked" and "unlinked" are not listed, so they are
        // judged against the entity data.
        manageResponses.put("/change-requests/saml20_sp/" + sp, "[{\"id\":\"open\"},"
                + "{\"requestType\":\"LinkRequest\",\"pathUpdateType\":\"ADDITION\","
                + "\"pathUpdates\":{\"allowedEntities\":{\"name\":\"idp-x\"}}}]");
        // The SP data holds idp-x in allowedEntities. The addition was therefore applied, and the
        // removal was rejected.
        manageResponses.put("/entities/saml20_sp/" + sp, "{\"data\":{\"allowedEntities\":[{\"name\":\"idp-x\"}]}}");
        manageResponses.put("/change-requests/oidc10_rp/" + rp, "[]");
        // The RP has no allowedEntities and is only testaccepted, so its link and production
        // requests are rejected. The prodaccepted IdP has its production request applied, and its
        // plain ChangeRequest ends as RESOLVED.
        manageResponses.put("/entities/oidc10_rp/" + rp, "{\"data\":{\"state\":\"testaccepted\"}}");
        manageResponses.put("/change-requests/saml20_idp/" + idp, "[]");
        manageResponses.put("/entities/saml20_idp/" + idp, "{\"data\":{\"state\":\"prodaccepted\"}}");

        AuditEvent stillOpen = pending(organization, "open", "LinkRequest", "saml20_sp", sp, LINK);
        AuditEvent stillOpenWithoutId = pending(organization, null, "LinkRequest", "saml20_sp", sp, LINK);
        AuditEvent linked = pending(organization, "linked", "LinkRequest", "saml20_sp", sp, LINK);
        AuditEvent unlinkRejected = pending(organization, "unlinked", "UnlinkRequest", "saml20_sp", sp,
                Map.of("pathUpdateType", "REMOVAL", "pathUpdates", Map.of("allowedEntities", Map.of("name", "idp-x"))));
        AuditEvent linkRejected = pending(organization, "rp-link", "LinkRequest", "oidc10_rp", rp, LINK);
        AuditEvent notInProduction = pending(organization, "rp-prod", "ProductionStatusRequest", "oidc10_rp", rp, null);
        AuditEvent inProduction = pending(organization, "idp-prod", "ProductionStatusRequest", "saml20_idp", idp, null);
        AuditEvent other = pending(organization, "idp-other", "ChangeRequest", "saml20_idp", idp, null);
        // No response is set for the "unknown" entity, so this event stays pending and is not
        // counted.
        AuditEvent unknownEntity = pending(organization, "gone", "LinkRequest", "saml20_sp", "unknown", LINK);

        // The count of 6 is linked, unlinkRejected, linkRejected, notInProduction, inProduction
        // and other. The three events that stay pending are not counted.
        assertEquals(6, changeRequestReconciler.reconcile(organization, true));

        assertEquals(AuditStatus.PENDING, status(stillOpen));
        assertEquals(AuditStatus.PENDING, status(stillOpenWithoutId));
        assertEquals(AuditStatus.PENDING, status(unknownEntity));
        assertEquals(AuditStatus.APPLIED, status(linked));
        assertEquals(AuditStatus.REJECTED, status(unlinkRejected));
        assertEquals(AuditStatus.REJECTED, status(linkRejected));
        assertEquals(AuditStatus.REJECTED, status(notInProduction));
        assertEquals(AuditStatus.APPLIED, status(inProduction));
        assertEquals(AuditStatus.RESOLVED, status(other));
        // Each closed event gets exactly one follow-up: two applied, three rejected and one
        // resolved. The pending events get none.
        assertEquals(List.of(AuditAction.CHANGE_REQUEST_APPLIED, AuditAction.CHANGE_REQUEST_APPLIED,
                AuditAction.CHANGE_REQUEST_REJECTED, AuditAction.CHANGE_REQUEST_REJECTED,
                AuditAction.CHANGE_REQUEST_REJECTED, AuditAction.CHANGE_REQUEST_RESOLVED), followUps(organization));
    }

    @Test
    void reconcileThrottlesAndPurges() {
        Organization organization = organization();
        String sp = "sp-" + organization.getId();
        manageResponses.put("/change-requests/saml20_sp/" + sp, "[{\"id\":\"first\"},{\"id\":\"second\"}]");
        AuditEvent old = pending(organization, "first", "ChangeRequest", "saml20_sp", sp, null);
        // The event is backdated by 731 days and saved again, so that the stored row carries the
        // old creation time.
        old.setCreatedAt(Instant.now().minus(731, ChronoUnit.DAYS));
        auditEventRepository.save(old);
        AuditEvent second = pending(organization, "second", "ChangeRequest", "saml20_sp", sp, null);

        // Manage still lists both requests, so nothing closes. The call still deletes the
        // backdated event.
        assertEquals(0, changeRequestReconciler.reconcile(organization, false));
        assertFalse(auditEventRepository.existsById(old.getId()));

        manageResponses.put("/change-requests/saml20_sp/" + sp, "[]");
        // Manage now lists nothing, yet another call with false right after the first returns 0
        // and leaves "second" pending. The call with true does reconcile it and returns 1.
        assertEquals(0, changeRequestReconciler.reconcile(organization, false));
        assertEquals(AuditStatus.PENDING, status(second));
        assertEquals(1, changeRequestReconciler.reconcile(organization, true));
        assertEquals(AuditStatus.RESOLVED, status(second));
    }

    @Test
    void closeLocallyClosesThatChangeRequestOnce() {
        Organization organization = organization();
        User actor = user("Ada", organization, null);
        AuditEvent closing = pending(organization, "cr-1", "LinkRequest", "saml20_sp", "sp", LINK);
        // This event has the same entity as the other one but a different change request id, so it
        // shows that closeLocally picks the event by its id.
        AuditEvent other = pending(organization, "cr-2", "LinkRequest", "saml20_sp", "sp", LINK);

        changeRequestReconciler.closeLocally(actor, organization.getId(), "cr-1", AuditStatus.CANCELLED);
        // cr-1 is already cancelled, so this call changes neither its status nor the number of
        // follow-ups.
        changeRequestReconciler.closeLocally(actor, organization.getId(), "cr-1", AuditStatus.APPLIED);

        assertEquals(AuditStatus.CANCELLED, status(closing));
        assertEquals(AuditStatus.PENDING, status(other));
        assertEquals(List.of(AuditAction.CHANGE_REQUEST_CANCELLED), followUps(organization));
        // The follow-up also has CANCELLED status, so the query finds both the closed submission
        // and the follow-up. Filtering on APPLICATION picks out the follow-up, which records the
        // actor and the change request id.
        AuditEvent followUp = auditEventRepository.findByOrganizationIdAndStatus(organization.getId(), AuditStatus.CANCELLED)
                .stream().filter(event -> event.getCategory() == AuditCategory.APPLICATION).findFirst().orElseThrow();
        assertEquals(actor.getId(), followUp.getActorUserId());
        assertEquals("cr-1", followUp.getChangeRequestId());
    }
}
