/*
 * Collects risk scores from incoming asset events, groups them by ePO server configuration and
 * pushes them to ePO in the background. Configuring a step validates it against metadata built
 * from the option's service configurations, registers the option and starts one shared poll
 * schedule. processEvent filters event assets against a lazily built schema, turns them into
 * RiskScore values and merges them into m_epoRiskScores, recording in m_epoRiskScoreSteps which
 * steps fed each configuration. The poll task hands each non-empty pending set to a
 * RiskScorePublisher on the same single-thread executor and clears it; the publisher posts the
 * scores, reports status per step and retries with growing delays. The per-configuration
 * ReentrantLock from getEpoConfigurationLock guards the merge and the hand-off, and the object
 * monitor guards executor creation and step removal.
 */
package com.belbeno.eso.service.epo.integration.type;

import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.epo.Client;
import com.belbeno.epo.ClientCommandException;
import com.belbeno.epo.EPOConfiguration;
import com.belbeno.eso.domain.model.EntityQualifier;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.type.ArrayType;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.NumberType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.epo.common.RiskScore;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.type.IntegrationTypeInfo;
import com.belbeno.integration.type.IntegrationTypeMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Defines the configuration required for pushing risk scores to ePO.  Risk scores received in events are
 * published to ePO.
 */
@Component
public class PushRiskScoreIntegrationType extends EpoIntegrationType {
    /**
     * Add the respective step configuration.
     *
     * @param integrationStep   The {@link Step} to be added.
     * @param integrationOption The corresponding {@link IntegrationOption}.
     */
    @Override
    public void configureIntegrationOptionStep(IntegrationOption integrationOption, Step integrationStep)
            throws ServiceException
    {
        // Only the step is checked here; the option is used unchecked when its ID is looked up
        // below.
        Objects.requireNonNull(integrationStep, "Integration option step cannot be null");

        LOGGER.info("Configuring integration option step: {}", integrationStep);

        StepConfiguration config = integrationStep.getStepConfiguration();
        // The silo is resolved from the option's ID, and the metadata built from that silo's
        // configurations is what the step configuration is validated against.
        Collection<ServiceConfiguration> serviceConfigurations = getConfigurationRetrievalService().getConfigurations(getServiceName(), getSiloMappingService().lookupSiloId(integrationOption.getID()), true);
        IntegrationTypeMetadata metadata = generateIntegrationTypeMetadata(serviceConfigurations, INTEGRATION_TYPE_NAME).build();

        // Validation runs before anything is registered, so a rejected configuration never adds an
        // option or starts the scheduler.
        validateConfigurationParams(metadata, config);
        addIntegrationOption(config.getIntegrationOptionID(), integrationOption);
        // Safe to reach on every configuration: the scheduler is created and scheduled only while
        // the executor field is still null.
        startPushRiskScoreScheduler();
    }

    /**
     * Remove the given configuration.
     *
     * @param integrationOptionStep The {@link Step} that will be removed.
     */
    @Override
    public void removeIntegrationOptionStep(Step integrationOptionStep) {
        Objects.requireNonNull(integrationOptionStep, "Integration option step cannot be null");
        StepConfiguration config = Objects.requireNonNull(integrationOptionStep.getStepConfiguration(), "step configuration cannot be null");
        UUID integrationOptionID = config.getIntegrationOptionID();

        // The configuration goes first; removeStep then detaches the step from every ePO entry and
        // may drop that entry's maps and lock.
        removeConfiguration(integrationOptionID);
        removeStep(integrationOptionStep);
    }

    /**
     * Get the {@link IntegrationTypeInfo} for this integration type.
     *
     * @return an {@link IntegrationTypeInfo} for this integration type.
     */
    @Override
    public IntegrationTypeInfo getIntegrationTypeInfo() {
        return new IntegrationTypeInfo(INTEGRATION_TYPE_NAME, new EntityQualifier(ASSET, "known"), null);
    }

    /**
     * Gets the {@link IntegrationTypeMetadata} for this integration type.
     *
     * @param locale the requested {@link Locale}.
     * @return the {@link IntegrationTypeMetadata}.
     */
    @Override
    public IntegrationTypeMetadata getIntegrationTypeMetadata(Locale locale) throws ServiceException {
        return generateIntegrationTypeMetadata(INTEGRATION_TYPE_NAME).build();
    }

