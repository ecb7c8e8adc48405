/*
 * Maps one row of the users table: a person known by the subject identifier that sign-in passes,
 * with the organisations in which they are a member.
 */
package access.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity(name = "users")
@Getter
@Setter
@NoArgsConstructor
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The subject identifier of the sign-in service
     */
    @Column(unique = true)
    private String sub;

    @Column
    private String name;

    @Column
    private String email;

    @OneToMany(mappedBy = "user")
    private Set<OrganizationMembership> organizationMemberships = new HashSet<>();
}
