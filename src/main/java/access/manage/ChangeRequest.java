/*
 * A change request sent to Manage for one entity: what changes (path updates, added or removed),
 * of which kind, on which entity.
 */
package access.manage;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ChangeRequest {

    private String ticketKey;

    private PathUpdateType pathUpdateType;

    private Map<String, Object> pathUpdates;

    private RequestType requestType;

    /**
     * The Manage identifier of the entity
     */
    private String metaDataId;

    /**
     * The name of the entity's {@link access.model.EntityType}
     */
    private String type;
}
