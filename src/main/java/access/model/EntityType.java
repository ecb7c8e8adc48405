/*
 * The types of entity that Manage holds; the constant names are Manage's own type names.
 */
package access.model;

public enum EntityType {

    saml20_idp,
    saml20_sp,
    oidc10_rp
}
