/*
 * Immutable pairing of an authentication type with its tokens; both are required.
 */
package com.belbeno.eso.nexpose.client.api.connection;

import java.util.Objects;

/**
 * The kind of authentication and the tokens that go with it.
 */
public final class Authentication {

    public Authentication(final AuthenticationType authenticationType, final AuthenticationTokens authenticationTokens) {
        // A null for either argument fails here with the given message, so every instance holds
        // both.
        m_authenticationType = Objects.requireNonNull(authenticationType, "The authentication type cannot be null");
        m_authenticationTokens = Objects.requireNonNull(authenticationTokens, "The authentication tokens cannot be null");
    }

    private final AuthenticationType m_authenticationType;
    private final AuthenticationTokens m_authenticationTokens;
}
