/*
 * Registers workflow steps that fire when the scan server reports assets, either by polling a
 * discovery configuration or by listening on chosen sites, and builds the metadata schema that
 * says which configuration values a step may use. configureWorkflowStep picks a path from whether
 * the siteID parameter is set. On the site path it validates the IDs and registers a listener. On
 * the connection path it validates against discovery-configuration metadata, stores a schema and
 * backoff state per workflow, and starts one shared scheduled executor on first use. The poller
 * visits each registered workflow, fetches assets, passes them through the subclass filter and
 * fires an event when any remain. Metadata building fills m_configIdType before it fills
 * m_filterToConfigIDs, because the per-type dependencies are derived from the recorded config
 * types.
 */
package com.belbeno.eso.service.nexpose.action.asset;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.ArrayType;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.IDataType;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.NumberType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringFormat;
import com.belbeno.eso.domain.model.type.StringType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.client.api.service.IAssetServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IDiscoveryServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.AssetSummary;
import com.belbeno.eso.nexpose.domain.DiscoveryConfigurationSummary;
import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.nexpose.spi.IAssetDiscoveredListener;
import com.belbeno.eso.service.nexpose.action.NexposeWorkflowAction;
import com.belbeno.eso.service.nexpose.action.exception.NexposeServiceMetadataActionException;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.LabelType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Subclasses supply filterAndEnhanceAssets. The action name from getActionInfo decides which site
 * listener kind is registered and which extra site filter fields are excluded.
 */
public abstract class DiscoverAssetsAction extends NexposeWorkflowAction {
    /**
     * @see NexposeWorkflowAction#NexposeWorkflowAction()
     */
    public DiscoverAssetsAction() {
        super();

        // A system property can replace the default gap between poller runs. It is read once at
        // construction, so only actions built after it is set see it. A non-numeric value such as
        // "5s" makes Integer.valueOf throw; the exception is caught and logged, and the 60000 ms
        // default stays.
        try {
            String initialPollRateOverride = System.getProperty("discover.asset.poll.rate.ms");

            if (Strings.isNullOrEmpty(initialPollRateOverride) == false) {
                // The override feeds both the executor's fixed delay and the starting rate and
                // step of each workflow's PollFrequency.
                m_delayBetweenPollsInMs = Integer.valueOf(initialPollRateOverride.trim());
            }
        } catch (Exception e) {
            ms_logger.error("Did not find override: discover.asset.poll.rate.ms, will use default poll rate instead.", e);
        }
    }

    /**
     * Runs after the injected exclusion lists are set and turns each comma-separated list into a
     * set of trimmed field names. For example, "A, B" yields "A" and "B".
     */
    @PostConstruct
    public void setUp() {
        String[] blacklistedProperties = m_blacklistedDiscoveryPropertyList.split(",");

        for (String blacklistedProperty : blacklistedProperties) {
            m_blacklistedDiscoveryProperties.add(blacklistedProperty.trim());
        }

        blacklistedProperties = m_blacklistedSitePropertyList.split(",");

        for (String blacklistedProperty : blacklistedProperties) {
            m_blacklistedSiteProperties.add(blacklistedProperty.trim());
        }

        // For the new-assets action, extra site filter fields are excluded on top of the
        // configured ones. parseSiteFilterFields skips every field in this set, so none of them
        // become properties or labels of the site metadata.
        if (getActionInfo().getActionName().equals(DISCOVER_NEW)) {
            m_blacklistedSiteProperties.add("SCAN_DATE");
            m_blacklistedSiteProperties.add("RISK_SCORE");
            m_blacklistedSiteProperties.add("CVE_ID");
            m_blacklistedSiteProperties.add("CVSS_ACCESS_COMPLEXITY");
            m_blacklistedSiteProperties.add("CVSS_ACCESS_VECTOR");
            m_blacklistedSiteProperties.add("CVSS_AUTHENTICATION_REQUIRED");
            m_blacklistedSiteProperties.add("CVSS_AVAILABILITY_IMPACT");
            m_blacklistedSiteProperties.add("CVSS_CONFIDENTIALITY_IMPACT");
            m_blacklistedSiteProperties.add("CVSS_INTEGRITY_IMPACT");
            m_blacklistedSiteProperties.add("PCI_COMPLIANCE_STATUS");
            m_blacklistedSiteProperties.add("VULN_CATEGORY");
            m_blacklistedSiteProperties.add("CVSS_SCORE");
            m_blacklistedSiteProperties.add("VULNERABILITY");
            m_blacklistedSiteProperties.add("TAG");
            m_blacklistedSiteProperties.add("TAG_CRITICALITY");
            m_blacklistedSiteProperties.add("TAG_OWNER");
            m_blacklistedSiteProperties.add("TAG_LOCATION");
            m_blacklistedSiteProperties.add("IP_ALT_ADDRESS_TYPE");
        }
    }

    /**
     * Trigger actions produce events and do not consume them, so any call here fails with
     * UnsupportedOperationException.
     */
    @Override
    public void processEvent(Step step, Event event) {
        throw new UnsupportedOperationException("Discovery service is only a trigger and should never receive events");
    }

    /**
     * Synchronized with removeWorkflowStep and the executor start, so a step's listener or poll
     * state is set up or torn down as a unit. Validation failures inside either handler throw
     * ServiceException before addWorkflow runs, so an invalid step is never added to the polled
     * workflows.
     */
    @Override
    public synchronized void configureWorkflowStep(Workflow workflow, Step step) throws ServiceException {
        Objects.requireNonNull(step, "Workflow step cannot be null");

        StepConfiguration config = step.getStepConfiguration();
        UUID workflowID = config.getWorkflowID();
        // A step counts as a site step when siteID is present and not null. Otherwise it is
        // treated as a discovery-configuration step, whose discoveryConfigID validateConfiguration
        // later reads.
        boolean isSite = !config.getConfigurationParams().getPropertyValue(SITE_ID).isNull();

        if (isSite) {
            handleDiscoverFromSitesAction(workflowID, config, step);
        } else {
            handleDiscoverFromConnectionAction(workflowID, config);
        }

        // Registered only after setup succeeds. NexposePoller iterates getWorkflows, so from here
        // on a connection step is visited by the poller.
        addWorkflow(workflowID, workflow);
    }

    /**
     * Tears down what configureWorkflowStep created for the workflow: the configuration, the
     * listener if any, the stored schema and the poll state. Once the PollFrequency entry is gone,
     * the poller skips this workflow even if it is still listed among the workflows.
     */
    @Override
    public synchronized void removeWorkflowStep(Step step) {
        Objects.requireNonNull(step, "Workflow step cannot be null");
        StepConfiguration config = step.getStepConfiguration();

        UUID workflowID = config.getWorkflowID();
        removeConfiguration(workflowID);
        removeListener(workflowID);
        m_metadataMap.remove(workflowID);
        m_pollFrequency.remove(workflowID);

        // Shutdown the executor service if there are no more configurations
        if (!hasConfigurations() && m_scheduledExecutorService != null) {
            // shutdown lets a poll run already in progress finish. Setting the field to null lets
            // the next discoverAssets call create and schedule a fresh executor.
            m_scheduledExecutorService.shutdown();
            m_scheduledExecutorService = null;
        }
    }

