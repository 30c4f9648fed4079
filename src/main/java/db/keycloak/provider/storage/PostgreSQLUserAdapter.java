/*
 * Wraps one backend username as a read-only Keycloak user. The credential manager it returns sends
 * password checks on to the provider's isValid. The attribute map copies the email and name
 * getters into the keys that the user profile reads.
 */
package db.keycloak.provider.storage;

import java.util.List;
import java.util.Map;

import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.credential.UserCredentialManager;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.SubjectCredentialManager;
import org.keycloak.models.UserModel;
import org.keycloak.storage.adapter.AbstractUserAdapter;

/**
 * Backend API 사용자를 Keycloak UserModel로 표현하는 읽기 전용 어댑터
 */
public class PostgreSQLUserAdapter extends AbstractUserAdapter {

    protected final String username;

    public PostgreSQLUserAdapter(KeycloakSession session, RealmModel realm, ComponentModel model, String username) {
        super(session, realm, model);
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public SubjectCredentialManager credentialManager() {
        // 비밀번호 검증이 provider의 isValid까지 전달되도록 함
        return new UserCredentialManager(session, realm, this);
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        // Keycloak 26 user profile은 attributes에서 email, firstName, lastName을 읽음
        MultivaluedHashMap<String, String> attributes = new MultivaluedHashMap<>(super.getAttributes());
        // add appends to any list that super.getAttributes() already holds under the key instead
        // of replacing it. The values come from the getters, so a subclass that overrides getEmail
        // or the name getters changes what appears here.
        attributes.add(UserModel.EMAIL, getEmail());
        attributes.add(UserModel.FIRST_NAME, getFirstName());
        attributes.add(UserModel.LAST_NAME, getLastName());
        return attributes;
    }
}
