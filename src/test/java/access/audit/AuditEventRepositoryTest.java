/*
 * Tests the repository rules that logging, reconciling and the API rest on: the search filters
 * and order, the counts per category, the guarded resolve and the purge.
 */
package access.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import access.AbstractTest;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each test runs in a transaction that is rolled back afterwards; within it, flush and clear are
 * needed before bulk queries and re-reads see the rows.
 */
@Transactional
class AuditEventRepositoryTest extends AbstractTest {

    /**
     * Whole seconds, so the ±60 s and ±1 s bounds below land exactly on stored times.
     */
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    @Autowired
    private AuditEventRepository auditEventRepository;

    /**
     * Every event gets the action ORGANISATION_UPDATED and an explicit createdAt, so order and
     * time windows are set by the test.
     */
    private AuditEvent event(Long organizationId, Long actorId, String actorName, AuditCategory category,
                             String targetName, Instant createdAt) {
        AuditEvent event = new AuditEvent();
        event.setOrganizationId(organizationId);
        event.setActorUserId(actorId);
        event.setActorName(actorName);
        event.setCategory(category);
        event.setAction(AuditAction.ORGANISATION_UPDATED);
        event.setTargetName(targetName);
        event.setCreatedAt(createdAt);
        return auditEventRepository.save(event);
    }

    @Test
    void searchFiltersAndOrder() {
        Long organizationId = organization().getId();
        AuditEvent older = event(organizationId, 1L, "Ada", AuditCategory.ACCESS, "Alpha", NOW.minusSeconds(60));
        AuditEvent tieFirst = event(organizationId, 2L, "Bob", AuditCategory.ACCESS, "Beta", NOW);
        AuditEvent tieSecond = event(organizationId, 1L, "Ada", AuditCategory.APPLICATION, "Gamma", NOW);
        // At exactly NOW+60, which equals the window's upper bound below.
        event(organizationId, 1L, "Ada", AuditCategory.ACCESS, "Late", NOW.plusSeconds(60));
        // Same time and actor but another organisation, so it must never appear.
        event(organization().getId(), 1L, "Ada", AuditCategory.ACCESS, "Other", NOW);
        List<AuditCategory> all = List.of(AuditCategory.values());
        Instant from = NOW.minusSeconds(60);
        Instant to = NOW.plusSeconds(60);

        // Newest first, and the two events at NOW come in reverse save order, so ties break by id
        // descending; "Late" at exactly `to` is left out while `older` at exactly `from` stays, so
        // the window includes `from` and excludes `to`.
        assertEquals(List.of(tieSecond.getId(), tieFirst.getId(), older.getId()),
                ids(auditEventRepository.search(organizationId, from, to, null, all, null, PageRequest.of(0, 10)).getContent()));
        // actorId 1 keeps Ada's events only, dropping `tieFirst`.
        assertEquals(List.of(tieSecond.getId(), older.getId()),
                ids(auditEventRepository.search(organizationId, from, to, 1L, all, null, PageRequest.of(0, 10)).getContent()));
        // A category list of ACCESS alone drops `tieSecond`.
        assertEquals(List.of(tieFirst.getId(), older.getId()), ids(auditEventRepository.search(organizationId, from, to,
                null, List.of(AuditCategory.ACCESS), null, PageRequest.of(0, 10)).getContent()));
        // The query is passed as a ready LIKE pattern; "%bob%" matches the actor name "Bob" and
        // "%gam%" the target name "Gamma", despite the differing case.
        assertEquals(List.of(tieFirst.getId()),
                ids(auditEventRepository.search(organizationId, from, to, null, all, "%bob%", PageRequest.of(0, 10)).getContent()));
        assertEquals(List.of(tieSecond.getId()),
                ids(auditEventRepository.search(organizationId, from, to, null, all, "%gam%", PageRequest.of(0, 10)).getContent()));
        // Page 1 of size 2 is the second page: of the three results in order, only `older` is left
        // for it.
        assertEquals(List.of(older.getId()),
                ids(auditEventRepository.search(organizationId, from, to, null, all, null, PageRequest.of(1, 2)).getContent()));
    }

