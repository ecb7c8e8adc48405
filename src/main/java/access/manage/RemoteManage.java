/*
 * The program's own HTTP client for Manage, at the configured URL with basic authentication:
 * GET /change-requests/{type}/{id} lists an entity's open change requests, GET /entities/{type}/{id}
 * returns the entity with its data.
 */
package access.manage;

import access.model.Connection;
import access.model.EntityType;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * A Spring bean that makes every Manage call as a blocking GET through one RestClient, which is
 * built once in the constructor.
 */
@Component
public class RemoteManage implements Manage {

    private final RestClient restClient;

    /**
     * The settings manage.url, manage.user and manage.password must all resolve at start-up or the
     * bean cannot be created; the tests replace manage.url with their local server.
     */
    public RemoteManage(RestClient.Builder builder, @Value("${manage.url}") String url,
                        @Value("${manage.user}") String user, @Value("${manage.password}") String password) {
        // defaultHeaders puts the basic-authentication header on every request, so no call below
        // sets credentials itself.
        this.restClient = builder.baseUrl(url).defaultHeaders(headers -> headers.setBasicAuth(user, password)).build();
    }

    @Override
    public List<Map<String, Object>> getChangeRequests(Connection connection) {
        // The connection's protocol is used as the entity type in the path: protocol saml20_sp
        // with identifier sp-1 asks for /change-requests/saml20_sp/sp-1.
        return changeRequests(connection.getProtocol(), connection.getManageIdentifier());
    }

    @Override
    public List<Map<String, Object>> getChangeRequestsIdentityProvider(Map<String, Object> identityProvider) {
        // The map's "id" entry must be a String, or the cast throws ClassCastException.
        return changeRequests(EntityType.saml20_idp, (String) identityProvider.get("id"));
    }

    @Override
    public Map<String, Object> providerByManageIdentifier(EntityType entityType, String manageIdentifier) {
        // retrieve() turns a 4xx or 5xx answer into an exception, not into an empty map.
        return restClient.get().uri("/entities/{type}/{id}", entityType.name(), manageIdentifier)
                .retrieve().body(new ParameterizedTypeReference<>() {
                });
    }

    /**
     * entityType.name() goes into the path, so the enum constants must match Manage's type names.
     */
    private List<Map<String, Object>> changeRequests(EntityType entityType, String manageIdentifier) {
        return restClient.get().uri("/change-requests/{type}/{id}", entityType.name(), manageIdentifier)
                .retrieve().body(new ParameterizedTypeReference<>() {
                });
    }
}
