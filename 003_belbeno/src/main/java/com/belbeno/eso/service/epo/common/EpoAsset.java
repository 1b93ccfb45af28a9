/*
 * Immutable record of one computer reported by ePO: node and tenant numbers, IP and MAC addresses,
 * hostname, agent GUID and last-update time. The asset poller fills a list of these from the ePO
 * JSON response through Gson and turns each one into an asset ObjectData through the getters.
 */
package com.belbeno.eso.service.epo.common;

import java.util.Objects;

public class EpoAsset {
    private final int nodeID;
    private final String ipaddress;
    private final String hostname;
    private final int tenantID;
    private final String agentGUID;
    /**
     * The poller keeps the largest of these values in a batch as the next filter time it sends to
     * ePO.
     */
    private final long lastUpdatedTimeStamp;
    private final String macAddress;

    /**
     * IP address, hostname and agent GUID are required, and a null value throws
     * NullPointerException with the given message. The MAC address may be null.
     */
    public EpoAsset(int nodeID, String ipaddress, String hostname, int tenantID, String agentGUID, long lastUpdatedTimeStamp, String macAddress) {
        this.nodeID = nodeID;
        this.tenantID = tenantID;
        this.ipaddress = Objects.requireNonNull(ipaddress, "IP Address cannot be null");
        this.hostname = Objects.requireNonNull(hostname, "Hostname of computer cannot be null");
        this.agentGUID = Objects.requireNonNull(agentGUID, "Agent GUID associated with computer cannot be null");
        this.lastUpdatedTimeStamp = lastUpdatedTimeStamp;
        this.macAddress = macAddress;
    }

    public int getNodeID() { return nodeID; }

    public String getIpAddress() {
        return ipaddress;
    }

    public String getHostname() {
        return hostname;
    }

    public int getTenantID() {
        return tenantID;
    }

    public String getAgentGUID() {
        return agentGUID;
    }

    public long getLastUpdatedTimeStamp() {
        return lastUpdatedTimeStamp;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
