/*
 * Holds an asset's id, host name and address, with equality and hash code over all three, so
 * assets can be used as set elements and map keys.
 */
package com.belbeno.eso.nexpose.domain;

import java.util.Objects;

/**
 * An asset known to the console. Two instances are equal when id, host name and address all are.
 */
public class Asset {

    public Asset(final long assetID, final String hostname, final String ipAddress) {
        m_assetID = assetID;
        m_hostname = hostname;
        m_ipAddress = ipAddress;
    }

    public long getAssetID() {
        return m_assetID;
    }

    public String getHostname() {
        return m_hostname;
    }

    public String getIpAddress() {
        return m_ipAddress;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // Asset, which keeps equals symmetric.
        if (object == null || getClass() != object.getClass()) return false;
        final Asset that = (Asset) object;
        // Objects.equals makes a null host name or address equal to another null.
        return m_assetID == that.m_assetID &&
               Objects.equals(m_hostname, that.m_hostname) &&
               Objects.equals(m_ipAddress, that.m_ipAddress);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal assets share a hash code; the id is boxed
        // to a Long for Objects.hash.
        return Objects.hash(m_assetID, m_hostname, m_ipAddress);
    }

    private final long m_assetID;
    private final String m_hostname;
    private final String m_ipAddress;
}
