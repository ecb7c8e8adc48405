/*
 * Serves organization admins a read-only JSON view of audit data: a filtered, paged event search,
 * per-category counts, a list of open tasks and a list of actors. Each endpoint first resolves the
 * organization and requires the caller to hold ADMIN membership in it, so an unknown organization
 * or failed check stops the request before any query runs. Search, summary and tasks run the
 * change-request reconciler for that organization before reading, so they see its state
 * afterwards; actors skips that step. Missing time bounds default to a window from seven days ago
 * to one day ahead.
 */
package access.api;

import access.audit.AuditCategory;
import access.audit.AuditEvent;
import access.audit.AuditEventRepository;
import access.audit.AuditStatus;
import access.audit.ChangeRequestReconciler;
import access.exception.NotFoundException;
import access.model.Authority;
import access.model.Organization;
import access.model.User;
import access.repository.JoinRequestRepository;
import access.repository.OrganizationRepository;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Class-level read-only transaction wraps every public handler, including the reconcile calls made
 * inside them.
 */
@RestController
@RequestMapping(value = "/api/v1/audit-log", produces = "application/json")
@Transactional(readOnly = true)
@SecurityRequirements({ @SecurityRequirement(name = "openId", scopes = { "openid" }),
        @SecurityRequirement(name = "apiTokens") })
public class AuditLogController implements UserAccessRights {

    private static final Log LOG = LogFactory.getLog(AuditLogController.class);

    // Upper bound for search page size, so a request for 250 rows returns at most 100.
    private static final int MAX_PAGE_SIZE = 100;

    private final AuditEventRepository auditEventRepository;
    private final OrganizationRepository organizationRepository;
    private final JoinRequestRepository joinRequestRepository;
    private final ChangeRequestReconciler changeRequestReconciler;

    public AuditLogController(AuditEventRepository auditEventRepository, OrganizationRepository organizationRepository,
            JoinRequestRepository joinRequestRepository, ChangeRequestReconciler changeRequestReconciler) {
        this.changeRequestReconciler = changeRequestReconciler;
        this.auditEventRepository = auditEventRepository;
        this.organizationRepository = organizationRepository;
        this.joinRequestRepository = joinRequestRepository;
    }

    // Returns one page of events matching organization, time window, optional actor, categories
    // and optional text pattern; every filter is normalised here before the single repository
    // call.
    @GetMapping({ "", "/" })
    public ResponseEntity<Page<AuditEvent>> search(@Parameter(hidden = true) User user,
            @RequestParam("organizationId") Long organizationId,
            @RequestParam(value = "from", required = false) Instant from,
            @RequestParam(value = "to", required = false) Instant to,
            @RequestParam(value = "actorId", required = false) Long actorId,
            @RequestParam(value = "category", required = false) List<AuditCategory> categories,
            @RequestParam(value = "query", required = false) String query,
            @RequestParam(value = "pageNumber", defaultValue = "0") int pageNumber,
            @RequestParam(value = "pageSize", defaultValue = "25") int pageSize) {

        LOG.debug("/audit-log by " + user.getEmail());
        Organization organization = institutionAdminOrganization(user, organizationId);

        // Reconciling before the query lets the page include whatever the reconciler records for
        // this organization.
        changeRequestReconciler.reconcile(organization, false);

        // Blank or whitespace-only text yields a null pattern; "  Alice " becomes "%alice%" for a
        // contains match, and the ROOT locale keeps lowercasing independent of the server's
        // default locale.
        String pattern = StringUtils.hasText(query) ? "%" + query.trim().toLowerCase(Locale.ROOT) + "%" : null;
        // Negative page numbers become 0 and the size is clamped to 1..100, so pageSize=0 gives 1
        // and pageSize=-5 also gives 1.
        PageRequest pageRequest = PageRequest.of(Math.max(pageNumber, 0), Math.min(Math.max(pageSize, 1), MAX_PAGE_SIZE));
        // Absent or empty category lists mean all categories, so the repository always receives a
        // non-empty list.
        List<AuditCategory> selected = categories == null || categories.isEmpty() ? List.of(AuditCategory.values())
                : categories;

        Page<AuditEvent> events = auditEventRepository.search(organization.getId(), start(from), end(to), actorId,
                selected, pattern, pageRequest);
        return ResponseEntity.ok(events);
    }

