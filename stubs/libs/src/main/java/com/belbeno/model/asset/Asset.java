// Stands in for the maker's model library class com.belbeno.model.asset.Asset (an asset to import into the console):
// the names, addresses, outside identifiers and operating system that a source knows of a machine.
package com.belbeno.model.asset;

import com.belbeno.model.asset.types.UniqueID;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class Asset {

    public Asset withHostName(final String hostName) {
        m_hostNames.add(Objects.requireNonNull(hostName, "The host name must not be null"));
        return this;
    }

    public Asset withIPAddress(final String ipAddress) {
        m_ipAddresses.add(Objects.requireNonNull(ipAddress, "The IP address must not be null"));
        return this;
    }

    public Asset withMACAddress(final String macAddress) {
        m_macAddresses.add(Objects.requireNonNull(macAddress, "The MAC address must not be null"));
        return this;
    }

    public Asset withUniqueID(final UniqueID uniqueID) {
        m_uniqueIDs.add(Objects.requireNonNull(uniqueID, "The unique id must not be null"));
        return this;
    }

    /**
     * @param operatingSystem the operating system, or null when it is not known
     */
    public Asset withOperatingSystem(final String operatingSystem) {
        m_operatingSystem = operatingSystem;
        return this;
    }

    public Set<String> getHostNames() {
        return m_hostNames;
    }

    public Set<String> getIPAddresses() {
        return m_ipAddresses;
    }

    public Set<String> getMACAddresses() {
        return m_macAddresses;
    }

    public Set<UniqueID> getUniqueIDs() {
        return m_uniqueIDs;
    }

    public String getOperatingSystem() {
        return m_operatingSystem;
    }

    private final Set<String> m_hostNames = new LinkedHashSet<>();
    private final Set<String> m_ipAddresses = new LinkedHashSet<>();
    private final Set<String> m_macAddresses = new LinkedHashSet<>();
    private final Set<UniqueID> m_uniqueIDs = new LinkedHashSet<>();
    private String m_operatingSystem;
}
