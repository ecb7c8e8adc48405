/*
 * Queries and bulk changes on the audit log, each one scoped to a single organisation id. The
 * timeline and the category counts read a half-open period, with from inclusive and to exclusive.
 * resolve and purge change rows directly in the database rather than through loaded entities, so
 * entities already in memory keep their old values.
 */
package access.audit;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * In search the query value goes into LIKE unchanged while the names are lowercased, so a caller
 * must pass it lowercased and with its own % wildcards; ordering by id after createdAt keeps pages
 * stable when timestamps tie. countByCategory returns [category, count] rows and omits categories
 * with no events. resolve returns 1 only when the row was still PENDING, else 0. purge is a native
 * DELETE with LIMIT, so removing more than 1000 rows takes repeated calls. actors is distinct on
 * the id and name pair, so a renamed user appears once per name.
 */
@Repository
public interface AuditEventRepository extends JpaRepository<AuditEvent, Long> {

    /**
     * The filtered timeline, newest first. The text search only targets the
     * target and actor names, not the details json.
     */
    @Query("""
            SELECT e FROM audit_events e
            WHERE e.organizationId = :organizationId AND e.createdAt >= :from AND e.createdAt < :to
              AND (:actorId IS NULL OR e.actorUserId = :actorId)
              AND e.category IN :categories
              AND (:query IS NULL OR LOWER(e.targetName) LIKE :query OR LOWER(e.actorName) LIKE :query)
            ORDER BY e.createdAt DESC, e.id DESC
            """)
    Page<AuditEvent> search(@Param("organizationId") Long organizationId,
                            @Param("from") Instant from,
                            @Param("to") Instant to,
                            @Param("actorId") Long actorId,
                            @Param("categories") Collection<AuditCategory> categories,
                            @Param("query") String query,
                            Pageable pageable);

    /**
     * The number of events per category over the whole period, optionally
     * for a single actor. Always over all categories.
     */
    @Query("""
            SELECT e.category, COUNT(e) FROM audit_events e
            WHERE e.organizationId = :organizationId AND e.createdAt >= :from AND e.createdAt < :to
              AND (:actorId IS NULL OR e.actorUserId = :actorId)
            GROUP BY e.category
            """)
    List<Object[]> countByCategory(@Param("organizationId") Long organizationId,
                                   @Param("from") Instant from,
                                   @Param("to") Instant to,
                                   @Param("actorId") Long actorId);

    /* Used by the reconciler to check the outcome of open events with Manage */
    List<AuditEvent> findByOrganizationIdAndStatus(Long organizationId, AuditStatus status);

    /**
     * A derived count of an organisation's events in one status, for example how many change
     * requests are still PENDING.
     */
    long countByOrganizationIdAndStatus(Long organizationId, AuditStatus status);

    /**
     * The actual closing of an open change request. Guarded on PENDING, so
     * two concurrent refreshes can not both declare the same request
     * resolved.
     */
    @Modifying
    @Query("UPDATE audit_events e SET e.status = :status, e.resolvedAt = :resolvedAt"
            + " WHERE e.id = :id AND e.status = access.audit.AuditStatus.PENDING")
    int resolve(@Param("id") Long id,
                @Param("status") AuditStatus status,
                @Param("resolvedAt") Instant resolvedAt);

    /**
     * Deletes at most 1000 expired events per call.
     */
    @Modifying
    @Query(value = "DELETE FROM audit_events WHERE organization_id = ?1 AND created_at < ?2 LIMIT 1000",
            nativeQuery = true)
    int purge(Long organizationId, Instant createdBefore);

    /**
     * The distinct actors in the log of an organisation, ordered by name.
     */
    @Query("""
            SELECT DISTINCT e.actorUserId, e.actorName FROM audit_events e
            WHERE e.organizationId = :organizationId AND e.actorUserId IS NOT NULL
            ORDER BY e.actorName
            """)
    List<Object[]> actors(@Param("organizationId") Long organizationId);
}