    /**
     * Called when the bean is destroyed. shutdownNow interrupts a poll in progress, including its
     * sleep; the poller's general Exception handler then catches the interruption.
     */
    @PreDestroy
    public synchronized void cleanup() {
        // Shutdown the executor service immediately
        if (m_scheduledExecutorService != null) {
            m_scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * Builds the full action metadata for both kinds of step: discovery-configuration IDs with
     * their filter fields first, then site IDs with the site filter fields. Client errors are
     * wrapped in ServiceException. Each part is added only when the server returns at least one
     * configuration or site.
     */
    @Override
    protected WorkflowActionMetadata.Builder getActionMetadataBuilder(INexposeClient nexposeClient) throws ServiceException {
        WorkflowActionMetadata.Builder builder = new WorkflowActionMetadata.Builder(DISCOVERY_CONFIG_METADATA);
        try {
            populateDiscoveryConfigMetadata(builder, nexposeClient);
            populateSiteMetadata(builder, nexposeClient);
            return builder;
        } catch (NexposeClientServiceException nce) {
            throw new ServiceException("Nexpose Client could not retrieve metadata", nce);
        }
    }

    private void populateDiscoveryConfigMetadata(WorkflowActionMetadata.Builder builder, INexposeClient nexposeClient)
            throws ServiceException {
        IDiscoveryServiceClient discoveryServiceClient = nexposeClient.getDiscoveryServiceClient();

        // Each summary becomes an ObjectData keyed by its integer ID. The same map supplies the
        // detail rows, the type records and the allowed discoveryConfigID values.
        Map<Integer, ObjectData> discoveryConfigs = populateDiscoveryConfigurationSummary(
                discoveryServiceClient.getTrueScanDiscoveryConfigurations());

        // With no configurations nothing is added to the builder. m_configIdType then keeps
        // whatever earlier calls put into it, because entries are never removed.
        if (discoveryConfigs != null && !discoveryConfigs.isEmpty()) {
            // This must run before addMetaDataProperties, because addPropertiesForDiscoveryType
            // matches field metadata to config IDs through this type map.
            populateConfigurationTypes(discoveryConfigs.values());
            builder.withDetails(discoveryConfigs.values());
            // The returned IDs become the enumeration of discoveryConfigID. validateConfiguration
            // reads that enumeration back through getEnumeration.
            builder.withProperty(DISCOVERY_CONFIG_ID,
                    new IntegerType(1, false, Integer.MAX_VALUE, false, discoveryConfigs.keySet()));
            String metadataJson = discoveryServiceClient.getAllDiscoveryMetadataOptions();
            addMetaDataProperties(metadataJson, builder);
        }
    }

    private void populateSiteMetadata(WorkflowActionMetadata.Builder builder, INexposeClient nexposeClient)
            throws ServiceException {
        // The filter asks for discovery-only sites and hosted-engine sites, leaving out dynamic
        // and agent sites. The resulting map is keyed by site ID.
        Map<Integer, ObjectData> sites = nexposeClient.getSiteServiceClient()
                .getSiteMap(new SiteFilter().setIncludeDiscoveryOnly(true).setIncludeDynamicSites(false)
                        .setIncludeHostedEngine(true).setIncludeAgentSite(false));

        if (!sites.isEmpty()) {
            String siteFilters = nexposeClient.getAssetServiceClient().getAssetFilterOptions();
            // siteID is an array whose items are limited to the site IDs returned just above.
            builder.withProperty(SITE_ID, new ArrayType(
                    new IntegerType(1, false, Integer.MAX_VALUE, false, sites.keySet()), 1, Integer.MAX_VALUE));
            // Site filter fields become properties that depend on siteID, so they only take part
            // when sites are chosen.
            addSiteFiltersToProperties(siteFilters, builder);
            builder.withDetails(sites.values());
        }
    }

    /**
     * Exposes the live map from discovery-configuration ID, as a string, to its type. It is filled
     * while metadata is built, so it stays empty until that has happened once.
     */
    protected Map<String, String> getAllDiscoveryConfigs() {
        return m_configIdType;
    }

    /**
     * Runs on the single scheduled executor thread, and one run visits each registered workflow in
     * turn. Backoff per workflow lives in PollFrequency. The executor delay is therefore only the
     * shortest gap between visits, and a workflow that keeps returning nothing is fetched less and
     * less often.
     */
    private class NexposePoller implements Runnable {
        @Override
        public void run() {
            ms_logger.trace("Polling for discovered asset data from Nexpose");

            for (Entry<UUID, Workflow> workflowAndID : getWorkflows()) {
                PollFrequency pollFrequency = m_pollFrequency.get(workflowAndID.getKey());

                // Site steps never get a PollFrequency, so they are skipped here; their assets
                // arrive through the listener registered for them instead.
                if (Objects.isNull(pollFrequency) || !pollFrequency.shouldPoll())
                    continue;

                UUID workflowID = workflowAndID.getKey();
                // The step is looked up inside the workflow by this action's name, and its
                // configuration drives the fetch.
                Step workflowStep = getWorkflowStepForAction(workflowID, getActionInfo().getActionName());
                StepConfiguration configuration = workflowStep.getStepConfiguration();

                try {
                    // The timestamp is set before the fetch, so a failed fetch still counts as a
                    // poll and the next attempt waits the full current rate.
                    pollFrequency.updateLastTimePolled();
                    // populate and use meta data
                    Collection<ObjectData> discoveredAssets = m_nexposeDiscoverySource
                            .discoverAssets(configuration, m_metadataMap.get(workflowID));
                    discoveredAssets = filterAndEnhanceAssets(discoveredAssets, configuration);

                    // When assets remain after filtering, a status with their count goes out, the
                    // event is fired to this step only, and the backoff returns to its base rate.
                    // An empty result grows the rate by one increment. With the 60000 ms default,
                    // two empty polls give rates of 120000 and then 180000 ms; the next non-empty
                    // poll brings the rate back to 60000 ms.
                    if (!discoveredAssets.isEmpty()) {
                        // The asset count is the only message argument of the
                        // "assets.available.event" status.
                        Object[] arguments = Collections.singletonList(discoveredAssets.size()).toArray();
                        Collection<UUID> workflowStepIDs = Collections.singleton(workflowStep.getUUID());
                        Event workflowEvent = new Event(discoveredAssets, workflowStepIDs);

                        sendStatus(workflowID, Status.StatusCode.PROCESSING, "assets.available.event", arguments);

                        fireWorkflowEvent(workflowStep, workflowEvent);
                        pollFrequency.resetPollRate();
                    } else {
                        pollFrequency.incrementPollRate();
                    }

                    // Let's wait just a little bit
                    Thread.sleep(DiscoverAssetsAction.FIRST_POLL_DELAY_IN_MS);
                } catch (NexposeServiceMetadataActionException nme) {
                    // Metadata failures carry their own message key into the status, while other
                    // failures use "default.error.message". All three handlers report and log the
                    // failure, and the loop then moves on to the next workflow, so one failing
                    // workflow does not stop the others from being polled.
                    handleServiceException(new StatusBearingException(getServiceName(), nme.getMessage(), nme,
                            Status.StatusCode.INTERNAL_ERROR, nme.getKey()), configuration.getWorkflowID());

                    ms_logger.error("Failed to request discovered assets from Nexpose for configuration {}: {}",
                            configuration.getWorkflowID(), nme.getMessage(), nme);
                } catch (ServiceException ase) {
                    // The poll rate is left as it was on failure, so the next attempt comes after
                    // the same interval.
                    handleServiceException(new StatusBearingException(getServiceName(), ase.getMessage(), ase,
                            Status.StatusCode.INTERNAL_ERROR, "default.error.message"),
                            configuration.getWorkflowID());

                    ms_logger.error("Failed to request discovered assets from Nexpose for configuration {}: {}",
                            configuration.getWorkflowID(), ase.getMessage(), ase);
                } catch (Exception e) {
                    handleServiceException(new StatusBearingException(getServiceName(), e.getMessage(), e,
                            Status.StatusCode.INTERNAL_ERROR, "default.error.message"),
                            configuration.getWorkflowID());

                    ms_logger.error("There was a problem retrieving discovered assets from Nexpose for configuration {}",
                            configuration.getWorkflowID(), e);
                }
            }
        }
    }

    /**
     * Each summary turns into an ObjectData with type, name and ID, keyed by the integer ID, so a
     * repeated ID keeps only the last summary. Empty input gives an empty map, which the caller
     * treats as nothing to add.
     */
    private Map<Integer, ObjectData> populateDiscoveryConfigurationSummary(
            Collection<DiscoveryConfigurationSummary> discoveryConfigurationSummaries) {
        Map<Integer, ObjectData> discoveryConfigurations = new HashMap<>();

        for (DiscoveryConfigurationSummary summary : discoveryConfigurationSummaries) {
            ObjectData.Builder objectDataBuilder = new ObjectData.Builder(DISCOVERY_CONFIG_METADATA);
            objectDataBuilder.withProperty(CONFIG_TYPE, new StringData(summary.getType()));
            objectDataBuilder.withProperty(CONFIG_NAME, new StringData(summary.getName()));
            objectDataBuilder.withProperty(DISCOVERY_CONFIG_ID, new IntegerData(summary.getID().intValue()));
            discoveryConfigurations.put(summary.getID().intValue(), objectDataBuilder.build());
        }

        return discoveryConfigurations;
    }

    /**
     * Records ID and type as strings. For example, an ObjectData with discoveryConfigID 7 and
     * configType "X" stores "7" mapped to "X". Entries are only added or overwritten, never
     * removed.
     */
    private void populateConfigurationTypes(Collection<ObjectData> discoveryConfigs) {
        for (ObjectData objectData : discoveryConfigs) {
            m_configIdType.put(objectData.getPropertyValue(DISCOVERY_CONFIG_ID).getStringValue(),
                    objectData.getPropertyValue(CONFIG_TYPE).getStringValue());
        }
    }

    /**
     * Only the first connection step creates and schedules the executor. Later steps only need
     * their PollFrequency and workflow entry, which the running poller picks up on its next run.
     */
    private synchronized void discoverAssets(StepConfiguration configuration) throws ServiceException {
        Objects.requireNonNull(configuration, "The configuration cannot be null");
        Objects.requireNonNull(configuration.getWorkflowID(), "The workflowID cannot be null");
        Objects.requireNonNull(configuration.getConfigurationParams(), "The params cannot be null");

        if (m_scheduledExecutorService == null) {
            startExecutorService();

            // The first run starts after two seconds. After that, each run starts
            // m_delayBetweenPollsInMs after the previous run ended, as scheduleWithFixedDelay
            // measures the delay from the end of a run.
            m_scheduledExecutorService.scheduleWithFixedDelay(new NexposePoller(), DiscoverAssetsAction.FIRST_POLL_DELAY_IN_MS,
                    m_delayBetweenPollsInMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * One non-daemon thread runs all polls, so poll runs never overlap. Because the thread is not
     * a daemon, it keeps the JVM alive until the executor is shut down.
     */
    private synchronized void startExecutorService() {
        ms_logger.info("Discovery service has started");

        m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(false);
            thread.setName("Nexpose-Proxy-Discovery-Service");
            return thread;
        });
    }

    /**
     * Reads the discovery metadata JSON. "fieldOperators" gives the operator labels, and
     * "metadata" maps each discovery type to groups of field descriptions. Filter dependencies are
     * gathered across all types and only added at the end, so a field shared by several types
     * depends on the config IDs of all of them.
     */
    private void addMetaDataProperties(String metadataJson, WorkflowActionMetadata.Builder builder)
            throws ServiceException {
        ms_logger.trace("Received {} from Nexpose", metadataJson);

        JsonNode jsonizedTree = getRootNodeFromJson(metadataJson);

        // A null root is treated as invalid JSON, and the raw response is put into the exception
        // message.
        if (jsonizedTree == null) {
            throw new ServiceException("Nexpose metadata response " + metadataJson + " does not appear to be valid json");
        }

        JsonNode fieldOperators = jsonizedTree.get("fieldOperators");
        addOperatorLabels(builder, fieldOperators);

        JsonNode metaData = jsonizedTree.get("metadata");
        // Each entry's key is a discovery type name, which is later matched against the values in
        // m_configIdType.
        Iterator<Entry<String, JsonNode>> discoveryTypesAndMetadata = metaData.fields();

        // Cleared so that fields from an earlier metadata build cannot keep stale config ID
        // dependencies.
        m_filterToConfigIDs.clear();
        while (discoveryTypesAndMetadata.hasNext()) {
            Entry<String, JsonNode> discoveryTypeAndMetadata = discoveryTypesAndMetadata.next();

            addPropertiesForDiscoveryType(discoveryTypeAndMetadata.getKey(), discoveryTypeAndMetadata.getValue(),
                    builder);
        }

        // Each filter field becomes dependent on discoveryConfigID taking any of the IDs whose
        // type offers that field. For example, a field found under a type held by IDs "3" and "5"
        // gets two dependencies, one for 3 and one for 5. The IDs are kept as strings, so
        // Integer.valueOf turns them back into numbers.
        for (Entry<String, Set<String>> entry : m_filterToConfigIDs.entrySet()) {
            String dependencyKey = entry.getKey();
            Set<String> configIdValues = entry.getValue();

            for (String val : configIdValues) {
                builder.withDependency(dependencyKey, DISCOVERY_CONFIG_ID, new IntegerData(Integer.valueOf(val)));
            }
        }
    }

    /**
     * Reads the site filter JSON. Here "operators" is an object mapping operator names to display
     * names, and "metadata" is an array of field descriptions. Each kept field becomes a filter
     * property that depends on siteID.
     */
    private void addSiteFiltersToProperties(String metadataJson, WorkflowActionMetadata.Builder builder)
            throws ServiceException {
        ms_logger.trace("Received {} from Nexpose", metadataJson);

        JsonNode jsonizedTree = getRootNodeFromJson(metadataJson);

        if (jsonizedTree == null) {
            throw new ServiceException("Nexpose metadata response " + metadataJson + " does not appear to be valid json");
        }
        JsonNode fieldOperators = jsonizedTree.get("operators");

        Iterator<Entry<String, JsonNode>> elementIt = fieldOperators.fields();
        while (elementIt.hasNext()) {
            Entry<String, JsonNode> operator = elementIt.next();
            String operatorName = operator.getKey();
            // replaceAll removes any double quotes from the display text before it becomes a
            // label.
            String displayName = operator.getValue().asText().replaceAll("\"", "");

            builder.withLabel(LabelType.OPERATORS, operatorName, displayName);
        }

        // The cast expects "metadata" to be a JSON array on this path, unlike the object shape the
        // discovery metadata uses; any other node type throws ClassCastException.
        ArrayNode metaData = (ArrayNode) jsonizedTree.get("metadata");

        Set<MetadataFieldInfo> metadataFieldInfos = parseSiteFilterFields(metaData, builder);
        for (MetadataFieldInfo info : metadataFieldInfos) {
            String fieldName = info.getFieldName();
            builder.withProperty(fieldName, buildMetadataProperty(info));
            builder.withFilterProperty(fieldName);
            builder.withDependency(fieldName, SITE_ID);
        }
    }

    /**
     * Builds one MetadataFieldInfo for each kept field, holding its operators and, for SET or
     * SINGLE fields, its allowed values. Along the way it adds display labels for the fields and
     * the values. Fields in the site exclusion set are skipped completely, so they get no label
     * either.
     */
    private Set<MetadataFieldInfo> parseSiteFilterFields(JsonNode filterParent, WorkflowActionMetadata.Builder builder) {
        Set<MetadataFieldInfo> metadataFieldInfos = new HashSet<>(filterParent.size());

        // look at all the field for this type and what operators are allowed on them
        for (JsonNode detailNode : filterParent) {
            String fieldName = detailNode.get("fieldName").asText();

            if (m_blacklistedSiteProperties.contains(fieldName))
                continue;

            MetadataFieldInfo info = new MetadataFieldInfo(fieldName);

            String displayName = detailNode.get("displayName").asText();
            builder.withLabel(LabelType.FILTERS, fieldName, displayName);

            // When operators are set, they are the only valid values
            JsonNode operatorsNode = Objects.requireNonNull(detailNode.get("operators"),
                    "Discovery metadata field must have operators set");
            // A non-array operators value yields an empty set, because buildOperatorSet only reads
            // arrays.
            Set<String> operators = buildOperatorSet(operatorsNode);

            // The operators the server sends for SCAN_DATE are replaced by exactly two,
            // EARLIER_THAN and WITHIN_THE_LAST. This only takes effect where SCAN_DATE is not
            // excluded, since setUp excludes it for the new-assets action.
            if (fieldName.equals("SCAN_DATE")) {
                operators = new HashSet<>(2);
                operators.add("EARLIER_THAN");
                operators.add("WITHIN_THE_LAST");
            }

            info.addOperators(operators);

            String propertyType = detailNode.get("type").asText();

            // SET and SINGLE are handled alike; the options come either from "setOptions" or from "list"
            if ("SET".equals(propertyType) || "SINGLE".equals(propertyType)) {
                Map<String, String> filterOptionsAndDisplayNames;
                // The presence of the "setOptions" key decides which source is read; when it is
                // absent, the "list" key is expected instead.
                boolean setOptions = (detailNode.get("setOptions") != null);

                if (setOptions) {
                    filterOptionsAndDisplayNames = parseSetOptions(detailNode);
                } else {
                    // If there is no set, then we need to process the list for this filter.
                    filterOptionsAndDisplayNames = parseList(detailNode);
                }

                for (Entry<String, String> filterOptionAndDisplayName : filterOptionsAndDisplayNames.entrySet()) {
                    String filterOptionName = filterOptionAndDisplayName.getKey();
                    String filterOptionDisplayName = filterOptionAndDisplayName.getValue();

                    // Each option both labels the UI and becomes an allowed operand value through
                    // the info's enumeration.
                    builder.withLabel(LabelType.PROPERTIES, filterOptionName, filterOptionDisplayName);
                    info.addEnumeration(filterOptionName, filterOptionDisplayName);
                }
            }
            // Fields of other types are still added, with operators only, so their operand is left
            // to the plain type rules in buildMetadataProperty.
            metadataFieldInfos.add(info);
        }

        return metadataFieldInfos;
    }

    /**
     * In "setOptions" the keys are option names and the values are display names, so the pairs are
     * copied as they are.
     */
    private Map<String, String> parseSetOptions(JsonNode detailNode) {
        Map<String, String> filterOptionsAndDisplayNames = new HashMap<>();
        Iterator<Entry<String, JsonNode>> enumOptionsEntries = detailNode.get("setOptions").fields();
        while (enumOptionsEntries.hasNext()) {
            Entry<String, JsonNode> enumOptionAndDisplayName = enumOptionsEntries.next();

            String enumName = enumOptionAndDisplayName.getKey();
            String enumDisplayName = enumOptionAndDisplayName.getValue().asText();

            filterOptionsAndDisplayNames.put(enumName, enumDisplayName);
        }
        return filterOptionsAndDisplayNames;
    }

    /**
     * "list" has the reverse layout of "setOptions": its keys are display names and its values are
     * option names, so each pair is swapped before it is stored. When two entries share an option
     * name, only the last display name is kept.
     */
    private Map<String, String> parseList(JsonNode detailNode) {
        Map<String, String> filterOptionsAndDisplayNames = new HashMap<>();
        Iterator<Entry<String, JsonNode>> enumOptionsEntries = detailNode.get("list").fields();
        while (enumOptionsEntries.hasNext()) {
            Entry<String, JsonNode> enumOptionAndDisplayName = enumOptionsEntries.next();
            String enumDisplayName = enumOptionAndDisplayName.getKey();
            String enumName = enumOptionAndDisplayName.getValue().asText();

            filterOptionsAndDisplayNames.put(enumName, enumDisplayName);
        }
        return filterOptionsAndDisplayNames;
    }

    /**
     * Walks one discovery type's metadata, an object whose values are arrays of field
     * descriptions, and hands the kept fields of each array to the overload that adds properties.
     * Only SET fields get enumerations here; the SINGLE type and the "list" shape are handled only
     * on the site path.
     */
    private void addPropertiesForDiscoveryType(String discoveryType, JsonNode metadataJSON,
                                               WorkflowActionMetadata.Builder builder) {
        Iterator<Entry<String, JsonNode>> metadataFieldsPairs = metadataJSON.fields();

        while (metadataFieldsPairs.hasNext()) {
            Entry<String, JsonNode> metaDataField = metadataFieldsPairs.next();
            JsonNode detailNodeValue = metaDataField.getValue();

            Set<MetadataFieldInfo> metadataFieldInfos = new HashSet<>();

            // look at all the field for this type and what operators are allowed on them
            for (JsonNode detailNode : detailNodeValue) {
                String fieldName = detailNode.get("fieldName").asText();

                // Fields in the discovery exclusion list are skipped, which keeps them out of
                // labels, properties and dependencies.
                if (m_blacklistedDiscoveryProperties.contains(fieldName))
                    continue;

                MetadataFieldInfo info = new MetadataFieldInfo(fieldName);

                String displayName = detailNode.get("displayName").asText();
                builder.withLabel(LabelType.FILTERS, fieldName, displayName);

                // When operators are set, they are the only valid values
                JsonNode operatorsNode = Objects.requireNonNull(detailNode.get("operators"),
                        "Discovery metadata field must have operators set");
                Set<String> operators = buildOperatorSet(operatorsNode);

                info.addOperators(operators);

                String propertyType = detailNode.get("type").asText();

                if ("SET".equals(propertyType)) {
                    // A SET field is expected to carry "setOptions" on this path; unlike the site
                    // path, there is no fallback to "list".
                    Iterator<Entry<String, JsonNode>> enumOptionsEntries = detailNode.get("setOptions").fields();

                    while (enumOptionsEntries.hasNext()) {
                        Entry<String, JsonNode> enumOptionAndDisplayName = enumOptionsEntries.next();
                        String enumName = enumOptionAndDisplayName.getKey();
                        String enumDisplayName = enumOptionAndDisplayName.getValue().asText();

                        info.addEnumeration(enumName, enumDisplayName);
                        builder.withLabel(LabelType.PROPERTIES, enumName, enumDisplayName);
                    }
                }

                metadataFieldInfos.add(info);
            }

            // Called once per array, so a field name that appears in several arrays is added again
            // and its dependencies are merged.
            addPropertiesForDiscoveryType(builder, metadataFieldInfos, discoveryType);
        }
    }

    /**
     * Each element of "fieldOperators" supplies an operator name under "fieldName" and its label
     * under "displayName".
     */
    private void addOperatorLabels(WorkflowActionMetadata.Builder builder, JsonNode fieldOperators) {
        for (JsonNode node : fieldOperators) {
            builder.withLabel(LabelType.OPERATORS, node.get("fieldName").asText(), node.get("displayName").asText());
        }
    }

    /**
     * Finds each config ID whose recorded type equals this discovery type, then adds each field as
     * a filter property and merges those IDs into the field's dependency set. A type with no
     * matching configurations still adds its fields, but with an empty dependency set, so no
     * discoveryConfigID dependency is created for them later.
     */
    private void addPropertiesForDiscoveryType(WorkflowActionMetadata.Builder builder,
                                               Collection<MetadataFieldInfo> metadataFieldInfos,
                                               String discoveryType) {
        Set<String> configsOfThisType = new HashSet<>();

        // Only list what's valid in this type
        for (Entry<String, String> entry : m_configIdType.entrySet()) {
            String entryDiscoveryType = entry.getValue();

            if (entryDiscoveryType.equals(discoveryType)) {
                configsOfThisType.add(entry.getKey());
            }
        }

        // Here we are going to add properties since operators for the properties were set
        for (MetadataFieldInfo info : metadataFieldInfos) {
            String fieldName = info.getFieldName();

            builder.withProperty(fieldName, buildMetadataProperty(info));
            builder.withFilterProperty(fieldName);

            Set<String> dependencies = m_filterToConfigIDs.get(fieldName);

            if (dependencies == null) {
                dependencies = new HashSet<>();
            }

            dependencies.addAll(configsOfThisType);
            m_filterToConfigIDs.put(fieldName, dependencies);
        }
    }

    /**
     * Builds the schema for one filter field: an array of 0 to 100 items. Each item is an object
     * named after the field plus "_ITEM", holding an "operator" string, an "operand1" and possibly
     * an "operand2". The operator set decides how many operands are needed, and the field name
     * picks the operand type.
     */
    protected IDataType buildMetadataProperty(MetadataFieldInfo info) {
        String fieldName = info.getFieldName();
        Set<String> operatorSet = info.getOperators();
        Set<String> enumValues = info.getEnumValues();

        ArrayType.Builder builder = new ArrayType.Builder().withMinimumItems(0).withMaximumItems(100);

        // The bounds start inverted so the loop narrows them to the shortest and longest operator
        // names. With the operators "IN" and "BETWEEN", the bounds become 2 and 7. An empty set
        // leaves them at 1024 and 1.
        int minOperatorLength = 1024;
        int maxOperatorLength = 1;

        Set<String> noOperandSet = Sets.newHashSet("IS_APPLIED", "IS_NOT_APPLIED", "IS_EMPTY", "IS_NOT_EMPTY");
        Set<String> twoOperandSet = Sets.newHashSet("IN", "BETWEEN", "IN_RANGE", "NOT_IN_RANGE");
        Set<String> dependentProperties = Sets.newHashSet("IP_ADDRESS", "OPEN_PORT", "IP_RANGE", "CVSS_SCORE",
                "RISK_SCORE");

        for (String operator : operatorSet) {
            if (operator.length() < minOperatorLength)
                minOperatorLength = operator.length();
            if (operator.length() > maxOperatorLength)
                maxOperatorLength = operator.length();
        }

        ObjectType.Builder propertyBuilder = new ObjectType.Builder(fieldName + "_ITEM");
        propertyBuilder.withProperty(OPERATOR,
                new StringType(minOperatorLength, maxOperatorLength, null, null, operatorSet));

        StringFormat format = info.getFormat();

        // How many operands this operator takes greatly depends on the property on which the operator is applied.
        if (dependentProperties.contains(fieldName)) {
            // For these fields, operand2 is tied to the two range operators.
            propertyBuilder.withDependency("operand2", OPERATOR, new StringData("IN_RANGE"));
            propertyBuilder.withDependency("operand2", OPERATOR, new StringData("NOT_IN_RANGE"));
        }

        // No operator case
        // Even if operand1 is optional, keep it there just in case.
        if (!Sets.intersection(noOperandSet, operatorSet).isEmpty()) {
            // When some operators take no operand, operand1 is not marked required; instead it is
            // linked through dependencies to each of the remaining operators. With the operators
            // IS_EMPTY and CONTAINS, only CONTAINS is linked to operand1.
            Set<String> oneOperandOperators = Sets.difference(operatorSet, noOperandSet);

            for (String operator : oneOperandOperators) {
                propertyBuilder.withDependency("operand1", OPERATOR, new StringData(operator));
            }
        } else {
            // If any other property than the ones specified above then the operator requires one operand
            propertyBuilder.withRequiredProperty("operand1");
        }

        IDataType operandType;

        // Very crude definitions of type since the type are not well defined in the metadata json of Nexpose
        if (info.isFloat()) {
            operandType = new NumberType(0.0, false, info.maxValue(), false, null);
        } else if (info.isInteger()) {
            operandType = new IntegerType(0, false, (int) info.maxValue(), false, null);
        } else {
            operandType = new StringType(1, info.getMaxOperandLength(), format, info.getRegex(), enumValues);
        }

        // Two operand case
        if (!Sets.intersection(twoOperandSet, operatorSet).isEmpty() && enumValues == null) {
            propertyBuilder.withProperty("operand2", operandType);
        }

        // operand1 is always declared. Whether a value must be given for it comes from the
        // required flag or the dependencies set above.
        propertyBuilder.withProperty("operand1", operandType);
        propertyBuilder.withRequiredProperty(OPERATOR);

        builder.withItemType(propertyBuilder.build());
        return builder.build();
    }

    /**
     * A non-array node, such as a single string or a JSON null, yields an empty set.
     */
    private Set<String> buildOperatorSet(JsonNode operators) {
        Set<String> operatorSet = new HashSet<>();

        if (operators.isArray()) {
            for (JsonNode op : operators) {
                operatorSet.add(op.asText());
            }
        }

        return operatorSet;
    }

    /**
     * Filters and enhances the given Nexpose-discovered assets
     *
     * @param discoveredAssets the discovered assets
     * @return the filtered and enhanced assets
     * @throws ServiceException if there is a problem filtering and enhancing the assets
     */
    protected abstract Collection<ObjectData> filterAndEnhanceAssets(Collection<ObjectData> discoveredAssets,
                                                                     StepConfiguration configuration)
            throws ServiceException;

    /**
     * Picks the identifier to look up. When the system property named by PREFER_IP equals "true",
     * the IP comes first and the hostname is the fallback; otherwise the order is reversed.
     * Returns null when the asset has neither value or when the lookup throws ServiceException,
     * which is logged, so callers must handle null.
     */
    protected AssetSummary findAssetIDAndSiteLastScanned(ObjectData asset, INexposeClient nexposeClient) {
        try {
            String hostnameOrIp;
            String preference = System.getProperty(PREFER_IP);

            if (preference != null && preference.equals(TRUE)) {
                hostnameOrIp = AssetUtility.getAssetIp(asset);
                if (hostnameOrIp == null) {
                    hostnameOrIp = AssetUtility.getAssetHostname(asset);
                }
            } else {
                hostnameOrIp = AssetUtility.getAssetHostname(asset);
                if (hostnameOrIp == null) {
                    hostnameOrIp = AssetUtility.getAssetIp(asset);
                }
            }

            if (hostnameOrIp == null) {
                ms_logger.debug("Neither hostname nor ip address found in data value: {}", asset);

                return null;
            }

            return nexposeClient.getAssetServiceClient().getSiteAssetSummary(hostnameOrIp);
        } catch (ServiceException e) {
            ms_logger.error("Could not retrieve the asset summary from Nexpose", e);
        }

        return null;
    }

    /**
     * Returns a new set of assets. The hostname is dropped from each asset whose hostname fails
     * host name validation, and from every asset when the configuration's type equals the single
     * type compared below. An asset left with no other property is dropped completely. An unknown
     * configID is logged and yields null instead of a collection.
     */
    protected Collection<ObjectData> removeInvalidHostnames(Collection<ObjectData> discoveredAssets,
                                                            String configID) {
        Collection<ObjectData> cleanedAssets = new HashSet<>(discoveredAssets.size());
        String configType = m_configIdType.get(configID);
        StringType hostnameType = new StringType(0, Integer.MAX_VALUE, StringFormat.HOST_NAME, null, null);

        if (configType == null) {
            ms_logger.error("Could not locate config id {} in the list of configurations", configID);

            return null;
        }

        for (ObjectData discoveredAsset : discoveredAssets) {
            // Computed for each asset, although it depends only on the configuration type.
            boolean removeHostname = configType.equals("VSPHERE");

            if (!removeHostname) {
                IDataValue hostname = discoveredAsset.getPropertyValue("hostname");

                // Assets with no hostname, or with a null hostname value, are kept unchanged.
                if (hostname != null && !hostname.isNull()) {
                    try {
                        hostnameType.validate("hostname", hostname);
                    } catch (DataValidationException e) {
                        ms_logger.debug("Removing hostname {} from the asset because it is not valid", hostname.getStringValue());

                        removeHostname = true;
                    }
                }
            }

            if (removeHostname) {
                // Rebuilds the asset with the same object type from all of its properties except
                // hostname.
                ObjectData.Builder assetBuilder = new ObjectData.Builder(discoveredAsset.getObjectType());
                Map<String, IDataValue> allProperties = discoveredAsset.getAllProperties();
                allProperties.remove("hostname");

                // An asset whose only property was hostname is left out of the result entirely.
                if (allProperties.isEmpty()) {
                    continue;
                } else {
                    for (Map.Entry<String, IDataValue> propertyEntry : allProperties.entrySet()) {
                        assetBuilder.withProperty(propertyEntry.getKey(), propertyEntry.getValue());
                    }
                }

                cleanedAssets.add(assetBuilder.build());
            } else {
                cleanedAssets.add(discoveredAsset);
            }
        }

        return cleanedAssets;
    }

    /**
     * Validates the chosen site IDs against the sites the server reports now. It then registers a
     * listener for those sites, and the action name decides the kind: new unassessed assets or
     * known assets. The listener is stored by workflow ID so that removeListener can unregister it
     * later.
     */
    private void handleDiscoverFromSitesAction(UUID workflowID, StepConfiguration config, Step step)
            throws ServiceException {
        WorkflowActionMetadata.Builder builder = new WorkflowActionMetadata.Builder(SITE_METADATA);
        populateSiteMetadata(builder, getNexposeClient(config.getWorkflowID()));
        WorkflowActionMetadata metadata = builder.build();
        validateConfiguration(metadata, config);

        String actionName = getActionInfo().getActionName();
        ArrayData siteIDArray = (ArrayData) config.getConfigurationParams().getPropertyValue(SITE_ID);
        Set<Integer> siteIDSet = new HashSet<>();
        // Collecting the IDs into a set drops repeated site IDs; for example, [4, 4, 9] becomes
        // {4, 9}.
        siteIDArray.getItems().forEach(data -> siteIDSet.add(data.getIntegerValue()));

        IAssetServiceClient assetServiceClient = getNexposeClient(workflowID).getAssetServiceClient();
        String siloID = getSilo(workflowID);
        IAssetDiscoveredListener listener = null;

        if (actionName.equalsIgnoreCase(DISCOVER_NEW)) {
            listener = new NewUnassessedAssetDiscoveredListener(getWorkflowIntegrator(), step, siteIDSet, siloID);
            assetServiceClient.registerNewUnassessedAssetDiscoveredEventListener(listener);
        } else if (actionName.equalsIgnoreCase("discover-known-assets")) {
            listener = new KnownAssetDiscoveredListener(getWorkflowIntegrator(), step, siteIDSet, siloID);
            assetServiceClient.registerKnownAssetDiscoveredEventListener(listener);
        }

        m_assetDiscoveredListenerMap.put(workflowID, listener);
    }

    /**
     * Validates the step against current discovery-configuration metadata and keeps that metadata
     * as a schema for the poller's fetches. It then starts the workflow's backoff at the base
     * delay, and discoverAssets makes sure the shared poller is running.
     */
    private void handleDiscoverFromConnectionAction(UUID workflowID, StepConfiguration config) throws ServiceException {
        WorkflowActionMetadata.Builder builder = new WorkflowActionMetadata.Builder(DISCOVERY_CONFIG_METADATA);
        populateDiscoveryConfigMetadata(builder, getNexposeClient(config.getWorkflowID()));
        WorkflowActionMetadata metadata = builder.build();
        validateConfiguration(metadata, config);

        ObjectType objectType = new ObjectType(
                metadata.getTypeName(),
                metadata.getProperties(),
                metadata.getRequired(),
                metadata.getDependencies());
        m_metadataMap.put(workflowID, objectType);
        // Rate and increment both equal the base delay, so empty polls push the next poll back by
        // whole multiples of it.
        m_pollFrequency.put(config.getWorkflowID(), new PollFrequency(m_delayBetweenPollsInMs, m_delayBetweenPollsInMs));
        discoverAssets(config);
    }

    /**
     * Runs three checks, and each failing check reports a status before throwing. First, the
     * chosen site IDs must match the siteID property, or the discovery config ID must be among the
     * current configurations. Then all parameters must satisfy the full schema. The first check
     * reports a RESOURCE_MISSING status, so a deleted site or configuration shows differently from
     * malformed parameters, which report INTERNAL_ERROR.
     */
    private void validateConfiguration(WorkflowActionMetadata metadata, StepConfiguration config)
            throws ServiceException {
        boolean isSite = !config.getConfigurationParams().getPropertyValue(SITE_ID).isNull();

        if (isSite) {
            ArrayData siteIDArrayData = (ArrayData) config.getConfigurationParams().getPropertyValue(SITE_ID);
            ArrayType validSitesType = (ArrayType) metadata.getProperties().get(SITE_ID);

            try {
                // The whole array is validated against the siteID type, so a single unknown ID
                // fails the step.
                validSitesType.validate(null, siteIDArrayData);
            } catch (DataValidationException e) {
                ServiceException serviceException = new ServiceException(
                        "The site being listened for does not exist", e, "site.not.found");
                handleServiceException(new StatusBearingException(getServiceName(), serviceException.getMessage(),
                        serviceException, Status.StatusCode.RESOURCE_MISSING, "site.not.found",
                        Collections.singletonList(getActionInfo().getActionName()).toArray()),
                        config.getWorkflowID());

                ms_logger.error("The site used for this configuration has been deleted",
                        config.getConfigurationParams(), e);

                throw new ServiceException("The configuration was invalid", e);
            }
        } else {
            // The ID is checked against the enumeration that populateDiscoveryConfigMetadata
            // placed on the discoveryConfigID property.
            int configID = config.getConfigurationParams().getPropertyValue(DISCOVERY_CONFIG_ID).getIntegerValue();
            IntegerType validConfigIDType = (IntegerType) metadata.getProperties().get(DISCOVERY_CONFIG_ID);
            Set<Integer> validConfigIDs = validConfigIDType.getEnumeration();

            if (!validConfigIDs.contains(configID)) {
                ServiceException serviceException = new ServiceException(
                        "The configuration being listened for does not exist", "discovery.configuration.deleted");
                handleServiceException(new StatusBearingException(getServiceName(), serviceException.getMessage(),
                        serviceException, Status.StatusCode.RESOURCE_MISSING, "discovery.configuration.deleted",
                        Collections.singletonList(getActionInfo().getActionName()).toArray()),
                        config.getWorkflowID());

                ms_logger.error("The config id used for this configuration has been deleted",
                        config.getConfigurationParams());

                throw new ServiceException("The configuration was invalid", serviceException);
            }
        }

        try {
            // Schema validation runs last, so the more specific missing-resource errors above take
            // precedence.
            ObjectType schema = new ObjectType(
                    metadata.getTypeName(),
                    metadata.getProperties(),
                    metadata.getRequired(),
                    metadata.getDependencies());
            schema.validate(null, config.getConfigurationParams());
        } catch (DataValidationException e) {
            handleServiceException(new StatusBearingException(getServiceName(), e.getMessage(), e,
                    Status.StatusCode.INTERNAL_ERROR, "invalid.configuration.params",
                    Collections.singletonList(getActionInfo().getActionName()).toArray()),
                    config.getWorkflowID());

            ms_logger.error("The following configuration parameters {} are invalid ",
                    config.getConfigurationParams());

            throw new ServiceException("The configuration was invalid", e);
        }
    }

    /**
     * Unregisters by workflow ID, using the same action-name choice as at registration. The map
     * entry is removed only when the client call succeeds; on a ServiceException the error is
     * logged and the entry stays.
     */
    private void removeListener(UUID workflowID) {
        if (m_assetDiscoveredListenerMap.containsKey(workflowID)) {
            try {
                String actionName = getActionInfo().getActionName();
                IAssetServiceClient assetServiceClient = getNexposeClient(workflowID).getAssetServiceClient();

                if (actionName.equalsIgnoreCase(DISCOVER_NEW)) {
                    assetServiceClient.removeNewUnassessedAssetDiscoveredEventListener(workflowID);
                } else if (actionName.equalsIgnoreCase("discover-known-assets")) {
                    assetServiceClient.removeKnownAssetDiscoveredEventListener(workflowID);
                }

                m_assetDiscoveredListenerMap.remove(workflowID);
            } catch (ServiceException e) {
                ms_logger.error("Unable to remove IAssetDiscoveredListener for workflow {}", workflowID);
            }
        }
    }

    /**
     * Determines if the polling needs to happen based on the frequency
     */
    private static class PollFrequency {
        /**
         * Zero makes the first shouldPoll return true, because the time elapsed since the epoch
         * exceeds any rate.
         */
        private long m_lastTimePolled = 0L;
        private int m_pollRate;
        private int m_pollRateIncrement;
        /**
         * Backoff stops growing once the rate reaches this cap, but the last step can pass it.
         * With an increment of 70,000 ms, a rate of 3,570,000 grows to 3,640,000 and then stays
         * there.
         */
        protected static final int MAX_DELAY_BETWEEN_POLLS_IN_MS = 60 * 60 * 1000; // 1 hour

        public PollFrequency(int pollRate, int timeIncrement) {
            m_pollRate = pollRate;
            m_pollRateIncrement = timeIncrement;
        }

        /**
         * True once at least the current rate has passed since the last poll.
         */
        public boolean shouldPoll() {
            return m_pollRate <= System.currentTimeMillis() - m_lastTimePolled;
        }

        public void updateLastTimePolled() {
            m_lastTimePolled = System.currentTimeMillis();
        }

        public void incrementPollRate() {
            if (m_pollRate < MAX_DELAY_BETWEEN_POLLS_IN_MS) {
                m_pollRate += m_pollRateIncrement;
            }
        }

        /**
         * Resets to the increment, which equals the starting rate for every instance this class
         * creates.
         */
        public void resetPollRate() {
            m_pollRate = m_pollRateIncrement;
        }
    }

    /**
     * Collects what the metadata JSON says about one filter field: its operators and optional
     * enumerated values. The methods below add fixed rules, chosen by field name, for pattern,
     * length, format and numeric type, which the JSON does not carry.
     */
    protected static class MetadataFieldInfo {
        private final String m_fieldName;

        public MetadataFieldInfo(String fieldName) {
            m_fieldName = fieldName;
        }

        public void addOperators(Collection<String> operators) {
            m_operators.addAll(operators);
        }

        /**
         * The map is created on first use, so getEnumValues returns null for fields without
         * options. buildMetadataProperty relies on that null when it decides whether to add
         * operand2.
         */
        public void addEnumeration(String name, String displayName) {
            if (m_enumsAndDisplayNames == null) {
                m_enumsAndDisplayNames = new HashMap<>();
            }

            m_enumsAndDisplayNames.put(name, displayName);
        }

        public String getFieldName() {
            return m_fieldName;
        }

        public Set<String> getOperators() {
            return m_operators;
        }

        /**
         * The returned key set is a live view of the map, not a copy.
         */
        public Set<String> getEnumValues() {
            return m_enumsAndDisplayNames == null ? null : m_enumsAndDisplayNames.keySet();
        }

        /**
         * Returns a pattern for a few named fields and null for all others; buildMetadataProperty
         * passes it into the string operand type.
         */
        public String getRegex() {
            switch (m_fieldName) {
                case "MAC_ADDRESS":
                    return "^([0-9A-Fa-f]:)?([0-9A-Fa-f]{2}:){0,5}([0-9A-Fa-f]{0,2})$";
                case "SONAR_SCAN_DATE":
                case "HOURS_SINCE_LAST_DISCOVERY":
                case "HOURS_SINCE_LAST_SCAN":
                    return "^[0-9]+";
                default:
                    return null;
            }
        }

        /**
         * Upper length bound for string operands: the named fields get a short bound, and every
         * other field gets 1024.
         */
        public int getMaxOperandLength() {
            switch (m_fieldName) {
                case "MAC_ADDRESS":
                    return 17;
                case "SONAR_SCAN_DATE":
                case "HOURS_SINCE_LAST_DISCOVERY":
                case "HOURS_SINCE_LAST_SCAN":
                    return 6;
                default:
                    return 1024;
            }
        }

        public StringFormat getFormat() {
            switch (m_fieldName) {
                case "IP_RANGE":
                case "IP_ADDRESS":
                    return StringFormat.IP_ADDRESS;
                default:
                    return null;
            }
        }

        /**
         * isFloat is checked before isInteger in buildMetadataProperty, and the two match disjoint
         * field names.
         */
        public boolean isFloat() {
            return (m_fieldName.equals("RISK_SCORE") || m_fieldName.equals(CVSS_SCORE));
        }

        public boolean isInteger() {
            return (m_fieldName.equals("OPEN_PORT"));
        }

        /**
         * Returned as a float. For OPEN_PORT, buildMetadataProperty casts it back to int, giving
         * 65535.
         */
        public float maxValue() {
            if (m_fieldName.equals(CVSS_SCORE)) {
                return 10.0f;
            } else if (m_fieldName.equals("OPEN_PORT")) {
                return 65535;
            }

            return Integer.MAX_VALUE;
        }

        /**
         * Starts empty and only grows through addOperators.
         */
        private Set<String> m_operators = new HashSet<>();
        private Map<String, String> m_enumsAndDisplayNames = null;
    }

    private static final Logger ms_logger = LoggerFactory.getLogger(DiscoverAssetsAction.class);
    private ScheduledExecutorService m_scheduledExecutorService;
    @Autowired
    private NexposeDiscoverySource m_nexposeDiscoverySource;
    /**
     * Maps a discovery-config ID, as a string, to its type name. It is read by
     * addPropertiesForDiscoveryType and removeInvalidHostnames.
     */
    private final Map<String, String> m_configIdType = new ConcurrentHashMap<>();
    /**
     * Maps a filter field name to the config IDs whose type offers that field. Each
     * addMetaDataProperties call rebuilds it.
     */
    private final Map<String, Set<String>> m_filterToConfigIDs = new ConcurrentHashMap<>();
    private static final String IDENTIFIER = "discoveryConfigMetadata";
    protected static final String PREFER_IP = "com.belbeno.eso.sites.prefer.ip";
    protected static final String TRUE = "true";
    private static final int MIN_CONFIG_NAME_LENGTH = 1;
    private static final int MAX_CONFIG_NAME_LENGTH = 1024;
    private static final String DISCOVERY_CONFIG_ID = "discoveryConfigID";
    private static final String DISCOVERY_CONFIG_METADATA = "discoveryConfigMetadata";
    private static final String SITE_ID = "siteID";
    private static final String SITE_METADATA = "siteMetadata";
    private static final String OPERATOR = "operator";
    private static final String CONFIG_NAME = "configName";
    private static final String CONFIG_TYPE = "configType";
    private static final String DISCOVER_NEW = "discover-new-assets";
    private static final String DISCOVER_KNOWN = "discover-known-assets";
    private static final String CVSS_SCORE = "CVSS_SCORE";
    /**
     * Used both as the executor's first delay and as the pause after each successful fetch.
     */
    private static final int FIRST_POLL_DELAY_IN_MS = 2 * 1000;
    /**
     * Default gap between poller runs, which the system property read in the constructor can
     * replace.
     */
    private int m_delayBetweenPollsInMs = 60 * 1000;
    /**
     * Comma-separated field names to exclude from discovery filters; setUp splits them into a set.
     */
    @Value("${service.discovery.filters.exclude}")
    private String m_blacklistedDiscoveryPropertyList;
    @Value("${service.site.filters.exclude}")
    private String m_blacklistedSitePropertyList;
    private final Collection<String> m_blacklistedDiscoveryProperties = new HashSet<>();
    private final Collection<String> m_blacklistedSiteProperties = new HashSet<>();
    /**
     * Holds entries only for connection-based steps; the poller treats a missing entry as a reason
     * to skip the workflow.
     */
    protected final Map<UUID, PollFrequency> m_pollFrequency = new ConcurrentHashMap<>();
    /**
     * Schema for each workflow, passed to the discovery source on every poll.
     */
    private final Map<UUID, ObjectType> m_metadataMap = new ConcurrentHashMap<>();
    /**
     * Site listeners by workflow. handleDiscoverFromSitesAction fills it and removeListener
     * empties it.
     */
    private final Map<UUID, IAssetDiscoveredListener> m_assetDiscoveredListenerMap = new ConcurrentHashMap<>();
}
