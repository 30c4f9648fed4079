/*
 * Runs the provider against one HTTPS stub backend, started once for the class from
 * stubs/users.json. Each test builds a fresh provider through the registered factory, with a
 * chosen API URL and SSL-verify setting. The tests then check lookup by username and by Keycloak
 * id, password checks, refusal of the stub's self-signed certificate when verification is on, and
 * behaviour when nothing listens. Sessions and realms are passed as null throughout.
 */
package db.keycloak.provider.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.UserStorageProviderFactory;

import com.sun.net.httpserver.HttpsServer;

import backend.BackendApiStub;

class PostgreSQLUserStorageProviderTest {

    private static HttpsServer backend;
    private static String backendUrl;

    @BeforeAll
    static void startBackend() throws Exception {
        // Port 0 lets the OS pick a free port, so the real port is read back from the bound
        // address on the next line.
        backend = BackendApiStub.start(0, Path.of("stubs/users.json"));
        backendUrl = "https://localhost:" + backend.getAddress().getPort();
    }

    @AfterAll
    static void stopBackend() {
        backend.stop(0);
    }

    private static PostgreSQLUserStorageProvider provider(String apiUrl, String sslVerify) {
        ComponentModel model = new ComponentModel();
        model.setId("component-1");
        model.setName("backend");
        model.getConfig().putSingle(PostgreSQLUserStorageProviderFactory.CONFIG_KEY_API_URL, apiUrl);
        model.getConfig().putSingle(PostgreSQLUserStorageProviderFactory.CONFIG_KEY_SSL_VERIFY, sslVerify);
        // Looking the factory up by PROVIDER_ID through ServiceLoader also checks that it is
        // registered as a service; the provider is created with a null session.
        for (UserStorageProviderFactory<?> factory : ServiceLoader.load(UserStorageProviderFactory.class)) {
            if (PostgreSQLUserStorageProviderFactory.PROVIDER_ID.equals(factory.getId())) {
                return (PostgreSQLUserStorageProvider) factory.create(null, model);
            }
        }
        throw new AssertionError("factory not registered");
    }

    @Test
    void findsUserByUsername() {
        // The trailing slash here, absent from the other calls, checks that both URL forms reach
        // the same endpoints.
        UserModel user = provider(backendUrl + "/", "false").getUserByUsername(null, "alice");

        // Keycloak's federated id form f:<component id>:<external id>, here component-1 with
        // backend id 1.
        assertEquals("f:component-1:1", user.getId());
        assertEquals("alice", user.getUsername());
        assertEquals("Alice", user.getFirstName());
        assertEquals("Kim", user.getLastName());
        assertTrue(user.isEmailVerified());
        assertTrue(user.isEnabled());
        assertEquals(List.of("alice@example.com"), user.getAttributes().get(UserModel.EMAIL));
        assertEquals(List.of("Alice"), user.getAttributes().get(UserModel.FIRST_NAME));
        assertEquals(List.of("Kim"), user.getAttributes().get(UserModel.LAST_NAME));
        assertFalse(provider(backendUrl, "false").getUserByUsername(null, "carol").isEnabled());
        // An unknown username yields null rather than an exception.
        assertNull(provider(backendUrl, "false").getUserByUsername(null, "nobody"));
    }

    @Test
    void findsUserByKeycloakId() {
        PostgreSQLUserStorageProvider provider = provider(backendUrl, "false");
        // The id comes from a username lookup, so the round trip through getUserById is checked
        // without hard-coding it; 999 below is expected to be unknown.
        String id = provider.getUserByUsername(null, "bob").getId();

        UserModel user = provider.getUserById(null, id);
        assertEquals("bob", user.getUsername());
        assertEquals("bob@example.com", user.getEmail());
        assertFalse(user.isEmailVerified());
        assertNull(provider.getUserById(null, "f:component-1:999"));
    }

    @Test
    void validatesPasswordThroughBackend() {
        PostgreSQLUserStorageProvider provider = provider(backendUrl, "false");
        UserModel user = provider.getUserByUsername(null, "alice");

        assertTrue(provider.isValid(null, user, UserCredentialModel.password("alice-pass")));
        assertFalse(provider.isValid(null, user, UserCredentialModel.password("wrong")));
        // The right password sent as a TOTP credential must fail, so only the password type is
        // accepted.
        assertFalse(provider.isValid(null, user, UserCredentialModel.totp("alice-pass")));
    }

    @Test
    void verifiedSslRefusesSelfSignedBackend() {
        // Reads the SSL-verify default that the factory offers, so whatever that default is, it
        // must refuse the self-signed stub certificate just as an explicit true does.
        String offeredDefault = new PostgreSQLUserStorageProviderFactory().getConfigProperties().stream()
                .filter(property -> PostgreSQLUserStorageProviderFactory.CONFIG_KEY_SSL_VERIFY
                        .equals(property.getName()))
                .findFirst().orElseThrow().getDefaultValue().toString();

        assertNull(provider(backendUrl, "true").getUserByUsername(null, "alice"));
        assertNull(provider(backendUrl, offeredDefault).getUserByUsername(null, "alice"));
    }

    @Test
    void unreachableBackendFindsNothingAndRefusesPassword() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PostgreSQLUserStorageProvider provider = provider("https://localhost:" + closedPort, "false");
        // The user comes from the working backend, since the unreachable provider cannot find one.
        UserModel user = provider(backendUrl, "false").getUserByUsername(null, "alice");

        assertNull(provider.getUserByUsername(null, "alice"));
        assertFalse(provider.isValid(null, user, UserCredentialModel.password("alice-pass")));
    }
}
