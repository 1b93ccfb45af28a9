/*
 * A builder gathers the fields one setter at a time, and build copies them into a new instance. A
 * builder can therefore be changed and built again without touching earlier results. Only the silo
 * id and the locale are exposed through getters.
 */
package com.belbeno.eso.nexpose.client.api.connection;

import java.util.Locale;

/**
 * Immutable description of whom a client talks to: the silo every call is bound to, the locale of
 * the texts the console returns, and the console's address and credentials. Fields never given to
 * the builder stay null (port 0).
 */
public final class NexposeClientConnectionDetails {

    public static Builder builder() {
        return new Builder();
    }

    public String getSiloId() {
        return m_siloId;
    }

    public Locale getLocale() {
        return m_locale;
    }

    public static final class Builder {

        /**
         * No setter checks its argument. Null values, and a port of zero or below, are stored as
         * given.
         */
        public Builder silo(final String siloId) {
            m_siloId = siloId;
            return this;
        }

        public Builder networkAddress(final String networkAddress) {
            m_networkAddress = networkAddress;
            return this;
        }

        public Builder port(final int port) {
            m_port = port;
            return this;
        }

        public Builder locale(final Locale locale) {
            m_locale = locale;
            return this;
        }

        public Builder authentication(final Authentication authentication) {
            m_authentication = authentication;
            return this;
        }

        /**
         * Each call creates a new instance from the builder's current values, so calling it twice
         * gives two separate objects with equal field values.
         */
        public NexposeClientConnectionDetails build() {
            return new NexposeClientConnectionDetails(this);
        }

        private Builder() {}

        private String m_siloId;
        private String m_networkAddress;
        /**
         * Stays 0 when port is never called.
         */
        private int m_port;
        private Locale m_locale;
        private Authentication m_authentication;
    }

    /**
     * Reads the builder's private fields directly, which is allowed for a nested class; the
     * builder keeps no reference to the result.
     */
    private NexposeClientConnectionDetails(final Builder builder) {
        m_siloId = builder.m_siloId;
        m_networkAddress = builder.m_networkAddress;
        m_port = builder.m_port;
        m_locale = builder.m_locale;
        m_authentication = builder.m_authentication;
    }

    private final String m_siloId;
    private final String m_networkAddress;
    private final int m_port;
    private final Locale m_locale;
    private final Authentication m_authentication;
}
