/*
 * The kinds of change request that Manage runs; stored by constant name on audit events and
 * compared with Manage's own requestType.
 */
package access.manage;

public enum RequestType {

    ChangeRequest,
    LinkRequest,
    UnlinkRequest,
    ProductionStatusRequest
}
