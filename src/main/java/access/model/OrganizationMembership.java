/*
 * Maps one row of the organization_memberships table: a user's membership of an organisation and
 * the authority it gives.
 */
package access.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One user's standing in one organisation; UserAccessRights walks a user's memberships and checks
 * these rows' organisation and authority to decide 403 answers.
 */
@Entity(name = "organization_memberships")
@Getter
@Setter
@NoArgsConstructor
public class OrganizationMembership {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;

    /**
     * Stored by constant name, so renaming a constant breaks stored rows, while compareTo ranks by
     * declaration order.
     */
    @Enumerated(EnumType.STRING)
    @Column
    private Authority authority;
}
