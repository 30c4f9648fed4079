/*
 * Looks up users and checks passwords for Keycloak by calling a backend HTTP API rather than
 * reading a local store. The constructor trims the base URL and builds one HTTP client, which
 * every lookup and password check reuses until close() releases it. Username and ID lookups send
 * GET requests, parse a 200 JSON reply, and wrap it in an anonymous PostgreSQLUserAdapter subclass
 * whose getters return the parsed fields. Any other outcome yields null. A password check hashes
 * the entered password to lowercase hex SHA-256 through the BouncyCastle provider registered in
 * the static block, posts it with the username, and returns the reply's "authenticated" flag.
 */
package db.keycloak.provider.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.storage.StorageId;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;

public class PostgreSQLUserStorageProvider implements UserStorageProvider, UserLookupProvider, CredentialInputValidator {

    private static final Logger logger = Logger.getLogger(PostgreSQLUserStorageProvider.class);

    /**
     * These fields are set once in the constructor and shared by every request this instance
     * makes. The httpClient is owned here and released only in close().
     */
    protected KeycloakSession session;
    protected ComponentModel model;
    protected CloseableHttpClient httpClient;
    protected ObjectMapper objectMapper;
    protected String apiUrl;

    static {
        // BouncyCastle Provider 등록
        Security.addProvider(new BouncyCastleProvider());
    }

    public PostgreSQLUserStorageProvider(KeycloakSession session, ComponentModel model, String apiUrl,
            boolean verifySsl) {
        this.session = session;
        this.model = model;
        // URL에 trailing slash가 있으면 제거
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        this.objectMapper = new ObjectMapper();
        this.httpClient = createHttpClient(verifySsl);
    }

