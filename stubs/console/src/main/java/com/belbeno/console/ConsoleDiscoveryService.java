// A plain stand-in of the console's discovery service: the discovery connections of the calling silo's console data and
// the assets they found, filtered by the criteria the back end gives; a test makes a connection find an asset through
// seeAsset.
package com.belbeno.console;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.DiscoverAssetDTO;
import com.belbeno.eso.nexpose.domain.DiscoveryConfigurationSummary;
import com.belbeno.eso.nexpose.domain.FilterCriteria;
import com.belbeno.eso.nexpose.spi.ISPIDiscoveryService;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class ConsoleDiscoveryService implements ISPIDiscoveryService {

    private final ConsoleData m_data;

    public ConsoleDiscoveryService(final ConsoleData data) {
        m_data = data;
    }

    @Override
    public Collection<DiscoveryConfigurationSummary> getAllDiscoveryConfigurations() {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            return silo.discoveryConnections.stream()
                    .map(connection -> new DiscoveryConfigurationSummary(connection.id, connection.name, connection.type))
                    .collect(Collectors.toList());
        }
    }

    /**
     * {"fieldOperators": [{fieldName, displayName}], "metadata": {type: {"filters": [{fieldName, displayName, type,
     * operators}]}}}, for each type of connection the silo has.
     */
    @Override
    public String getAllDiscoveryMetadataOptions(final Locale locale) {
        final ObjectNode options = JsonNodeFactory.instance.objectNode();
        final ArrayNode operators = options.putArray("fieldOperators");
        ConsoleFilters.OPERATORS.forEach((name, display) -> operators.addObject().put("fieldName", name).put("displayName", display));
        final ObjectNode metadata = options.putObject("metadata");
        for (final DiscoveryConfigurationSummary connection : getAllDiscoveryConfigurations()) {
            metadata.putObject(connection.getType()).set("filters", ConsoleFilters.describe(ConsoleFilters.DISCOVERED_ASSET_FIELDS));
        }
        return options.toString();
    }

    @Override
    public Collection<DiscoverAssetDTO> getDiscoveredAssetsSummary(final int discoveryConfigurationID,
            final Set<FilterCriteria> filterCriterias, final String siloID, final Locale locale) throws SPIServiceException {
        final ConsoleData.Silo silo = m_data.silo(siloID);
        synchronized (silo) {
            final ConsoleData.DiscoveryConnection connection = silo.discoveryConnection(discoveryConfigurationID);
            if (connection == null) {
                throw new SPIServiceException("No discovery connection " + discoveryConfigurationID);
            }
            return connection.assets.stream().filter(asset -> filterCriterias.stream().allMatch(criterion -> ConsoleFilters.matches(
                    criterion.getOperation().getOperator(), criterion.getOperation().getValues(), valueOf(asset, criterion.getField()))))
                    .map(asset -> new DiscoverAssetDTO(asset.name, asset.ipAddress, asset.timeLastSeen)).collect(Collectors.toList());
        }
    }

    /**
     * The connection finds an asset now: the one of that name or address is seen again, or a new one is.
     */
    public void seeAsset(final String siloID, final long connectionID, final String name, final String ipAddress) {
        final ConsoleData.Silo silo = m_data.silo(siloID);
        synchronized (silo) {
            final ConsoleData.DiscoveryConnection connection = silo.discoveryConnection(connectionID);
            final ConsoleData.DiscoveredAsset asset = connection.assets.stream()
                    .filter(seen -> name != null && name.equalsIgnoreCase(seen.name) || ipAddress != null && ipAddress.equals(seen.ipAddress))
                    .findFirst().orElseGet(() -> {
                        final ConsoleData.DiscoveredAsset found = new ConsoleData.DiscoveredAsset();
                        connection.assets.add(found);
                        return found;
                    });
            asset.name = name;
            asset.ipAddress = ipAddress;
            asset.timeLastSeen = System.currentTimeMillis();
        }
    }

    private static Object valueOf(final ConsoleData.DiscoveredAsset asset, final String field) {
        switch (field) {
            case "HOST_NAME":
                return asset.name;
            case "IP_ADDRESS":
                return asset.ipAddress;
            case "TIME_LAST_SEEN":
                return asset.timeLastSeen;
            default:
                throw new IllegalArgumentException("Unknown discovery filter field " + field);
        }
    }
}
