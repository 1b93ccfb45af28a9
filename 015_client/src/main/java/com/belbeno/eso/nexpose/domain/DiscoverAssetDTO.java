/*
 * Immutable record of one asset that a discovery connection reported, returned in collections by
 * ISPIDiscoveryService.getDiscoveredAssetsSummary. It defines no equals or hashCode, so identical
 * entries are not merged when put in a set, and a reader must check both strings before using
 * either as a scan target.
 */
package com.belbeno.eso.nexpose.domain;

/**
 * An asset found by a discovery connection. Either the name or the address may be null.
 */
public class DiscoverAssetDTO {

    /**
     * @param name The host name
     * @param ipAddress The address
     * @param timeLastSeen When the connection last saw it, in milliseconds since the epoch
     */
    public DiscoverAssetDTO(final String name, final String ipAddress, final long timeLastSeen) {
        m_name = name;
        m_ipAddress = ipAddress;
        m_timeLastSeen = timeLastSeen;
    }

    public String getName() {
        return m_name;
    }

    public String getIpAddress() {
        return m_ipAddress;
    }

    public long getTimeLastSeen() {
        return m_timeLastSeen;
    }

    private final String m_name;
    private final String m_ipAddress;
    private final long m_timeLastSeen;
}