    /**
     * Returns HttpClients.createDefault() when verifySsl is true. Otherwise it builds a client
     * whose pooled connection manager uses a custom SSL socket factory. If building that context
     * throws, the exception is logged and the default client is returned, so the constructor never
     * fails at this step.
     */
    private CloseableHttpClient createHttpClient(boolean verifySsl) {
        try {
            if (!verifySsl) {
                // SSL 검증 비활성화
                SSLContext sslContext = SSLContextBuilder.create()
                        .loadTrustMaterial((chain, authType) -> true)
                        .build();

                SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
                        sslContext,
                        (hostname, sslSession) -> true);

                return HttpClients.custom()
                        .setConnectionManager(
                                PoolingHttpClientConnectionManagerBuilder.create()
                                        .setSSLSocketFactory(sslSocketFactory)
                                        .build())
                        .build();
            } else {
                return HttpClients.createDefault();
            }
        } catch (Exception e) {
            logger.error("Failed to create HTTP client", e);
            return HttpClients.createDefault();
        }
    }

    @Override
    public void close() {
        // An IOException while closing is logged and swallowed, so closing the provider never
        // throws.
        try {
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (IOException e) {
            logger.error("Error closing HTTP client", e);
        }
    }

    @Override
    public UserModel getUserByUsername(RealmModel realm, String username) {
        logger.infof("Looking up user by username: %s", username);

        // The username is URL-encoded as UTF-8, so "a b" becomes "a+b". String.valueOf turns a
        // null username into the text "null" rather than throwing.
        String url = apiUrl + "/api/users/by-username?username="
                + URLEncoder.encode(String.valueOf(username), StandardCharsets.UTF_8);
        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", "application/json");

        // Try-with-resources closes the response after the body has been fully read, so the
        // connection goes back to the client.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getCode();

            // Only a 200 reply is parsed. A 404 or any other status returns null, meaning this
            // provider found no user.
            if (statusCode == 200) {
                String responseBody = new String(response.getEntity().getContent().readAllBytes(),
                        StandardCharsets.UTF_8);
                JsonNode userNode = objectMapper.readTree(responseBody);
                return createUserModel(realm, userNode);
            } else if (statusCode == 404) {
                logger.infof("User not found: %s", username);
                return null;
            } else {
                logger.warnf("Unexpected response code %d for user lookup: %s", statusCode, username);
                return null;
            }
        } catch (Exception e) {
            logger.errorf(e, "Error looking up user by username: %s", e.getMessage());
            return null;
        }
    }

    @Override
    public UserModel getUserById(RealmModel realm, String id) {
        logger.infof("Looking up user by ID: %s", id);

        // Keycloak IDs for federated users look like "f:<componentId>:<externalId>".
        // StorageId.externalId strips the prefix so the backend receives its own ID, which mirrors
        // the keycloakId built in createUserModel.
        String externalId = StorageId.externalId(id);
        String url = apiUrl + "/api/users/by-id?id="
                + URLEncoder.encode(String.valueOf(externalId), StandardCharsets.UTF_8);
        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", "application/json");

        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getCode();

            if (statusCode == 200) {
                String responseBody = new String(response.getEntity().getContent().readAllBytes(),
                        StandardCharsets.UTF_8);
                JsonNode userNode = objectMapper.readTree(responseBody);
                return createUserModel(realm, userNode);
            } else if (statusCode == 404) {
                logger.infof("User not found by ID: %s", externalId);
                return null;
            } else {
                logger.warnf("Unexpected response code %d for user lookup by ID: %s", statusCode, externalId);
                return null;
            }
        } catch (Exception e) {
            logger.errorf(e, "Error looking up user by ID: %s", externalId);
            return null;
        }
    }

    @Override
    public UserModel getUserByEmail(RealmModel realm, String email) {
        // Always returns null, so a lookup by email never finds a user through this provider.
        logger.infof("Looking up user by email: %s", email);
        // 이메일로 사용자 조회는 지원하지 않음
        return null;
    }

    /**
     * Each field is read once into a final local that the anonymous adapter captures, so later
     * getter calls never touch the JSON again. "username" is required: if it is missing, get
     * returns null and asText throws, and the calling lookup catches this. When "id" is absent,
     * the username serves as the ID.
     */
    private UserModel createUserModel(RealmModel realm, JsonNode userNode) {
        final String username = userNode.get("username").asText();
        final String userId = userNode.has("id") ? userNode.get("id").asText() : username;
        // A field that is absent or JSON null maps to null. A present value is converted with
        // asText, so the number 5 becomes "5".
        final String email = userNode.has("email") && !userNode.get("email").isNull()
                ? userNode.get("email").asText()
                : null;
        final String firstName = userNode.has("firstName") && !userNode.get("firstName").isNull()
                ? userNode.get("firstName").asText()
                : null;
        final String lastName = userNode.has("lastName") && !userNode.get("lastName").isNull()
                ? userNode.get("lastName").asText()
                : null;
        // emailVerified defaults to false and enabled defaults to true when the field is missing
        // or null. asBoolean yields false for values it cannot read as booleans, such as the
        // string "yes".
        final Boolean emailVerified = userNode.has("emailVerified") && !userNode.get("emailVerified").isNull()
                ? userNode.get("emailVerified").asBoolean()
                : false;
        final Boolean enabled = userNode.has("enabled") && !userNode.get("enabled").isNull()
                ? userNode.get("enabled").asBoolean()
                : true;

        return new PostgreSQLUserAdapter(session, realm, model, username) {
            @Override
            public String getId() {
                // Combines this component's ID with the backend ID. For example, component "abc"
                // and id "42" give "f:abc:42", which getUserById later reduces back to "42".
                return StorageId.keycloakId(model, userId);
            }

            @Override
            public String getUsername() {
                return username;
            }

            @Override
            public String getEmail() {
                return email;
            }

            @Override
            public String getFirstName() {
                return firstName;
            }

            @Override
            public String getLastName() {
                return lastName;
            }

            @Override
            public boolean isEmailVerified() {
                return emailVerified != null && emailVerified;
            }

            @Override
            public boolean isEnabled() {
                return enabled == null || enabled;
            }
        };
    }

    /**
     * SHA-256으로 비밀번호를 해싱하고 메모리 정리를 보장
     * 
     * @param plainPassword 평문 비밀번호
     * @return SHA-256 해시된 비밀번호 (hex string)
     */
    private char[] hashPasswordWithSHA256(String plainPassword) {
        // hashBytes is declared outside the try block so the finally block can zero it on both
        // success and failure.
        byte[] hashBytes = null;
        try {
            // BC Provider를 사용하여 SHA-256 해시 생성
            MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
            // Hashes the UTF-8 bytes of the password. "BC" names the provider added in the static
            // block, and getInstance throws if that provider is not registered. A null password
            // throws at getBytes and ends up in the catch below.
            hashBytes = digest.digest(plainPassword.getBytes(StandardCharsets.UTF_8));

            // char[]로 직접 hex 변환
            char[] hexChars = new char[hashBytes.length * 2];
            // Each byte becomes two lowercase hex digits, high nibble first, giving 64 characters
            // for 32 bytes. For example, byte -81 masks to v=175, 175>>>4=10 gives 'a', and
            // 175&0x0F=15 gives 'f', so the pair is "af".
            for (int i = 0; i < hashBytes.length; i++) {
                int v = hashBytes[i] & 0xFF;
                hexChars[i * 2] = Character.forDigit(v >>> 4, 16);
                hexChars[i * 2 + 1] = Character.forDigit(v & 0x0F, 16);
            }
            return hexChars;
        } catch (Exception e) {
            logger.errorf("Error hashing password with SHA256: %s", e.getMessage());
            // Every hashing failure is rethrown unchecked. isValid catches it and reports the
            // password as invalid.
            throw new RuntimeException("Failed to hash password", e);
        } finally {
            // 해시 바이트 배열 메모리 정리
            if (hashBytes != null) {
                Arrays.fill(hashBytes, (byte) 0);
            }
        }
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        // Only the "password" type is supported. isConfiguredFor reports every user as configured
        // for it without asking the backend.
        return "password".equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        return supportsCredentialType(credentialType);
    }

    /**
     * 사용자 비밀번호를 외부 API를 통해 검증
     * 
     * @param realm      렐름 모델
     * @param user       사용자 모델
     * @param input      자격 증명 입력 (비밀번호)
     * @return           인증 성공 여부 true/false
     */
    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        logger.infof("Validating password for user: %s", user.getUsername());

        // The type is checked before any hashing or network call, so other credential types are
        // rejected locally.
        if (!supportsCredentialType(input.getType())) {
            logger.infof("PW Type Invalid");
            return false;
        }

        String url = apiUrl + "/api/users/auth";
        HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");

        char[] hashedPassword = null;
        String jsonBody = null;
        
        try {
            // SHA-256으로 비밀번호 해싱
            hashedPassword = hashPasswordWithSHA256(input.getChallengeResponse());
            String hashedPasswordStr = new String(hashedPassword);
            logger.infof("Password hashed with SHA256 for user %s", user.getUsername());

            // 사용자 이름 및 해시된 비밀번호와 함께 JSON 문자열 생성
            jsonBody = objectMapper.createObjectNode()
                    .put("username", user.getUsername())
                    .put("password", hashedPasswordStr)
                    .toString();
            
            // JSON 페이로드 추가
            request.setEntity(new StringEntity(jsonBody, StandardCharsets.UTF_8));

            // 비밀번호 및 JSON 문자열 메모리 정리
            Arrays.fill(hashedPassword, '\0');
            // Nulling hashedPassword after zeroing it tells the finally block there is nothing
            // left to clear on the normal path.
            hashedPassword = null;
            jsonBody = null;

            // Try-with-resources closes the response on every return path, including a parse
            // failure.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getCode();

                // Only a 200 reply whose "authenticated" field reads as true succeeds. If that
                // field is missing, get returns null and the call throws, which the outer catch
                // turns into false. Any other status returns false without reading the body.
                if (statusCode == 200) {
                    String responseBody = new String(response.getEntity().getContent().readAllBytes(),
                            StandardCharsets.UTF_8);
                    JsonNode authResponse = objectMapper.readTree(responseBody);
                    boolean authenticated = authResponse.get("authenticated").asBoolean();

                    logger.infof("Password validation result for user %s: %s", user.getUsername(), authenticated);
                    return authenticated;
                } else {
                    logger.warnf("Authentication failed for user %s with status code: %d", user.getUsername(),
                            statusCode);
                    return false;
                }
            }
        } catch (Exception e) {
            // Hashing, network and parsing failures all end here as false, so a backend outage
            // looks the same as a wrong password.
            logger.errorf(e, "Error validating password: %s", e.getMessage());
            return false;
        } finally {
            // finally 블록에서도 비밀번호 메모리 정리
            if (hashedPassword != null) {
                // This runs only when an exception was thrown after hashing but before the
                // normal-path zeroing, for example while building the JSON.
                Arrays.fill(hashedPassword, '\0');
                hashedPassword = null;
            }
            jsonBody = null; // 참조 해제 (GC가 처리)
        }
    }

}
