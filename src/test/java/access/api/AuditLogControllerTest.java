/*
 * Tests the four API endpoints through MockMvc on the program's own context: search, summary, tasks
 * and actors for a signed-in admin, and the 404, 403 and 401 answers.
 */
package access.api;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import access.AbstractTest;
import access.audit.AuditCategory;
import access.audit.AuditEvent;
import access.audit.AuditEventRepository;
import access.audit.AuditStatus;
import access.model.Authority;
import access.model.JoinRequest;
import access.model.Organization;
import access.model.User;
import access.repository.JoinRequestRepository;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class AuditLogControllerTest extends AbstractTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private AuditEventRepository auditEventRepository;

    @Autowired
    private JoinRequestRepository joinRequestRepository;

    private Organization organization;
    private User admin;
    private User member;
    private AuditEvent access;
    private AuditEvent application;
    private AuditEvent pending;

    /**
     * Each test gets a new organisation with an admin, a member, a user with no membership who has
     * a join request, and three events, one per category ACCESS, APPLICATION and PENDING.
     */
    @BeforeEach
    void seed() {
        organization = organization();
        admin = user("Ada Admin", organization, Authority.ADMIN);
        member = user("Mo Member", organization, Authority.MEMBER);
        JoinRequest joinRequest = new JoinRequest();
        // A null organisation and authority make a user who belongs to no organisation.
        joinRequest.setUser(user("Jane Joiner", null, null));
        joinRequest.setOrganization(organization);
        joinRequestRepository.save(joinRequest);
        access = event(admin, AuditCategory.ACCESS, "Alpha", null);
        application = event(member, AuditCategory.APPLICATION, "Beta", null);
        pending = event(admin, AuditCategory.PENDING, "Gamma", AuditStatus.PENDING);
    }

    /**
     * Only organisation, actor, category, target name and status are set; the others keep
     * AuditEvent's defaults.
     */
    private AuditEvent event(User actor, AuditCategory category, String targetName, AuditStatus status) {
        AuditEvent event = new AuditEvent();
        event.setOrganizationId(organization.getId());
        event.setActorUserId(actor.getId());
        event.setActorName(actor.getName());
        event.setCategory(category);
        event.setTargetName(targetName);
        event.setStatus(status);
        return auditEventRepository.save(event);
    }

    @Test
    void search() throws Exception {
        // The two category values, the padded upper-case query and a pageSize of 250 are expected
        // to give a page of size 100 holding exactly the admin's two events, so the query must
        // match after trimming and regardless of case, and the page size is capped.
        mockMvc.perform(get("/api/v1/audit-log").header("X-Sub", admin.getSub())
                        .param("organizationId", organization.getId().toString())
                        .param("category", "ACCESS", "PENDING").param("query", "  ADA ").param("pageSize", "250"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.size").value(100))
                .andExpect(jsonPath("$.content[*].id").value(containsInAnyOrder(
                        access.getId().intValue(), pending.getId().intValue())));
        // An actorId filter alone is expected to keep only the member's APPLICATION event.
        mockMvc.perform(get("/api/v1/audit-log").header("X-Sub", admin.getSub())
                        .param("organizationId", organization.getId().toString()).param("actorId", member.getId().toString()))
                .andExpect(jsonPath("$.content[*].id").value(containsInAnyOrder(application.getId().intValue())));
    }

    @Test
    void summary() throws Exception {
        // ORGANISATION has no events yet is expected with 0, so the summary names every category,
        // not just those found.
        mockMvc.perform(get("/api/v1/audit-log/summary").header("X-Sub", admin.getSub())
                        .param("organizationId", organization.getId().toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.ACCESS").value(1))
                .andExpect(jsonPath("$.APPLICATION").value(1))
                .andExpect(jsonPath("$.ORGANISATION").value(0))
                .andExpect(jsonPath("$.PENDING").value(2));
    }

    @Test
    void tasksAfterReconciliation() throws Exception {
        // Manage still holds the pending event's change request open, but not that of "Delta",
        // which the reconciler closes before the tasks are read
        String entity = "sp-" + organization.getId();
        // The fake Manage lists only cr-open as open for this entity; the path is the one
        // RemoteManage builds from entity type and identifier.
        manageResponses.put("/change-requests/saml20_sp/" + entity, "[{\"id\":\"cr-open\"}]");
        for (AuditEvent event : List.of(pending, event(admin, AuditCategory.PENDING, "Delta", AuditStatus.PENDING))) {
            // event == pending compares references, so the newly made "Delta" event gets cr-closed
            // while the seeded one keeps cr-open.
            event.setChangeRequestId(event == pending ? "cr-open" : "cr-closed");
            event.setEntityType("saml20_sp");
            event.setMetaDataId(entity);
            auditEventRepository.save(event);
        }
        // Exactly two tasks are expected, the join request before the change request, with the
        // joiner's name and the organisation's name on the first and the pending event's id and
        // target on the second.
        mockMvc.perform(get("/api/v1/audit-log/tasks").header("X-Sub", admin.getSub())
                        .param("organizationId", organization.getId().toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].type").value("JOIN_REQUEST"))
                .andExpect(jsonPath("$[0].name").value("Jane Joiner"))
                .andExpect(jsonPath("$[0].organizationName").value(organization.getName()))
                .andExpect(jsonPath("$[1].type").value("CHANGE_REQUEST"))
                .andExpect(jsonPath("$[1].id").value(pending.getId()))
                .andExpect(jsonPath("$[1].targetName").value("Gamma"))
                .andExpect(jsonPath("$.length()").value(2));
    }

    @Test
    void actors() throws Exception {
        // Exactly the admin and the member are expected, in that order, and the member's id is
        // checked; the joiner is not listed.
        mockMvc.perform(get("/api/v1/audit-log/actors").header("X-Sub", admin.getSub())
                        .param("organizationId", organization.getId().toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].name").value("Ada Admin"))
                .andExpect(jsonPath("$[1].name").value("Mo Member"))
                .andExpect(jsonPath("$[1].id").value(member.getId()))
                .andExpect(jsonPath("$.length()").value(2));
    }

    @Test
    void refused() throws Exception {
        String organizationId = organization.getId().toString();
        // An organisation id that does not exist is expected to answer 404 rather than 403.
        mockMvc.perform(get("/api/v1/audit-log/actors").header("X-Sub", admin.getSub()).param("organizationId", "-1"))
                .andExpect(status().isNotFound());
        // The member is refused with 403, so this endpoint needs more than MEMBER authority.
        mockMvc.perform(get("/api/v1/audit-log/actors").header("X-Sub", member.getSub()).param("organizationId", organizationId))
                .andExpect(status().isForbidden());
        // Being admin of one organisation gives no access to another, newly made one.
        mockMvc.perform(get("/api/v1/audit-log/actors").header("X-Sub", admin.getSub())
                        .param("organizationId", organization().getId().toString()))
                .andExpect(status().isForbidden());
        // With no header, or a subject no user has, the resolver answers 401 before any
        // organisation check.
        mockMvc.perform(get("/api/v1/audit-log/actors").param("organizationId", organizationId))
                .andExpect(status().isUnauthorized());
        mockMvc.perform(get("/api/v1/audit-log/actors").header("X-Sub", "unknown").param("organizationId", organizationId))
                .andExpect(status().isUnauthorized());
    }
}
