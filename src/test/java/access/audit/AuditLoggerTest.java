/*
 * Tests recording an action and recording a submitted change request against MariaDB.
 */
package access.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import access.AbstractTest;
import access.manage.ChangeRequest;
import access.manage.PathUpdateType;
import access.manage.RequestType;
import access.model.Organization;
import access.model.User;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Not transactional, so each logged event is committed and then read back from the database.
 */
class AuditLoggerTest extends AbstractTest {

    @Autowired
    private AuditLogger auditLogger;

    @Autowired
    private AuditEventRepository auditEventRepository;

    @Test
    void logBothForms() {
        Organization organization = organization();
        User actor = user("Ada", organization, null);

        // The form without an application id; the details pairs include "old" with a null value,
        // and the expected details hold only field=name, so a pair with a null value is dropped.
        AuditEvent event = auditLogger.log(actor, organization, AuditCategory.ORGANISATION,
                AuditAction.ORGANISATION_UPDATED, "organization", 7L, "Example",
                AuditLogger.details("field", "name", "old", null));
        AuditEvent read = auditEventRepository.findById(event.getId()).orElseThrow();
        assertEquals(organization.getId(), read.getOrganizationId());
        assertNull(read.getApplicationId());
        assertEquals(actor.getId(), read.getActorUserId());
        assertEquals("Ada", read.getActorName());
        assertEquals(AuditAction.ORGANISATION_UPDATED, read.getAction());
        // The numeric target id 7 is expected back as the string "7".
        assertEquals("7", read.getTargetId());
        assertEquals(Map.of("field", "name"), read.getDetails());

        // The form with an application id, here 3, and a null actor; the empty details map is
        // expected to be stored as null, and the actor and target ids as null too.
        AuditEvent withApplication = auditLogger.log(null, organization, 3L, AuditCategory.APPLICATION,
                AuditAction.APPLICATION_CREATED, "application", null, "Service", Map.of());
        read = auditEventRepository.findById(withApplication.getId()).orElseThrow();
        assertEquals(3L, read.getApplicationId());
        assertNull(read.getActorUserId());
        assertNull(read.getTargetId());
        assertNull(read.getDetails());
    }

    @Test
    void changeRequestSubmitted() {
        Organization organization = organization();
        ChangeRequest changeRequest = new ChangeRequest();
        changeRequest.setTicketKey("T-1");
        changeRequest.setPathUpdateType(PathUpdateType.ADDITION);
        changeRequest.setPathUpdates(Map.of("allowedEntities", Map.of("name", "idp")));
        changeRequest.setRequestType(RequestType.LinkRequest);
        changeRequest.setMetaDataId("sp-1");
        changeRequest.setType("saml20_sp");

        // The change request is submitted with Manage's answer {"id": "cr-1"}, which is expected
        // to become the event's change-request id, with category and status PENDING.
        AuditEvent event = auditLogger.changeRequestSubmitted(null, organization, 5L, changeRequest,
                Map.of("id", "cr-1"), "application", 5L, "Service", Map.of("ticketKey", "T-2"));
        AuditEvent read = auditEventRepository.findById(event.getId()).orElseThrow();
        assertEquals(AuditCategory.PENDING, read.getCategory());
        assertEquals(AuditAction.CHANGE_REQUEST_SUBMITTED, read.getAction());
        assertEquals(AuditStatus.PENDING, read.getStatus());
        assertEquals("cr-1", read.getChangeRequestId());
        // The request type is stored by its constant name.
        assertEquals("LinkRequest", read.getRequestType());
        assertEquals("sp-1", read.getMetaDataId());
        assertEquals("saml20_sp", read.getEntityType());
        // The expected details hold the ticketKey T-2 from the passed map, not the change
        // request's own T-1, plus the path update type by name and the path updates as given.
        assertEquals(Map.of("ticketKey", "T-2", "pathUpdateType", "ADDITION",
                "pathUpdates", Map.of("allowedEntities", Map.of("name", "idp"))), read.getDetails());
    }
}
