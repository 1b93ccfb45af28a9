package com.belbeno.eso.service.nexpose.action.asset;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.INexposeClientFactory;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.FilterCriteria;
import com.belbeno.eso.nexpose.domain.FilterOperation;
import com.belbeno.eso.service.domain.asset.DiscoveredAssetsSummary;
import com.belbeno.eso.service.nexpose.NexposeClientConnectionDetailsParser;
import com.belbeno.eso.service.nexpose.action.ConfigurationParserUtility;
import com.belbeno.eso.service.nexpose.action.exception.NexposeServiceMetadataActionException;
import com.belbeno.eso.workflow.IWorkflowServicePersistence;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.type.ServiceProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sources assets from the Nexpose discovery service.
 *
 */
@Service
public class NexposeDiscoverySource
{
    @Autowired
    private INexposeClientFactory m_nexposeClientFactory;
    @Autowired
    private IWorkflowServicePersistence m_workflowServicePersistence;

    /**
     * Fetch discovered assets from the discover service which meet the configuration
     * criteria and match the specified metadata type.
     *
     * <p>Instances of this service class are intended to be threadsafe.</p>
     *
     * @param stepConfiguration The configuration required to fetch the discovery assets.
     * @param metadata The metadata type describing the type of asset being fetched.
     * @return The collection of asset entities retrieved.
     * @throws ServiceException An unexpected error occurred.
     */
    public Collection<ObjectData> discoverAssets(StepConfiguration stepConfiguration, ObjectType metadata) throws ServiceException
    {
        Objects.requireNonNull(metadata, "metadata cannot be null");
        Objects.requireNonNull(stepConfiguration, "The service configuration cannot be null");
        Objects.requireNonNull(stepConfiguration.getConfigurationParams(), "The params for the service cannot be null");

        // The start time is kept per workflow ID, so each workflow pages through discovery
        // independently.
        Long timeAssetLastSeen = m_timeLastAssetSeen.get(stepConfiguration.getWorkflowID());

        // Initially set the time last seen to time now, such that only assets discovered moving forwards are seen
        if (timeAssetLastSeen == null)
        {
            // On the first call for a workflow the start is now, so assets seen before the
            // workflow's first run are never returned.
            timeAssetLastSeen = System.currentTimeMillis();
            m_timeLastAssetSeen.put(stepConfiguration.getWorkflowID(), timeAssetLastSeen);
        }

        Set<ObjectData> discoveredAssets = getDiscoveredAssets(stepConfiguration, metadata);

        /* The result sent will always be unmodifiable */
        return Collections.unmodifiableSet(discoveredAssets);
    }

    /**
     * Fetch discovered assets from the Nexpose client.
     *
     * @param config The action configuration.
     * @param metadata The metadata type describing the type of asset being fetched.
     * @return A collection of discovered assets.
     * @throws ServiceException An unexpected error occured with the service.
     */
    private synchronized Set<ObjectData> getDiscoveredAssets(StepConfiguration config, ObjectType metadata) throws ServiceException
    {
        Integer discoveryConfigID = config.getConfigurationParams()
                .getPropertyValue("discoveryConfigID").getIntegerValue();
        // A null ID fails here, before any client is created.
        if (discoveryConfigID == null)
        {
            throw new ServiceException("discoveryConfig ID was not specified in configuration");
        }

        // Build the filter criteria.
        Set<FilterCriteria> filterCriterias = getFilterCriteria(config, metadata);

        final ServiceProperties serviceProperties = ServiceProperties.builder()
                .addProperty(ServiceProperty.SILO_ID.toString(), m_workflowServicePersistence.getMappedSiloId(config.getWorkflowID())).build();

        final DiscoveredAssetsSummary discoveredAssetsSummary;
        try
        {
            discoveredAssetsSummary = m_nexposeClientFactory
                    .getNexposeClient(NexposeClientConnectionDetailsParser.parseFrom(serviceProperties))
                    .getDiscoveryServiceClient()
                    .getDiscoveredAssetsSummary(discoveryConfigID, filterCriterias);
        }
        catch (NexposeClientServiceException nxce)
        {
            // Any client failure is reported with the deleted-configuration message key.
            throw new NexposeServiceMetadataActionException("Problem getting discovery data", "discovery.configuration.deleted", nxce);
        }

        // Get the largest time last seen
        final long latestDiscoveredTime = discoveredAssetsSummary.getLatestTimeAssetDiscovered();
        // Zero or less means nothing newer was found, so the start time is left as is and the next
        // query repeats the same window. Otherwise the next start is 1 ms after the newest asset,
        // because the filter is ON_OR_AFTER: a newest asset at 10:00:00.500 gives a start of
        // 10:00:00.501.
        if (latestDiscoveredTime > 0)
        {
            // Add 1 so you don't get the same asset again.
            m_timeLastAssetSeen.put(config.getWorkflowID(), latestDiscoveredTime + 1);
            LOGGER.debug("The latest discovered asset time for workflow {} is: {}", config.getWorkflowID(),
                    DATE_FORMAT.print(latestDiscoveredTime));
        }

        return discoveredAssetsSummary.getDiscoveredAssets();
    }

    /**
     * Parse the filter criteria for the workflow action from string value.
     *
     * @param config The services configuration.
     * @param metadata The fields of the asset returned from the workflow action.
     * @return The set of filter criteria.
     */
    private Set<FilterCriteria> getFilterCriteria(StepConfiguration config, ObjectType metadata)
    {
        // Build the filter criteria.
        Set<FilterCriteria> filterCriterias = ConfigurationParserUtility
                .parseConfigurationData(config.getConfigurationParams(), metadata);
        // The time criterion is added to the same set that holds the parsed user criteria, so both
        // apply together.
        addTimeCriterion(config, filterCriterias);
        return filterCriterias;
    }

    /**
     * Adds the time named criteria to the set of criteria. Instances of this service
     * class are intended to be threadsafe.
     *
     * @param config The configuration of the service.
     * @param filterCriterias The set of filter criteria added to.
     */
    private void addTimeCriterion(StepConfiguration config, Set<FilterCriteria> filterCriterias)
    {
        // Unboxing throws NullPointerException if no entry exists, and discoverAssets always seeds
        // one first. The pattern keeps milliseconds, so the +1 ms offset survives formatting. The
        // date is printed in the JVM default time zone.
        final long timeAssetLastSeen = m_timeLastAssetSeen.get(config.getWorkflowID());
        filterCriterias.add(new FilterCriteria("TIME_LAST_SEEN", "DATE",
                new FilterOperation("ON_OR_AFTER", Collections.singletonList(DATE_FORMAT.print(timeAssetLastSeen)))));
    }

    /**
     * The last time an asset was pushed from the discovery service, so we know which ones to pull next time.
     * New config ID's/workflow ID's each require potentially different starting times.
     */
    private final Map<UUID, Long> m_timeLastAssetSeen = new ConcurrentHashMap<UUID, Long>();

    /** The Logger for the service. */
    private static final Logger LOGGER = LoggerFactory.getLogger(NexposeDiscoverySource.class);
    /** The format used to convert the discovery service time as milliseconds since unix epoch. */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss.SSS");
}
