// A plain stand-in of the console's own data (sites, assets, tags, discovery connections, asset groups and operating
// system fingerprints), per silo, held in memory for the console services the back end calls. Each silo's data is
// read, the first time the silo is used, from the JSON file named by the setting console.data:
// {"silos": {"<silo>": {"sites": [{"id", "name", "type", "discoveryConnectionId", "addresses", "engineOffline",
//   "engineOutOfDate", "scanning"}], "assets": [{"id", "hostName", "ipAddress", "siteId", "lastScanTime", "riskScore",
//   "tags", "uniqueIds": [{"source", "id"}]}], "tags": [{"id", "name", "type", "source"}], "discoveryConnections": [{"id",
//   "name", "type", "assets": [{"name", "ipAddress", "timeLastSeen"}]}], "assetGroups": [{"id", "name", "assetIds"}],
//   "operatingSystems": {"<regular expression>": "<operating system>"}}}}.
// Times are ISO instants, or ISO durations (e.g. "PT2H") counted back from when the silo's data was read. A silo the
// file does not name starts empty.
package com.belbeno.console;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsoleData {

    public static final String SETTING = "console.data";

    private final ISiloIDProvider m_siloIDProvider;
    private final Map<String, Silo> m_silos = new ConcurrentHashMap<>();

    public ConsoleData(final ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = siloIDProvider;
    }

    /**
     * The data of the silo the current console call runs in.
     */
    public Silo current() {
        return silo(currentSiloID());
    }

    public String currentSiloID() {
        return m_siloIDProvider.getID().getID();
    }

    public Silo silo(final String siloID) {
        return m_silos.computeIfAbsent(siloID, ConsoleData::read);
    }

    private static Silo read(final String siloID) {
        final String file = System.getProperty(SETTING);
        if (file == null) {
            return new Silo();
        }
        try {
            final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            final JsonNode silo = mapper.readTree(new File(file)).path("silos").path(siloID);
            return silo.isMissingNode() ? new Silo() : mapper.treeToValue(silo, Silo.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the console data " + file, e);
        }
    }

    /**
     * @param time an ISO instant, or an ISO duration counted back from now; null stays null
     * @return epoch milliseconds
     */
    static Long toMillis(final String time) {
        if (time == null) {
            return null;
        }
        return time.startsWith("P") || time.startsWith("-P") ? Instant.now().minus(Duration.parse(time)).toEpochMilli()
                : Instant.parse(time).toEpochMilli();
    }

    public static class Silo {
        public List<Site> sites = new ArrayList<>();
        public List<Asset> assets = new ArrayList<>();
        public List<Tag> tags = new ArrayList<>();
        public List<DiscoveryConnection> discoveryConnections = new ArrayList<>();
        public List<AssetGroup> assetGroups = new ArrayList<>();
        public Map<String, String> operatingSystems = new LinkedHashMap<>();
        public final List<Scan> scans = new CopyOnWriteArrayList<>();

        public Site site(final int id) {
            return sites.stream().filter(site -> site.id == id).findFirst().orElse(null);
        }

        public Asset asset(final long id) {
            return assets.stream().filter(asset -> asset.id == id).findFirst().orElse(null);
        }

        public Tag tag(final int id) {
            return tags.stream().filter(tag -> tag.id == id).findFirst().orElse(null);
        }

        public DiscoveryConnection discoveryConnection(final long id) {
            return discoveryConnections.stream().filter(connection -> connection.id == id).findFirst().orElse(null);
        }

        /**
         * @return the asset with this host name (in any letter case) or address, or null
         */
        public Asset assetNamed(final String hostNameOrAddress) {
            return assets.stream().filter(asset -> hostNameOrAddress.equalsIgnoreCase(asset.hostName)
                    || hostNameOrAddress.equals(asset.ipAddress)).findFirst().orElse(null);
        }

        long nextAssetID() {
            return assets.stream().mapToLong(asset -> asset.id).max().orElse(0) + 1;
        }
    }

    /**
     * type: "static" (the default), "dynamic", "discovery" (fed by a discovery connection only), "hosted" (scanned by
     * a hosted engine) or "agent".
     */
    public static class Site {
        public int id;
        public String name;
        public String type = "static";
        public Long discoveryConnectionId;
        public Set<String> addresses = new LinkedHashSet<>();
        public boolean engineOffline;
        public boolean engineOutOfDate;
        /**
         * A site being scanned takes no changes.
         */
        public boolean scanning;
    }

    public static class Asset {
        public long id;
        public String hostName;
        public String ipAddress;
        public String macAddress;
        public String operatingSystem;
        public Integer siteId;
        public Long lastScanTime;
        public double riskScore;
        public Set<Integer> tags = new LinkedHashSet<>();
        public Set<UniqueId> uniqueIds = new LinkedHashSet<>();

        public void setLastScanTime(final String lastScanTime) {
            this.lastScanTime = toMillis(lastScanTime);
        }
    }

    public static class UniqueId {
        public String source;
        public String id;
    }

    public static class Tag {
        public int id;
        public String name;
        public String type = "CUSTOM";
        public String source = "CUSTOM";
    }

    public static class DiscoveryConnection {
        public long id;
        public String name;
        public String type;
        public List<DiscoveredAsset> assets = new ArrayList<>();
    }

    public static class DiscoveredAsset {
        public String name;
        public String ipAddress;
        public long timeLastSeen;

        public void setTimeLastSeen(final String timeLastSeen) {
            this.timeLastSeen = toMillis(timeLastSeen);
        }
    }

    public static class AssetGroup {
        public int id;
        public String name;
        public Set<Long> assetIds = new LinkedHashSet<>();
    }

    /**
     * A scan the console started: of some assets of a site, or of a site for some vulnerabilities.
     */
    public static class Scan {
        public long id;
        public int siteId;
        public Set<String> targets;
        public Set<String> vulnerabilityIds;
        public long startTime;
    }
}
