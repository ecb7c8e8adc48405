/*
 * Reads the parts of Manage's entity maps.
 */
package access.manage;

import java.util.Map;

public final class ManageData {

    private ManageData() {
    }

    /**
     * The data map of a Manage entity, empty when it has none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getData(Map<String, Object> provider) {
        Object data = provider == null ? null : provider.get("data");
        return data instanceof Map ? (Map<String, Object>) data : Map.of();
    }
}
