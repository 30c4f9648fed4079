/*
 * Registers the provider with Keycloak under a fixed ID and builds one
 * PostgreSQLUserStorageProvider on each create call, using the component's stored configuration.
 * The two configuration keys are shared between create, which reads them, and getConfigProperties,
 * which declares them with labels and defaults for the admin form.
 */
package db.keycloak.provider.storage;

import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;
import org.keycloak.storage.UserStorageProviderFactory;

public class PostgreSQLUserStorageProviderFactory
        implements UserStorageProviderFactory<PostgreSQLUserStorageProvider> {

    private static final Logger logger = Logger.getLogger(PostgreSQLUserStorageProviderFactory.class);

    /**
     * getId returns this value, which is the ID this factory's provider type is known by.
     */
    public static final String PROVIDER_ID = "postgresql-api-user-storage-provider";

    // Configuration keys
    protected static final String CONFIG_KEY_API_URL = "apiUrl";
    protected static final String CONFIG_KEY_SSL_VERIFY = "sslVerify";

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public PostgreSQLUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        logger.infof("Creating PostgreSQL API User Storage Provider for component: %s", model.getName());

        // getFirst returns null when the key has never been set. A null apiUrl then throws a
        // NullPointerException at endsWith in the provider constructor.
        String apiUrl = model.getConfig().getFirst(CONFIG_KEY_API_URL);
        String sslVerify = model.getConfig().getFirst(CONFIG_KEY_SSL_VERIFY);
        // Verification is on when the setting is absent. Otherwise parseBoolean returns true only
        // for "true" in any letter case, so "yes" or "1" turn verification off.
        boolean verifySsl = sslVerify == null || Boolean.parseBoolean(sslVerify);

        return new PostgreSQLUserStorageProvider(session, model, apiUrl, verifySsl);
    }

    @Override
    public String getHelpText() {
        return "PostgreSQL User Storage Provider via REST API - Connects to Backend API for user authentication";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // The declared defaults only prefill the form. create never applies them, which is why it
        // handles a missing sslVerify itself.
        return ProviderConfigurationBuilder.create()
                .property()
                .name(CONFIG_KEY_API_URL)
                .label("Backend API URL")
                .helpText("DB 서버 API 주소")
                .type(ProviderConfigProperty.STRING_TYPE)
                .defaultValue("https://localhost:18890")
                .add()
                .property()
                .name(CONFIG_KEY_SSL_VERIFY)
                .label("SSL Verification")
                .helpText("Enable SSL certificate verification")
                .type(ProviderConfigProperty.BOOLEAN_TYPE)
                .defaultValue("true")
                .add()
                .build();
    }

}
