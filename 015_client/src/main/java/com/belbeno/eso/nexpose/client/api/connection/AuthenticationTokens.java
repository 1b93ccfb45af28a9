/*
 * Tokens are collected in a mutable builder and copied into a read-only map on build. Later
 * changes to the builder therefore never reach instances that were already built.
 */
package com.belbeno.eso.nexpose.client.api.connection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Named credential values, e.g. a user name and a password. A value may be null when only some
 * of the tokens are known.
 */
public final class AuthenticationTokens {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * A later token with the same key replaces the earlier one.
         */
        public Builder addToken(final String key, final String value) {
            // Keys must be non-null. Values may be null, which HashMap accepts.
            m_tokens.put(Objects.requireNonNull(key, "The token key cannot be null"), value);
            return this;
        }

        public AuthenticationTokens build() {
            return new AuthenticationTokens(m_tokens);
        }

        private Builder() {}

        private final Map<String, String> m_tokens = new HashMap<>();
    }

    private AuthenticationTokens(final Map<String, String> tokens) {
        // Because of the copy, a builder can be reused: build, then add a token, then build again
        // gives two separate token sets.
        m_tokens = Collections.unmodifiableMap(new HashMap<>(tokens));
    }

    private final Map<String, String> m_tokens;
}
