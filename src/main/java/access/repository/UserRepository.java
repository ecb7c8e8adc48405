/*
 * Reads and stores users; sign-in finds them by subject identifier.
 */
package access.repository;

import access.model.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {

    Optional<User> findBySub(String sub);
}