    @Test
    void countByCategory() {
        Long organizationId = organization().getId();
        event(organizationId, 1L, "Ada", AuditCategory.ACCESS, "A", NOW);
        event(organizationId, 2L, "Bob", AuditCategory.ACCESS, "B", NOW);
        event(organizationId, 1L, "Ada", AuditCategory.APPLICATION, "C", NOW);
        // Thirty days old, so outside the ±1 s window below; APPLICATION therefore counts 1, and
        // categories with no events get no row.
        event(organizationId, 1L, "Ada", AuditCategory.APPLICATION, "D", NOW.minus(30, ChronoUnit.DAYS));

        assertEquals(Map.of(AuditCategory.ACCESS, 2L, AuditCategory.APPLICATION, 1L),
                counts(auditEventRepository.countByCategory(organizationId, NOW.minusSeconds(1), NOW.plusSeconds(1), null)));
        // actorId 2 limits the count to Bob's single ACCESS event.
        assertEquals(Map.of(AuditCategory.ACCESS, 1L),
                counts(auditEventRepository.countByCategory(organizationId, NOW.minusSeconds(1), NOW.plusSeconds(1), 2L)));
    }

    @Test
    void resolveOnlyOnce() {
        AuditEvent event = event(organization().getId(), 1L, "Ada", AuditCategory.PENDING, "A", NOW);
        event.setStatus(AuditStatus.PENDING);
        // saveAndFlush writes the PENDING status so that the bulk update below finds it in the
        // database.
        auditEventRepository.saveAndFlush(event);

        // The first resolve changes one row; the second, with another status, changes none, and
        // the stored status stays APPLIED, so an event resolves only once.
        assertEquals(1, auditEventRepository.resolve(event.getId(), AuditStatus.APPLIED, NOW));
        assertEquals(0, auditEventRepository.resolve(event.getId(), AuditStatus.REJECTED, NOW));
        // clear drops the cached entity, so findById reads the row the bulk update wrote rather
        // than the stale copy.
        entityManager.clear();
        assertEquals(AuditStatus.APPLIED, auditEventRepository.findById(event.getId()).orElseThrow().getStatus());
    }

    @Test
    void purgeOnlyOldEventsOfTheOrganization() {
        Long organizationId = organization().getId();
        Long otherId = organization().getId();
        // 800 days old against a cutoff of 730 days, so only this event of the organisation should
        // be deleted; the other organisation's equally old event must stay.
        event(organizationId, 1L, "Ada", AuditCategory.ACCESS, "Old", NOW.minus(800, ChronoUnit.DAYS));
        AuditEvent recent = event(organizationId, 1L, "Ada", AuditCategory.ACCESS, "New", NOW);
        AuditEvent otherOld = event(otherId, 1L, "Ada", AuditCategory.ACCESS, "Old", NOW.minus(800, ChronoUnit.DAYS));
        // Flushed so that the bulk delete sees the inserted rows.
        auditEventRepository.flush();

        assertEquals(1, auditEventRepository.purge(organizationId, NOW.minus(730, ChronoUnit.DAYS)));
        entityManager.clear();
        assertEquals(List.of(recent.getId()), ids(auditEventRepository.findAll().stream()
                .filter(event -> organizationId.equals(event.getOrganizationId())).toList()));
        assertEquals(true, auditEventRepository.existsById(otherOld.getId()));
    }

    private static List<Long> ids(List<AuditEvent> events) {
        return events.stream().map(AuditEvent::getId).toList();
    }

    /**
     * Each row is [category, count].
     */
    private static Map<Object, Object> counts(List<Object[]> rows) {
        return rows.stream().collect(Collectors.toMap(row -> row[0], row -> row[1]));
    }
}
