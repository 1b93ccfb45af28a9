// A plain stand-in of the console's asset service: answers from the in-memory console data of the calling silo, imports
// outside assets into a site, and tells the listeners the back end registered when an asset is discovered or its risk
// score changes (a test makes the console do so through discoverAsset and changeRiskScore).
package com.belbeno.console;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.AssetSummary;
import com.belbeno.eso.nexpose.spi.IAssetDiscoveredListener;
import com.belbeno.eso.nexpose.spi.IAssetRiskScoreChangeListener;
import com.belbeno.eso.nexpose.spi.ISPIAssetService;
import com.belbeno.ingestor.Ingestable;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.recog.RecogMatchers;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ConsoleAssetService implements ISPIAssetService {

    private final ConsoleData m_data;
    private final List<IAssetDiscoveredListener> m_newAssetListeners = new CopyOnWriteArrayList<>();
    private final List<IAssetDiscoveredListener> m_knownAssetListeners = new CopyOnWriteArrayList<>();
    private final Map<IAssetRiskScoreChangeListener, String> m_riskScoreListeners = new ConcurrentHashMap<>();

    public ConsoleAssetService(final ConsoleData data) {
        m_data = data;
    }

    @Override
    public AssetSummary getSiteAssetSummary(final String hostName) {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            final ConsoleData.Asset asset = silo.assetNamed(hostName);
            return asset == null || asset.lastScanTime == null || asset.siteId == null ? null
                    : new AssetSummary((int) asset.id, asset.siteId, asset.lastScanTime);
        }
    }

    /**
     * An asset is the console's asset that has one of its outside identifiers, else one of its host names or
     * addresses; a new one otherwise, which is then discovered in the site. The site's address ranges take in the
     * address (else the host name) of each asset they do not cover yet.
     */
    @Override
    public void importAssets(final TypeSafeIntegerID siteID, final Collection<Ingestable<Asset>> assets,
            final AssetCollectorContext collectorContext) throws SPIServiceException {
        final String siloID = currentSilo();
        final ConsoleData.Silo silo = m_data.silo(siloID);
        final List<ConsoleData.Asset> discovered = new ArrayList<>();
        synchronized (silo) {
            final ConsoleData.Site site = silo.site(siteID.getID());
            if (site == null) {
                throw new SPIServiceException("No site " + siteID.getID());
            }
            for (final Ingestable<Asset> ingestable : assets) {
                final Asset asset = ingestable.get();
                ConsoleData.Asset known = silo.assets.stream().filter(candidate -> candidate.uniqueIds.stream()
                        .anyMatch(id -> asset.getUniqueIDs().contains(new UniqueID(id.source, id.id)))).findFirst()
                        .orElse(null);
                for (final String name : names(asset)) {
                    known = known != null ? known : silo.assetNamed(name);
                }
                if (known == null) {
                    known = new ConsoleData.Asset();
                    known.id = silo.nextAssetID();
                    known.siteId = site.id;
                    silo.assets.add(known);
                    discovered.add(known);
                }
                if (!asset.getHostNames().isEmpty()) {
                    known.hostName = asset.getHostNames().iterator().next();
                }
                if (!asset.getIPAddresses().isEmpty()) {
                    known.ipAddress = asset.getIPAddresses().iterator().next();
                }
                if (!asset.getMACAddresses().isEmpty()) {
                    known.macAddress = asset.getMACAddresses().iterator().next();
                }
                if (asset.getOperatingSystem() != null) {
                    known.operatingSystem = asset.getOperatingSystem();
                }
                for (final UniqueID uniqueID : asset.getUniqueIDs()) {
                    if (known.uniqueIds.stream().noneMatch(id -> id.source.equals(uniqueID.getSource()) && id.id.equals(uniqueID.getID()))) {
                        final ConsoleData.UniqueId id = new ConsoleData.UniqueId();
                        id.source = uniqueID.getSource();
                        id.id = uniqueID.getID();
                        known.uniqueIds.add(id);
                    }
                }
                final String target = known.ipAddress != null ? known.ipAddress : known.hostName;
                if (target != null && !ConsoleFilters.covers(site.addresses, target)) {
                    site.addresses.add(target);
                }
            }
        }
        discovered.forEach(asset -> tellDiscovered(siloID, silo, asset, m_newAssetListeners));
    }

    private static List<String> names(final Asset asset) {
        final List<String> names = new ArrayList<>(asset.getHostNames());
        names.addAll(asset.getIPAddresses());
        return names;
    }

    @Override
    public Set<String> getAssetIDs(final Collection<UniqueID> uniqueIDs) {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            return silo.assets.stream()
                    .filter(asset -> asset.uniqueIds.stream().anyMatch(id -> uniqueIDs.contains(new UniqueID(id.source, id.id))))
                    .map(asset -> Long.toString(asset.id)).collect(Collectors.toSet());
        }
    }

    @Override
    public void registerChangeEventListener(final IAssetRiskScoreChangeListener listener) {
        m_riskScoreListeners.put(listener, currentSilo());
    }

    @Override
    public void removeChangeEventListener(final IAssetRiskScoreChangeListener listener) {
        m_riskScoreListeners.remove(listener);
    }

    @Override
    public void registerNewUnassessedAssetDiscoveredEventListener(final IAssetDiscoveredListener listener) {
        m_newAssetListeners.add(listener);
    }

    @Override
    public void removeNewUnassessedAssetDiscoveredEventListener(final UUID workflowID) {
        m_newAssetListeners.removeIf(listener -> listener.getWorkflowID().equals(workflowID));
    }

    @Override
    public void registerKnownAssetDiscoveredEventListener(final IAssetDiscoveredListener listener) {
        m_knownAssetListeners.add(listener);
    }

    @Override
    public void removeKnownAssetDiscoveredEventListener(final UUID workflowID) {
        m_knownAssetListeners.removeIf(listener -> listener.getWorkflowID().equals(workflowID));
    }

    /**
     * {"operators": {operator: display name}, "metadata": [{fieldName, displayName, type, operators}]}
     */
    @Override
    public String getAssetFilterOptions(final String siloID, final Locale locale) {
        // The silo and locale arguments are ignored in this stub: every silo gets the same fields
        // and operators, built from static tables with no translation, while the interface
        // promises texts in the given locale.
        final ObjectNode options = JsonNodeFactory.instance.objectNode();
        ConsoleFilters.OPERATORS.forEach(options.putObject("operators")::put);
        options.set("metadata", ConsoleFilters.describe(ConsoleFilters.ASSET_FIELDS));
        return options.toString();
    }

    @Override
    public RecogMatchers getOperatingSystemMatcher() {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            return new RecogMatchers(silo.operatingSystems);
        }
    }

    /**
     * The console discovers an asset in a site: the asset of that host name or address, else a new one in the site.
     * The listeners of the silo that listen to the site and whose filter the asset meets are told: those of new
     * assets when it was never scanned, those of known assets otherwise.
     *
     * @return the asset's id
     */
    public long discoverAsset(final String siloID, final int siteID, final String hostName, final String ipAddress) {
        final ConsoleData.Silo silo = m_data.silo(siloID);
        final ConsoleData.Asset asset;
        synchronized (silo) {
            final ConsoleData.Asset known = silo.assetNamed(hostName != null ? hostName : ipAddress);
            if (known != null) {
                asset = known;
            } else {
                asset = new ConsoleData.Asset();
                asset.id = silo.nextAssetID();
                asset.hostName = hostName;
                asset.ipAddress = ipAddress;
                asset.siteId = siteID;
                silo.assets.add(asset);
            }
        }
        tellDiscovered(siloID, silo, asset, asset.lastScanTime == null ? m_newAssetListeners : m_knownAssetListeners);
        return asset.id;
    }

    /**
     * The risk score of an asset changes; the listeners registered in its silo are told.
     */
    public void changeRiskScore(final String siloID, final long assetID, final double riskScore) {
        final ConsoleData.Silo silo = m_data.silo(siloID);
        final ConsoleData.Asset asset;
        final Set<UniqueID> uniqueIDs;
        synchronized (silo) {
            asset = silo.asset(assetID);
            asset.riskScore = riskScore;
            uniqueIDs = asset.uniqueIds.stream().map(id -> new UniqueID(id.source, id.id)).collect(Collectors.toSet());
        }
        m_riskScoreListeners.forEach((listener, listenerSilo) -> {
            if (listenerSilo.equals(siloID)) {
                listener.riskScoreChanged(asset.id, uniqueIDs, riskScore);
            }
        });
    }

    private void tellDiscovered(final String siloID, final ConsoleData.Silo silo, final ConsoleData.Asset asset,
            final List<IAssetDiscoveredListener> listeners) {
        for (final IAssetDiscoveredListener listener : listeners) {
            if (listener.getSiloID().equals(siloID) && listener.getSiteIDSet().contains(asset.siteId)
                    && meets(asset, listener.getAssetFilterCriteria())) {
                listener.assetDiscovered(asset.id, asset.hostName == null ? "-Unknown-" : asset.hostName, asset.ipAddress);
            }
        }
    }

    /**
     * The criteria {"operator": "AND"|"OR", "criteria": [{"metadata": {"fieldName"}, "operator", "values"}]}.
     */
    private static boolean meets(final ConsoleData.Asset asset, final String criteria) {
        if (criteria == null) {
            return true;
        }
        try {
            final JsonNode filter = new ObjectMapper().readTree(criteria);
            final boolean any = "OR".equals(filter.path("operator").asText());
            boolean result = !any;
            for (final JsonNode criterion : filter.path("criteria")) {
                final List<String> values = new ArrayList<>();
                criterion.path("values").forEach(value -> values.add(value.asText()));
                final boolean met = ConsoleFilters.matches(criterion.path("operator").asText(), values,
                        valueOf(asset, criterion.path("metadata").path("fieldName").asText()));
                result = any ? result || met : result && met;
            }
            return result;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not asset filter criteria: " + criteria, e);
        }
    }

    private static Object valueOf(final ConsoleData.Asset asset, final String field) {
        switch (field) {
            case "HOST_NAME":
                return asset.hostName;
            case "IP_ADDRESS":
                return asset.ipAddress;
            case "RISK_SCORE":
                return asset.riskScore;
            case "SITE_ID":
                return asset.siteId;
            default:
                throw new IllegalArgumentException("Unknown asset filter field " + field);
        }
    }

    private String currentSilo() {
        return m_data.currentSiloID();
    }
}
