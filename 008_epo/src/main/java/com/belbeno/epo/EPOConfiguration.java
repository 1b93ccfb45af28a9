/*
 * Immutable settings that Client reads when building its HTTP client: the credentials, host, port
 * and whether untrusted servers are allowed.
 */
package com.belbeno.epo;

import java.util.Objects;

/**
 * EPO client configuration
 */
public class EPOConfiguration {

    public EPOConfiguration(String username, String password, String hostname, int port, boolean allowUntrusted) {
        m_username = username;
        m_password = password;
        m_hostname = hostname;
        m_port = port;
        m_allowUntrusted = allowUntrusted;
    }

    public String getUsername() {
        return m_username;
    }

    public String getPassword() {
        return m_password;
    }

    public String getHostname() {
        return m_hostname;
    }

    public int getPort() {
        return m_port;
    }

    public boolean allowUntrusted() {
        return m_allowUntrusted;
    }

    /**
     * The password is left out of both equals and hashCode, so configurations that differ only in
     * password are equal and hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EPOConfiguration)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        final EPOConfiguration other = (EPOConfiguration) obj;
        // The port and flag are autoboxed here, which gives the same result as comparing the
        // primitive values directly.
        return Objects.equals(m_username, other.m_username)
                && Objects.equals(m_hostname, other.m_hostname)
                && Objects.equals(m_port, other.m_port)
                && Objects.equals(m_allowUntrusted, other.m_allowUntrusted);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_username, m_hostname, m_port, m_allowUntrusted);
    }

    private final String m_username;
    private final String m_password;
    private final String m_hostname;
    private final int m_port;
    private final boolean m_allowUntrusted;
}