    /**
     * Process the received {@link Event}.
     *
     * @param event an {@link Event}
     */
    @Override
    public void processEvent(Event event) throws ServiceException {
        // If no asset passes the schema, the method returns before any step is looked up, so
        // nothing is queued.
        Collection<ObjectData> validData = validateData(event.getData());

        if (validData.isEmpty()) {
            return;
        }

        Collection<Step> stepsForThisEvent = findStepsForThisEvent(event.getStepIDs(), INTEGRATION_TYPE_NAME);
        // Conversion happens once and the same scores are merged for every matching step.
        Collection<RiskScore> newRiskScores = convertToRiskScores(validData);

        for (Step integrationOptionStep : stepsForThisEvent) {
            // A step that fails pre-processing validation is skipped alone; the remaining steps
            // still get the scores.
            if (!passesPreProcessEventValidation(integrationOptionStep.getStepConfiguration(), event)) {
                LOGGER.error("The event does not look correct for the {} integration type", INTEGRATION_TYPE_NAME);
                continue;
            }

            ObjectData configValues = getEncryptedServiceConfiguration(integrationOptionStep.getStepConfiguration());
            // EPOConfiguration is the key of all three maps, so steps with equal configurations
            // share one pending set, one step set and one lock.
            EPOConfiguration epoConfiguration = createEpoConfiguration(configValues);
            // The lock is taken before the merge so the poll task cannot snapshot and clear the
            // set halfway through it.
            Lock lock = getEpoConfigurationLock(epoConfiguration);
            lock.lock();
            try {
                Collection<RiskScore> riskScoresForConfig;

                // An existing set is updated in place; it is the same object the poll task reads
                // through its map entry.
                if (m_epoRiskScores.keySet().contains(epoConfiguration)) {
                    riskScoresForConfig = m_epoRiskScores.get(epoConfiguration);

                    // Drop pending risk scores equal to the new ones so the new values replace them.
                    riskScoresForConfig.removeAll(newRiskScores);
                } else {
                    riskScoresForConfig = new HashSet<>();
                }

                // The put only matters for a newly created set; for an existing one it stores the
                // same object again.
                riskScoresForConfig.addAll(newRiskScores);
                m_epoRiskScores.put(epoConfiguration, riskScoresForConfig);

                Collection<Step> steps;

                // The step set is rebuilt from this event alone, so steps recorded by earlier
                // events for this configuration are dropped.
                if (m_epoRiskScoreSteps.keySet().contains(epoConfiguration)) {
                    steps = m_epoRiskScoreSteps.get(epoConfiguration);
                    steps.clear();
                } else {
                    steps = new HashSet<>();
                }

                // Example: steps A and B point at server X and C at Y; the pass for A stores {A,
                // B} under X, B rebuilds the same set, and C stores {C} under Y.
                for (Step step : stepsForThisEvent) {
                    if (epoConfiguration.equals(createEpoConfiguration(getEncryptedServiceConfiguration(step.getStepConfiguration())))) {
                        steps.add(step);
                    }
                }
                m_epoRiskScoreSteps.put(epoConfiguration, steps);
            } catch (RuntimeException e) {
                LOGGER.error("There was a problem preparing risk scores for publication", e);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns the assets of the given data that match the expected asset type.
     */
    protected synchronized Collection<ObjectData> validateData(Collection<ObjectData> eventData) {
        // Built on first use; because both methods are synchronized on this instance, only one
        // thread builds the schema.
        if (m_assetType == null) {
            createAssetType();
        }

        Collection<ObjectData> validData = new HashSet<ObjectData>();

        // Assets that fail the schema are dropped without logging, and equal assets collapse into
        // one entry of the result set.
        for (ObjectData asset : eventData) {
            try {
                m_assetType.validate(ASSET, asset);
            } catch (DataValidationException e) {
                continue;
            }

            validData.add(asset);
        }

        return validData;
    }

    /**
     * Synchronized so a removal cannot interleave with another removal; removing entries while
     * iterating is allowed by ConcurrentHashMap's weakly consistent iterator.
     */
    private synchronized void removeStep(Step integrationOptionStep) {


        for (Map.Entry<EPOConfiguration, Collection<Step>> epoRiskScoreStep : m_epoRiskScoreSteps.entrySet()) {
            EPOConfiguration epoConfiguration = epoRiskScoreStep.getKey();

            epoRiskScoreStep.getValue().remove(integrationOptionStep);

            // An entry is discarded only when it has no steps left and an existing pending set is
            // empty, so unsent scores keep it alive. The lock goes too, and a later
            // getEpoConfigurationLock call creates a fresh one.
            if (epoRiskScoreStep.getValue().isEmpty() &&
                    m_epoRiskScores.get(epoConfiguration) != null &&
                    m_epoRiskScores.get(epoConfiguration).isEmpty()) {
                m_epoRiskScores.remove(epoConfiguration);
                m_ePOConfigurationLock.remove(epoConfiguration);
                m_epoRiskScoreSteps.remove(epoConfiguration);
            }
        }
    }

    /**
     * One daemon thread runs the poll task, the publishers and their retries in turn, and does not
     * keep the JVM alive.
     */
    private synchronized void startExecutorService() {
        m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("push-risk-score-to-epo");
            return t;
        });
    }

    /**
     * The null check makes the fixed-delay schedule start once per instance: first run after 0
     * seconds, then 6 seconds after each run ends.
     */
    private synchronized void startPushRiskScoreScheduler() {
        if (m_scheduledExecutorService == null) {
            startExecutorService();
            m_scheduledExecutorService.scheduleWithFixedDelay(
                    new PushRiskScoreIntegrationType.PublishRiskScoreScheduler(),
                    FIRST_POLL_DELAY_IN_SEC,
                    DELAY_BETWEEN_POLLS_IN_SEC,
                    TimeUnit.SECONDS);
        }
    }

    /**
     * The schema requires a uniqueIdentifiers array (bounds 1 and 1000) of objects with a source
     * tied to "epo" and an ID, plus an assetProperty with key tied to "riskScore" and a numeric
     * numValue. convertToRiskScores casts on this shape.
     */
    private synchronized void createAssetType() {
        ObjectType uniqueIdentifierType = new ObjectType.Builder("uniqueIdentifier")
                .withProperty("source", new StringType(3, 3, null, null, Collections.singleton("epo")))
                .withProperty("ID", new StringType())
                .withRequiredProperty("source")
                .withRequiredProperty("ID")
                .build();

        ObjectType assetPropertyType = new ObjectType.Builder("assetProperty")
                .withProperty("key", new StringType(9, 9, null, null, Collections.singleton("riskScore")))
                .withProperty("numValue", new NumberType())
                .withRequiredProperty("key")
                .withRequiredProperty("numValue")
                .build();

        m_assetType = new ObjectType.Builder("assetType")
                .withProperty("uniqueIdentifiers", new ArrayType(uniqueIdentifierType,1,1000))
                .withProperty(ASSET_PROPERTY, assetPropertyType)
                .withRequiredProperty("uniqueIdentifiers")
                .withRequiredProperty(ASSET_PROPERTY)
                .build();
    }

    /**
     * Each configuration is handled under its lock: a non-empty pending set is copied into a
     * publisher task and then cleared, so scores arriving later start a new batch.
     */
    private class PublishRiskScoreScheduler implements Runnable {
        @Override
        public void run() {

            LOGGER.debug("Checking for risk scores that need to be published.");
            for (Map.Entry<EPOConfiguration, Collection<RiskScore>> epoRiskScore : m_epoRiskScores.entrySet()) {
                EPOConfiguration epoConfiguration = epoRiskScore.getKey();
                Lock lock = getEpoConfigurationLock(epoConfiguration);
                lock.lock();
                try {
                    Collection<RiskScore> riskScores = epoRiskScore.getValue();

                    if (!riskScores.isEmpty()) {
                        LOGGER.debug("Scheduling {} risk scores for publication to {}", riskScores.size(), epoConfiguration.getHostname());

                        // Reads the executor field under the same monitor that wrote it in
                        // startExecutorService, which makes the write visible to this thread.
                        synchronized (PushRiskScoreIntegrationType.this) {
                            // The step set is passed by reference, so the publisher reports to
                            // whatever steps the set holds when it runs.
                            m_scheduledExecutorService.schedule(
                                    new PushRiskScoreIntegrationType.RiskScorePublisher(epoConfiguration, epoRiskScore.getValue(), m_epoRiskScoreSteps.get(epoConfiguration)),
                                    0,
                                    TimeUnit.MILLISECONDS);
                        }

                        // Cleared only after scheduling succeeds; if schedule throws, the scores
                        // stay pending for the next poll.
                        riskScores.clear();
                    }
                } catch (Exception e) {
                    LOGGER.error("There was a problem scheduling risk scores from {} for publication", epoConfiguration.getHostname(), e);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    private class RiskScorePublisher implements Runnable {

        public RiskScorePublisher(EPOConfiguration epoConfiguration, Collection<RiskScore> riskScores,
                                  Collection<Step> steps) {
            m_epoConfiguration = epoConfiguration;
            // Copies the scores because the poll task clears the source set right after creating
            // this task.
            m_riskScores = new HashSet<>(riskScores.size());
            m_riskScores.addAll(riskScores);
            m_steps = steps;
        }

        @Override
        public void run() {
            Map<String, Object> objectMap = Collections.singletonMap(IMPORT_SCORES_PARAM, m_riskScores);
            // The configuration is decrypted on every run, including each retry.
            EPOConfiguration plaintextConfiguration = decryptServiceConfiguration(m_epoConfiguration);
            Client epoClient = getEpoClientInstance(plaintextConfiguration);

            try {

                LOGGER.debug("Publishing {} risk scores to {}", m_riskScores.size(), m_epoConfiguration.getHostname());

                String result = epoClient.executePostCommand(
                        IMPORT_RISK_SCORES,
                        Collections.EMPTY_MAP,
                        objectMap);

                // A null result means the server is unavailable. Since m_startTime is fixed at
                // construction, retries measure from the first attempt; past 86,400 seconds the
                // task reports a timeout and stops rescheduling itself.
                if (result == null) {
                    long timeRunningInSec = (System.currentTimeMillis() - m_startTime) / 1000;

                    if (timeRunningInSec > TIMEOUT_IN_SEC) {
                        LOGGER.error("Timed out waiting for the ePO server to come back up");
                        handleException(new ServiceException("Timed out"), false, true);
                    } else {
                        handleException(new ServiceException("ePO server is unavailable"), false, false);
                        retryLater();
                    }
                } else {
                    // Any non-null result counts as success and sends OK to each recorded step.
                    sendGoodStatusForIntegrationOptions();
                }

            } catch (ClientCommandException e) {
                // With a bad credential the task reports UNAUTHORIZED and is not rescheduled, so
                // this batch is not sent again.
                boolean credentialIsBad = isCredentialBad(e);
                handleException(e, credentialIsBad, false);

                if (!credentialIsBad) {
                    retryLater();
                }

            } catch (Exception e) {
                // Other failures are only logged, with no status sent, and are retried without the
                // 24-hour limit.
                LOGGER.error("There was an exception thrown posting risk scores", e);
                retryLater();
            }
        }

        private void sendGoodStatusForIntegrationOptions() {
            for (Step step : m_steps) {
                sendStatus(step.getStepConfiguration()
                        .getIntegrationOptionID(), Status.StatusCode.OK, "", null);
            }
        }

        /**
         * The same instance is rescheduled, so its delay and start time carry over. Starting at 6,
         * the delay becomes 606, 1206, 1806, 2406, 3006, then 3606, where it stays because 3606 is
         * not below 3600.
         */
        private synchronized void retryLater() {
            if (m_delayBeforeRetry < MAX_INTERVAL_IN_SEC) {
                m_delayBeforeRetry += INTERMEDIATE_PERIODIC_INCREMENTAL_CHANGE_IN_SEC;
            }

            LOGGER.info("Retrying in {} seconds", m_delayBeforeRetry);
            m_scheduledExecutorService.schedule(this, m_delayBeforeRetry, TimeUnit.SECONDS);
        }

        /**
         * Defaults to RESOURCE_UNAVAILABLE; a bad credential takes precedence over a timeout, and
         * each recorded step receives its own StatusBearingException wrapping the cause.
         */
        private void handleException(Throwable exception, boolean isCredentialBad, boolean isTimeout) {
            Status.StatusCode statusCode = Status.StatusCode.RESOURCE_UNAVAILABLE;
            String messageKey = "ePO.asset.discovery.failed.retry";

            if (isCredentialBad) {
                statusCode = Status.StatusCode.UNAUTHORIZED;
                messageKey = "ePO.connection.failed.bad.credential";
            } else if (isTimeout) {
                statusCode = Status.StatusCode.RESOURCE_MISSING;
                messageKey = "ePO.risk.score.pushed.failed.timeout";
            }


            for (Step step : m_steps) {
                handleServiceException(new StatusBearingException(getServiceName(),
                       "Failed to push risk scores into ePO", new ServiceException(exception), statusCode,
                       messageKey), step.getStepConfiguration()
                       .getIntegrationOptionID());

                LOGGER.error("Failed to push risk scores into ePO for configuration {}", step, exception);
            }
        }

        private final EPOConfiguration m_epoConfiguration;
        private final Collection<RiskScore> m_riskScores;
        private final Collection<Step> m_steps;

        /**
         * Starts at the poll delay; retryLater raises it before its first use.
         */
        private int m_delayBeforeRetry = DELAY_BETWEEN_POLLS_IN_SEC;
        private final long m_startTime = System.currentTimeMillis();
        private static final int INTERMEDIATE_PERIODIC_INCREMENTAL_CHANGE_IN_SEC = 600; // 10 minutes
        private static final int MAX_INTERVAL_IN_SEC = 60 * 60; // 1 hour
        private static final long TIMEOUT_IN_SEC = 24 * 60 * 60; // 24 hours
    }

    /**
     * Relies on the shapes validateData enforced. Example: an asset with identifiers ID1 and ID2
     * and numValue 42 yields RiskScore(ID1, 42) and RiskScore(ID2, 42).
     */
    private Collection<RiskScore> convertToRiskScores(Collection<ObjectData> assets) {
        Collection<RiskScore> riskScores = new HashSet<>(assets.size());

        for (ObjectData asset : assets) {
            IDataValue riskScore = ((ObjectData)asset.getPropertyValue(ASSET_PROPERTY))
                    .getPropertyValue("numValue");
            ArrayData uniqueIdentifiers = (ArrayData)asset.getPropertyValue("uniqueIdentifiers");

            for (IDataValue uniqueIdentifier : uniqueIdentifiers.getItems()) {
                IDataValue agentGUID = ((ObjectData)uniqueIdentifier).getPropertyValue("ID");
                riskScores.add(new RiskScore(agentGUID.getStringValue(), riskScore.getNumberValue()));
            }
        }

        return riskScores;
    }

    protected Lock getEpoConfigurationLock(EPOConfiguration epoConfiguration) {
        // Get-or-create runs under the map's monitor so two threads cannot install different locks
        // for equal configurations.
        synchronized (m_ePOConfigurationLock) {
            Lock lock = m_ePOConfigurationLock.get(epoConfiguration);

            if (lock == null) {
                lock = new ReentrantLock();
                m_ePOConfigurationLock.put(epoConfiguration, lock);
            }

            return lock;
        }
    }

    /**
     * Null until validateData first builds it.
     */
    private ObjectType m_assetType;
    /**
     * Null until the first configured step starts the scheduler.
     */
    private ScheduledExecutorService m_scheduledExecutorService;
    private final Map<EPOConfiguration, Lock> m_ePOConfigurationLock = new ConcurrentHashMap<EPOConfiguration, Lock>();
    private final Map<EPOConfiguration,Collection<RiskScore>> m_epoRiskScores = new ConcurrentHashMap<>();
    private final Map<EPOConfiguration,Collection<Step>> m_epoRiskScoreSteps = new ConcurrentHashMap<>();

    private static final String INTEGRATION_TYPE_NAME = "push-risk-score";
    private static final String IMPORT_SCORES_PARAM = "nexposeAssetRiskScoresList";
    private static final String IMPORT_RISK_SCORES = "nexpose.importComputerRiskScores";
    private static final String ASSET = "asset";
    private static final String ASSET_PROPERTY = "assetProperty";
    /**
     * The poll runs first at once, then with a fixed 6-second gap after each run ends.
     */
    private static final int FIRST_POLL_DELAY_IN_SEC = 0;
    private static final int DELAY_BETWEEN_POLLS_IN_SEC = 6;
    private static final Logger LOGGER = LoggerFactory.getLogger(PushRiskScoreIntegrationType.class);
}
