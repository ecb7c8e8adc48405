/*
 * Access checks shared by the API controllers: a user must hold a given authority, or a higher
 * one, in an organisation.
 */
package access.api;

import access.model.Authority;
import access.model.Organization;
import access.model.User;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public interface UserAccessRights {

    /**
     * Refuses (403) a user who is not a member of the organisation with at least the authority.
     */
    default void confirmOrganizationMembership(User user, Organization organization, Authority authority) {
        boolean allowed = user.getOrganizationMemberships().stream()
                .anyMatch(membership -> membership.getOrganization().getId().equals(organization.getId())
                        && membership.getAuthority().compareTo(authority) >= 0);
        if (!allowed) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "No " + authority + " of organization " + organization.getId());
        }
    }
}
