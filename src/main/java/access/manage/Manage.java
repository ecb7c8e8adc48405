/*
 * The calls this program makes on Manage, the outside registry of services.
 */
package access.manage;

import access.model.Connection;
import access.model.EntityType;

import java.util.List;
import java.util.Map;

public interface Manage {

    /**
     * The open change requests of the entity behind a connection
     */
    List<Map<String, Object>> getChangeRequests(Connection connection);

    /**
     * The open change requests of an identity provider, given as a map with its id
     */
    List<Map<String, Object>> getChangeRequestsIdentityProvider(Map<String, Object> identityProvider);

    /**
     * The entity of that type and Manage identifier, with its data
     */
    Map<String, Object> providerByManageIdentifier(EntityType entityType, String manageIdentifier);
}
