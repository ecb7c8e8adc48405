/*
 * The standing of a member in an organisation, from low to high.
 */
package access.model;

public enum Authority {

    MEMBER,
    ADMIN
}
