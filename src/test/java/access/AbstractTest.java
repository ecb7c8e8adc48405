/*
 * Base of the tests: the program's own Spring context on MariaDB, with Manage answered by a local
 * HTTP server that serves what a test puts in manageResponses (path to JSON; anything else 404),
 * and helpers that store organisations and users.
 */
package access;

import access.model.Authority;
import access.model.Organization;
import access.model.OrganizationMembership;
import access.model.User;
import access.repository.OrganizationRepository;
import access.repository.UserRepository;

import com.sun.net.httpserver.HttpServer;

import jakarta.persistence.EntityManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A full application context with MockMvc; the Manage server below is static, so it outlives any
 * single test class.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class AbstractTest {

    /**
     * Concurrent because the server's thread reads it while the tests write to it; nothing here
     * removes entries, so earlier responses stay served.
     */
    protected static final Map<String, String> manageResponses = new ConcurrentHashMap<>();

    private static final HttpServer manage = startManage();

    @Autowired
    protected OrganizationRepository organizationRepository;

    @Autowired
    protected UserRepository userRepository;

    @Autowired
    protected EntityManager entityManager;

    @Autowired
    protected TransactionTemplate transactionTemplate;

    private static HttpServer startManage() {
        try {
            // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = manageResponses.get(exchange.getRequestURI().getPath());
                // An unknown path answers 404 with an empty JSON object, so RemoteManage gets an
                // error rather than an empty list.
                byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The length given is the UTF-8 byte count, which is what the header needs; the
                // character count differs for non-ASCII bodies.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            // A static initialiser cannot throw IOException, so it is wrapped; the test class then
            // fails to load.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void manageUrl(DynamicPropertyRegistry registry) {
        // The supplier sends manage.url to this server's actual port, so RemoteManage talks to it.
        registry.add("manage.url", () -> "http://127.0.0.1:" + manage.getAddress().getPort());
    }

    /**
     * A random suffix keeps names apart across tests that share one database.
     */
    protected Organization organization() {
        Organization organization = new Organization();
        organization.setName("Organization " + UUID.randomUUID());
        return organizationRepository.save(organization);
    }

    /**
     * A stored user with a unique subject, a member of the organisation when an authority is given.
     */
    protected User user(String name, Organization organization, Authority authority) {
        // The user and membership are persisted in a transaction of their own, so both are
        // committed before a MockMvc request looks the user up by sub.
        return transactionTemplate.execute(status -> {
            User user = new User();
            // A random subject keeps the unique sub column free of clashes.
            user.setSub(UUID.randomUUID().toString());
            user.setName(name);
            entityManager.persist(user);
            // With a null authority no membership is made and the organisation argument is not
            // used.
            if (authority != null) {
                OrganizationMembership membership = new OrganizationMembership();
                membership.setUser(user);
                membership.setOrganization(organization);
                membership.setAuthority(authority);
                entityManager.persist(membership);
            }
            // Only the membership side is persisted; the returned user's organizationMemberships
            // set is not filled in here.
            return user;
        });
    }
}
