/*
 * Discovers ePO-managed computers on a schedule and publishes them as asset events to the
 * integration options configured for them. Configuring a step validates its parameters and
 * registers the option under a ConfigurationContext key in a shared concurrent map. It then lazily
 * starts a single daemon scheduler that runs an EpoAssetsPoller 60 seconds after each run ends.
 * The poller sends each context's filter time to ePO, turns the returned computers into asset
 * ObjectData in batches and fires one event per option. It then re-keys the map with the newest
 * timestamp seen. Removing the last option shuts the scheduler down, so the next configuration
 * starts a fresh one.
 */
package com.belbeno.eso.service.epo.integration.type;

import com.google.common.reflect.TypeToken;
import com.belbeno.configuration.api.IConfigurationRetrievalService;
import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.epo.Client;
import com.belbeno.epo.ClientCommandException;
import com.belbeno.epo.EPOConfiguration;
import com.belbeno.epo.common.StandardGsonBuilder;
import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.BooleanData;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.epo.common.EpoAsset;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.configuration.AssetPoller;
import com.belbeno.integration.configuration.ConfigurationContext;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.IntegrationTypeInfo;
import com.belbeno.integration.type.IntegrationTypeMetadata;
import com.belbeno.integration.type.LabelType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class DiscoverEpoAssetsIntegrationType extends EpoIntegrationType {
    /**
     * Null whenever no polling is active. It is read and replaced only inside synchronized
     * methods, so one monitor guards its creation and shutdown.
     */
    private ScheduledExecutorService m_scheduledExecutorService;
    private static final String INTEGRATION_TYPE_NAME = "discover-epo-assets";
    private static final String SERVICE_NAME = "ePO";
    private static final String EPO_INVALID_CREDS = "epo.invalid.credentials";
    /**
     * The first poll runs two seconds after the scheduler starts, and later runs use
     * DELAY_BETWEEN_CHECKS_IN_SEC.
     */
    private static final int FIRST_POLL_DELAY_IN_SEC = 2;

    @PreDestroy
    public synchronized void cleanup() {
    }

    @Autowired
    public synchronized void setEnvironment(Environment environment) {
        // Falls back to the one-day default when the property is absent. Integer.valueOf throws
        // NumberFormatException for a non-numeric value.
        String pollIntervalString = environment.getProperty("com.belbeno.eso.epo.poll.interval.in.ms", DEFAULT_DELAY_BETWEEN_POLLS_IN_MS);
        m_pollIntervalInMs = Integer.valueOf(pollIntervalString);
    }

    @Override
    public IntegrationTypeInfo getIntegrationTypeInfo() {
        // Registers under the name "discover-epo-assets" with an "assets" entity qualifier
        // matching any subtype.
        return new IntegrationTypeInfo(INTEGRATION_TYPE_NAME, null, new EntityQualifier("assets", "*"));
    }

    public IntegrationTypeMetadata getIntegrationTypeMetadata(Locale locale) throws ServiceException {
        Objects.requireNonNull(locale, "The locale cannot be null");
        IntegrationTypeMetadata.Builder integrationTypeMetadataBuilder = generateIntegrationTypeMetadata(INTEGRATION_TYPE_NAME);
        // Gives the discoveryConfigID property a label looked up from the "connection.select"
        // message in the caller's locale.
        integrationTypeMetadataBuilder.withLabel(LabelType.PROPERTIES, "discoveryConfigID", getMessageSource().getMessage("connection.select", null, locale));
        return integrationTypeMetadataBuilder.build();
    }

    public void processEvent(Event event) throws ServiceException {
        // This type only produces events, so any incoming event always fails.
        throw new UnsupportedOperationException("This is a trigger and should not receive events");
    }

    public void configureIntegrationOptionStep(IntegrationOption integrationOption, Step integrationStep) throws ServiceException {
        // The log line runs before the null check, so a null step is logged as "null" and then
        // rejects with NullPointerException.
        LOGGER.info("Configuring integration option step: {}", integrationStep);
        Objects.requireNonNull(integrationStep, "Integration option step cannot be null");
        StepConfiguration config = Objects.requireNonNull(integrationStep.getStepConfiguration(), "step configuration cannot be null");

        // Validate configuration against select option list
        Collection<ServiceConfiguration> serviceConfigurations = getConfigurationRetrievalService().getConfigurations(
                getServiceName(), getSiloMappingService().lookupSiloId(integrationOption.getID()), true);
        // The metadata lists the configurations stored for the option's silo, and the step
        // parameters are checked against it before anything is registered.
        IntegrationTypeMetadata metadata = generateIntegrationTypeMetadata(serviceConfigurations, INTEGRATION_TYPE_NAME).build();
        validateConfigurationParams(metadata, config);

        // Re-configuring a known option first removes its old step. If it was the only option,
        // that shuts the scheduler down, and discoverAssets below starts a new one.
        if (m_integrationOptions.containsKey(integrationOption.getID())) {
            removeIntegrationOptionStep(integrationStep);
        }

        // Registers the option under the ID from the step configuration, while polling below keys
        // it by integrationOption.getID().
        addIntegrationOption(config.getIntegrationOptionID(), integrationOption);
        addIntegrationOptionToPolling(integrationOption);
        // Must follow addIntegrationOptionToPolling so that the first run finds the new context in
        // the map.
        discoverAssets(config);
    }

    public synchronized void removeIntegrationOptionStep(Step integrationOptionStep) {
        Objects.requireNonNull(integrationOptionStep, "Integration option step cannot be null");
        StepConfiguration config = Objects.requireNonNull(integrationOptionStep.getStepConfiguration(), "step configuration cannot be null");
        UUID integrationOptionID = config.getIntegrationOptionID();

        removeConfiguration(integrationOptionID);
        removeIntegrationOptionFromPolling(integrationOptionID);

        // Once the option map is empty, shutdown lets a running poll finish but cancels further
        // periodic runs. Nulling the field lets discoverAssets create a new executor later.
        if (m_integrationOptions.isEmpty() && m_scheduledExecutorService != null) {
            m_scheduledExecutorService.shutdown();
            m_scheduledExecutorService = null;
        }
    }

    private synchronized void discoverAssets(StepConfiguration configuration) throws ServiceException {
        Objects.requireNonNull(configuration, "The configuration cannot be null");
        Objects.requireNonNull(configuration.getWorkflowID(), "The workflowID cannot be null");
        Objects.requireNonNull(configuration.getConfigurationParams(), "The params cannot be null");

        // Being synchronized with removal, two concurrent configurations cannot create two
        // executors. The poller is scheduled once per executor, so later configurations only add
        // entries to the shared map.
        if (m_scheduledExecutorService == null) {
            startExecutorService();
            // Fixed delay means the next run starts 60 seconds after the previous one ends. The
            // per-configuration poll interval is a separate setting handed to the poller.
            m_scheduledExecutorService.scheduleWithFixedDelay(new EpoAssetsPoller(), FIRST_POLL_DELAY_IN_SEC, DELAY_BETWEEN_CHECKS_IN_SEC, TimeUnit.SECONDS);
        }
    }

    private class EpoAssetsPoller extends AssetPoller<EpoAsset, EPOConfiguration> {
        /**
         * The anonymous TypeToken subclass keeps the generic ArrayList<EpoAsset> type that erasure
         * would lose, so Gson builds EpoAsset elements rather than maps.
         */
        private final transient Type m_responseType;
        private ConfigurationContext<EPOConfiguration> m_updatedContext;

        public EpoAssetsPoller() {
            // Hands the live shared map to AssetPoller, so changes made by configuration threads
            // are seen by the polling thread.
            super(SERVICE_NAME, m_epoConfigurationAndIntegrationOptions);
            // Copies the interval once at construction, so later changes to m_pollIntervalInMs do
            // not reach an already running poller.
            setPollIntervalInMs(m_pollIntervalInMs);
            m_responseType = new TypeToken<ArrayList<EpoAsset>>(){}.getType();
        }

        @Override
        protected void pollForAssets(ConfigurationContext<EPOConfiguration> configurationContext, Collection<IntegrationOption> integrationOptions, EPOConfiguration configuration) {
            // Sends the context's filter time as a decimal string under "filterTimeStamp". For
            // example, a filter time of 1500 becomes "1500".
            Map<String, String> params = Collections.singletonMap("filterTimeStamp", Long.toString(configurationContext.getFilterTime()));
            Client client = getEpoClientInstance(configuration);
            String response;

            try {
                response = client.executeCommand("nexpose.listComputerDetails", params);
            } catch (ClientCommandException e) {
                // Whether the failure is a credential problem decides how handleConnectionProblem
                // treats it. The method then returns without touching the map or statuses.
                boolean isCredentialBad = isCredentialBad(e);
                handleConnectionProblem(configurationContext, e, isCredentialBad);
                return;
            }

            if (response != null) {
                for (IntegrationOption integrationOption : integrationOptions) {
                    // A response resets the status to OK for every option sharing this
                    // configuration, before the body is parsed.
                    sendStatus(integrationOption.getID(), Status.StatusCode.OK, "", null);
                }

                // resetPollingFrequency may return a different context object, and later lookups
                // in the shared map must use that returned key.
                configurationContext = resetPollingFrequency(configurationContext, integrationOptions);
                List<EpoAsset> assets = StandardGsonBuilder.getGsonInstance().fromJson(response, m_responseType);
                if (assets == null) {
                    // could not parse the response returned by ePO.
                    return;
                }
                // Nothing in this loop removes items from assets except getBatchOfAssets, so the
                // loop ends only once that call has drained the list.
                while(!assets.isEmpty()) {
                    Collection<EpoAsset> batchOfAssets = getBatchOfAssets(assets, BATCH_SIZE);
                    // Presetting the field means a batch that converts to nothing leaves the
                    // context unchanged instead of picking up a value from an earlier poll.
                    m_updatedContext = configurationContext;
                    Collection<ObjectData> epoAssets = convertEpoAssetsToObjectDatas(batchOfAssets, configurationContext);
                    // The converter removed the old key from the map, so the next batch must look
                    // up and replace the new key rather than the stale one.
                    configurationContext = m_updatedContext;

                    if (!epoAssets.isEmpty()) {
                        for (IntegrationOption integrationOption : integrationOptions) {
                            // Assumes each option has a step of this type, since next() throws
                            // NoSuchElementException on an empty collection. Each option gets its
                            // own event addressed to that one step.
                            Step integrationOptionStep = getStepsForIntegrationType(integrationOption.getID(), getIntegrationTypeInfo().getIntegrationTypeName()).iterator().next();
                            Collection<UUID> integrationOptionStepIDs = Collections.singleton(integrationOptionStep.getUUID());
                            fireIntegrationOptionEvent(integrationOptionStep, new Event(epoAssets, integrationOptionStepIDs));
                        }
                    }
                }
            } else {
                // ePO server is up but no response was received. Treat this as a connection problem.
                handleConnectionProblem(configurationContext, new ServiceException("No response received from the EPO server"), false);
            }
        }

        @Override
        protected EPOConfiguration decryptConfiguration(EPOConfiguration encryptedConfig) {
            // Delegates to the inherited decryptServiceConfiguration.
            return decryptServiceConfiguration(encryptedConfig);
        }

        @Override
        protected void markConfigurationsInvalid(IntegrationOption integrationOption, EPOConfiguration epoConfiguration, Throwable throwable) throws ServiceException {
            // Re-reads the stored configurations for the option's silo so that their validity can
            // be changed at the source.
            IConfigurationRetrievalService configurationRetrievalService = getConfigurationRetrievalService();
            String siloID = getSiloMappingService().lookupSiloId(integrationOption.getID());
            Collection<ServiceConfiguration> serviceConfigurations = configurationRetrievalService.getConfigurations(getServiceName(), siloID, true);
            for (ServiceConfiguration serviceConfiguration : serviceConfigurations) {
                // Only configurations that are still valid are updated, so repeated failures do
                // not re-mark or re-log configurations already flagged.
                if (compareConfigurations(serviceConfiguration, epoConfiguration) && serviceConfiguration.isValid()) {
                    int configID = serviceConfiguration.getConfigID();
                    // Marks the configuration invalid under the message key
                    // epo.invalid.credentials.
                    configurationRetrievalService.modifyConfigurationValidity(configID, siloID, false, EPO_INVALID_CREDS);
                    LOGGER.warn("Configuration {} was marked invalid due to invalid EPO credentials.", configID);
                }
            }
        }

        protected void markIntegrationOptionInvalid(IntegrationOption integrationOption, Throwable throwable) {
            // Reports the failure for this one option as RESOURCE_UNAVAILABLE with a retry message
            // key, and keeps the original throwable as the cause.
            handleServiceException(new StatusBearingException(
                    getServiceName(),
                    "Failed to retrieve assets from epo service",
                    throwable,
                    Status.StatusCode.RESOURCE_UNAVAILABLE,
                    "ePO.asset.discovery.failed.retry"
            ), integrationOption.getID());
            LOGGER.error("Failed to request discovered assets from Epo for configuration {}", integrationOption, throwable);
        }

        protected void broadcastAssetCollector(Step step) {
            // Describes what this source supplies: hostname and IP address but no operating
            // system. This matches the properties the converter below emits.
            ObjectData assetCollector = new ObjectData.Builder("asset-collector")
                    .withProperty("source", new StringData(getServiceName()))
                    .withProperty("hasHostname", new BooleanData(true))
                    .withProperty("hasIPAddress", new BooleanData(true))
                    .withProperty("hasOperatingSystem", new BooleanData(false))
                    .build();
            fireIntegrationOptionEvent(
                    step,
                    new Event(
                            Collections.singleton(assetCollector),
                            Collections.singleton(step.getUUID())
                    )
            );
        }

        protected Collection<ObjectData> convertEpoAssetsToObjectDatas(Collection<EpoAsset> assets, ConfigurationContext<EPOConfiguration> context) {
            StringData serviceName = new StringData(getServiceName());
            // Sized to the batch. Assets whose built ObjectData are equal by equals collapse into
            // one element.
            Collection<ObjectData> epoAssets = new HashSet<ObjectData>(assets.size());
            // Starts from the current filter time and keeps the maximum timestamp. For example,
            // with filter time 1000 and assets at 900, 1500 and 1200, it ends at 1500; if every
            // timestamp is 1000 or less, it stays 1000.
            long lastAssetSeen = context.getFilterTime();

            for(EpoAsset asset : assets) {
                // Node and tenant IDs go out as integers, and the timestamp goes out as a decimal
                // string under "timeSeen".
                ObjectData.Builder assetBuilder = new ObjectData.Builder("asset")
                        .withProperty("nodeID", new IntegerData(asset.getNodeID()))
                        .withProperty("tenantID", new IntegerData(asset.getTenantID()))
                        .withProperty("agentGUID", new StringData(asset.getAgentGUID()))
                        .withProperty("service", serviceName)
                        .withProperty("timeSeen", new StringData(Long.toString(asset.getLastUpdatedTimeStamp())));

                // Hostname, IP address and MAC address are added only when non-null and non-empty,
                // so consumers see a missing property rather than an empty string. The MAC address
                // can be null from the constructor.
                if (asset.getHostname() != null && !asset.getHostname().isEmpty()) {
                    assetBuilder.withProperty("hostname", new StringData(asset.getHostname()));
                }

                if (asset.getIpAddress() != null && !asset.getIpAddress().isEmpty()) {
                    assetBuilder.withProperty("ipAddress", new StringData(asset.getIpAddress()));
                }

                if (asset.getMacAddress() != null && !asset.getMacAddress().isEmpty()) {
                    assetBuilder.withProperty("macAddress", new StringData(asset.getMacAddress()));
                }

                epoAssets.add(assetBuilder.build());

                if (asset.getLastUpdatedTimeStamp() > lastAssetSeen) {
                    lastAssetSeen = asset.getLastUpdatedTimeStamp();
                }
            }

            // An empty batch leaves the map and m_updatedContext untouched.
            if (!epoAssets.isEmpty()) {
                // The options are read before the old key is removed, so they carry over to the
                // new key.
                Collection<IntegrationOption> integrationOptions = m_epoConfigurationAndIntegrationOptions.get(context);
                ConfigurationContext<EPOConfiguration> newContext = new ConfigurationContext<>(
                        context.getConfiguration(),
                        context.getPollingFrequency(),
                        lastAssetSeen,
                        context.inBackoffState()
                );
                // Removing before putting makes the new key object, with its advanced filter time,
                // the one stored. A put onto an equal existing key would keep the old key object.
                m_epoConfigurationAndIntegrationOptions.remove(context);
                m_epoConfigurationAndIntegrationOptions.put(newContext, integrationOptions);
                m_updatedContext = newContext;
            }

            return epoAssets;
        }

        private boolean compareConfigurations(ServiceConfiguration configuration, EPOConfiguration epoConfiguration) {
            ObjectData attributes = configuration.getConfigurationAttributes();
            String server = attributes.getPropertyValue("server").getStringValue();
            String username = attributes.getPropertyValue("username").getStringValue();
            Integer port = attributes.getPropertyValue("port").getIntegerValue();
            Boolean allowUntrusted = attributes.getPropertyValue("untrustedCertificatePermitted").getBooleanValue();

            // Matches on server, username, port and the untrusted-certificate flag only. Every
            // stored configuration with that endpoint and user counts as the same configuration,
            // whatever its password.
            return server.equals(epoConfiguration.getHostname()) &&
                    username.equals(epoConfiguration.getUsername()) &&
                    port.equals(epoConfiguration.getPort()) &&
                    allowUntrusted.equals(epoConfiguration.allowUntrusted());
        }
    }

    private synchronized void startExecutorService() {
        LOGGER.info("ePO discovery service has started");
        // A single thread means poll runs never overlap. The daemon flag keeps this thread from
        // holding the JVM open.
        m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.setName("ePO-Proxy-Discovery-Service");
            return thread;
        });
    }

    private void removeIntegrationOptionFromPolling(UUID integrationOptionID) {
        boolean found = false;

        // Stops at the first context holding the option, so an option registered under several
        // contexts loses only its first entry.
        for (Map.Entry<ConfigurationContext<EPOConfiguration>, Collection<IntegrationOption>> ePOConfigurationToIntegrationOptions : m_epoConfigurationAndIntegrationOptions.entrySet()) {
            Collection<IntegrationOption> integrationOptions = ePOConfigurationToIntegrationOptions.getValue();

            for (IntegrationOption integrationOption : integrationOptions) {
                if (integrationOption.getID().equals(integrationOptionID)) {
                    // Removes from the collection being iterated, then breaks at once, so the
                    // iterator is never advanced after the change.
                    integrationOptions.remove(integrationOption);
                    found = true;
                    break;
                }
            }

            if (found) {
                if (integrationOptions.isEmpty()) {
                    // Drops a context once no options remain, so the poller no longer has it to
                    // serve.
                    m_epoConfigurationAndIntegrationOptions.remove(ePOConfigurationToIntegrationOptions.getKey());
                }
                break;
            }
        }
    }

    private synchronized void addIntegrationOptionToPolling(IntegrationOption integrationOption) throws ServiceException {
        UUID integrationOptionUuid = integrationOption.getID();

        // Uses the first step of this integration type for the option, which must exist or next()
        // throws NoSuchElementException.
        Step integrationStep = getStepsForIntegrationType(integrationOptionUuid, getIntegrationTypeInfo().getIntegrationTypeName()).iterator().next();
        StepConfiguration configuration = integrationStep.getStepConfiguration();
        ObjectData configValues = getEncryptedServiceConfiguration(configuration);
        EPOConfiguration epoConfiguration = createEpoConfiguration(configValues);

        long now = System.currentTimeMillis();
        // The new context starts with the current time and the configured poll interval.
        ConfigurationContext<EPOConfiguration> configurationContext = new ConfigurationContext<>(epoConfiguration, new ConfigurationContext.DataPollingFrequency(now, m_pollIntervalInMs, now));
        Collection<IntegrationOption> integrationOptionsForThisConfig;

        // A freshly built context finds an existing entry only when ConfigurationContext equality
        // matches it. In that case the option joins that entry's set.
        if (!m_epoConfigurationAndIntegrationOptions.containsKey(configurationContext)) {
            integrationOptionsForThisConfig = new HashSet<>();
        } else {
            integrationOptionsForThisConfig = m_epoConfigurationAndIntegrationOptions.get(configurationContext);
        }
        integrationOptionsForThisConfig.add(integrationOption);
        // When an equal key already exists, put keeps the stored key object, so that context's
        // filter time and polling state survive.
        m_epoConfigurationAndIntegrationOptions.put(configurationContext, integrationOptionsForThisConfig);
    }

    /**
     * Held as a string because it serves as the default argument to Environment.getProperty.
     */
    private static final String DEFAULT_DELAY_BETWEEN_POLLS_IN_MS = Integer.toString(86400000);  //1 day;
    private static final int DELAY_BETWEEN_CHECKS_IN_SEC = 60;  //1 minute
    /**
     * Starts at the one-day default and is replaced when setEnvironment runs at injection time.
     */
    private int m_pollIntervalInMs = Integer.valueOf(DEFAULT_DELAY_BETWEEN_POLLS_IN_MS);
    /**
     * Maximum number of assets sent per batch.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * Shared by configuration threads and the scheduler thread, hence a ConcurrentHashMap. Its
     * keys are replaced whenever a batch advances a context's filter time.
     */
    private final Map<ConfigurationContext<EPOConfiguration>, Collection<IntegrationOption>> m_epoConfigurationAndIntegrationOptions = new ConcurrentHashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoverEpoAssetsIntegrationType.class);
}
