/*
 * Reads and stores organisations.
 */
package access.repository;

import access.model.Organization;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Plain storage by id; the tests create organisations through save.
 */
@Repository
public interface OrganizationRepository extends JpaRepository<Organization, Long> {
}