    // Builds a map keyed by category name with each count for the window and actor, plus a PENDING
    // entry for open work.
    @GetMapping("/summary")
    public ResponseEntity<Map<String, Object>> summary(@Parameter(hidden = true) User user,
            @RequestParam("organizationId") Long organizationId,
            @RequestParam(value = "from", required = false) Instant from,
            @RequestParam(value = "to", required = false) Instant to,
            @RequestParam(value = "actorId", required = false) Long actorId) {

        Organization organization = institutionAdminOrganization(user, organizationId);
        changeRequestReconciler.reconcile(organization, false);

        Map<String, Object> result = new HashMap<>();
        // Every category is seeded with 0 so categories without matching events still appear in
        // the response.
        for (AuditCategory category : AuditCategory.values()) {
            result.put(category.name(), 0L);
        }
        // Each row is a two-element array of category and count; the cast assumes the first
        // element is an AuditCategory.
        auditEventRepository.countByCategory(organization.getId(), start(from), end(to), actorId)
                .forEach(row -> result.put(((AuditCategory) row[0]).name(), row[1]));
        // Overwrites the PENDING value with join requests plus pending audit events, ignoring the
        // time window and actor filters; 2 join requests and 3 pending events give 5.
        result.put(AuditCategory.PENDING.name(),
                joinRequestRepository.findByOrganization(organization).size()
                        + auditEventRepository.countByOrganizationIdAndStatus(organization.getId(), AuditStatus.PENDING));
        return ResponseEntity.ok(result);
    }

    // Lists open work as maps tagged JOIN_REQUEST or CHANGE_REQUEST, join requests first and then
    // pending events, with no sorting across the two groups.
    @GetMapping("/tasks")
    public ResponseEntity<List<Map<String, Object>>> tasks(@Parameter(hidden = true) User user,
            @RequestParam("organizationId") Long organizationId) {
        Organization organization = institutionAdminOrganization(user, organizationId);
        changeRequestReconciler.reconcile(organization, false);
        List<Map<String, Object>> tasks = new ArrayList<>();

        // Join-request entries carry organizationName, while change-request entries below carry
        // applicationId and targetName instead, so clients must check type before reading keys.
        joinRequestRepository.findByOrganization(organization).forEach(joinRequest -> {
            Map<String, Object> task = new HashMap<>();
            task.put("type", "JOIN_REQUEST");
            task.put("id", joinRequest.getId());
            task.put("name", joinRequest.getUser().getName());
            task.put("organizationName", organization.getName());
            task.put("createdAt", joinRequest.getCreatedAt());
            tasks.add(task);
        });

        auditEventRepository.findByOrganizationIdAndStatus(organization.getId(), AuditStatus.PENDING).forEach(event -> {
            Map<String, Object> task = new HashMap<>();
            task.put("type", "CHANGE_REQUEST");
            task.put("id", event.getId());
            task.put("applicationId", event.getApplicationId());
            task.put("name", event.getActorName());
            task.put("targetName", event.getTargetName());
            task.put("createdAt", event.getCreatedAt());
            tasks.add(task);
        });

        return ResponseEntity.ok(tasks);
    }

    // Returns the actors found in this organization's events as id and name pairs, without
    // reconciling first.
    @GetMapping("/actors")
    public ResponseEntity<List<Map<String, Object>>> actors(@Parameter(hidden = true) User user,
            @RequestParam("organizationId") Long organizationId) {
        Organization organization = institutionAdminOrganization(user, organizationId);
        List<Map<String, Object>> actors = auditEventRepository.actors(organization.getId()).stream()
                .map(row -> Map.<String, Object> of("id", row[0], "name", row[1] == null ? "" : row[1]))
                .toList();
        return ResponseEntity.ok(actors);
    }

    // Looks the organization up by id, throwing NotFoundException when absent, then applies the
    // ADMIN membership check before returning it.
    private Organization institutionAdminOrganization(User user, Long organizationId) {
        Organization organization = organizationRepository.findById(organizationId)
                .orElseThrow(() -> new NotFoundException("Organization not found"));
        confirmOrganizationMembership(user, organization, Authority.ADMIN);
        return organization;
    }

    // Default start is computed per call, seven days before now.
    private Instant start(Instant from) {
        return from != null ? from : Instant.now().minus(7, ChronoUnit.DAYS);
    }

    // Default end lies one day after now, so events stamped slightly ahead of this server's clock
    // are still included.
    private Instant end(Instant to) {
        return to != null ? to : Instant.now().plus(1, ChronoUnit.DAYS);
    }
}
