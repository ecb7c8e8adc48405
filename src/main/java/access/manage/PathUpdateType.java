/*
 * Whether a change request adds its path updates to an entity or removes them.
 */
package access.manage;

public enum PathUpdateType {

    ADDITION,
    REMOVAL
}
