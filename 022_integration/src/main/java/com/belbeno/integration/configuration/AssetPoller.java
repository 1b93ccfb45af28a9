package com.belbeno.integration.configuration;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Step;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AssetPoller<S, T> implements Runnable {
    
    /**
     * One day in milliseconds, 86,400,000, which fits in an int; it is kept as a string and parsed
     * back into the poll interval below.
     */
    private static final String DEFAULT_DELAY_BETWEEN_POLLS_IN_MS = Integer.toString((int) TimeUnit.DAYS.toMillis(1));
    
    private int m_pollIntervalInMs = Integer.valueOf(DEFAULT_DELAY_BETWEEN_POLLS_IN_MS);
    
    /**
     * Backoff schedule: the first failure waits MIN_POLL_INTERVAL_IN_MS (1 minute), and each
     * further failure adds 10 minutes while the delay is under MAX_POLL_INTERVAL_IN_MS (1 hour).
     * Delays run 1, 11, 21, 31, 41, 51 and 61 minutes, then stay at 61.
     */
    private static final int INTERMEDIATE_PERIODIC_INCREMENTAL_CHANGE_IN_MS = 10 * 60 * 1000;
    private static final int MIN_POLL_INTERVAL_IN_MS = 60 * 1000;
    private static final int MAX_POLL_INTERVAL_IN_MS = 60 * 60 * 1000;
    /**
     * Keys compare by configuration only, so there is one entry per configuration. Its frequency
     * and backoff state change by replacing the key.
     */
    private final Map<ConfigurationContext<T>, Collection<IntegrationOption>> m_configurationAndIntegrationOptions;
    private final String m_serviceName;
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetPoller.class);
    
    public AssetPoller(final String serviceName, final Map<ConfigurationContext<T>, Collection<IntegrationOption>> configurationAndIntegrationOptions) {
        m_serviceName = Objects.requireNonNull(serviceName, "The service name cannot be null");
        // The map is held as given, not copied; the reset and backoff methods write into it, so
        // the caller sees the updated contexts.
        m_configurationAndIntegrationOptions = configurationAndIntegrationOptions;
    }
    
    @Override
    public void run() {
        LOGGER.debug("{} assets poller thread starting; checking whether it is time to poll for assets", m_serviceName);
        for (final Map.Entry<ConfigurationContext<T>, Collection<IntegrationOption>> configAndIntegrationOptions : m_configurationAndIntegrationOptions.entrySet()) {
            final ConfigurationContext<T> configurationContext = configAndIntegrationOptions.getKey();
            // Only configurations whose next poll time has arrived are polled. Each option's first
            // step gets the asset collector before the configuration is decrypted and polled.
            if (configurationContext.getPollingFrequency().shouldPoll()) {
                final Collection<IntegrationOption> integrationOptions = configAndIntegrationOptions.getValue();
                sendAssetCollector(integrationOptions);
                final T configuration = decryptConfiguration(configurationContext.getConfiguration());
                pollForAssets(configurationContext, integrationOptions, configuration);
                LOGGER.debug("Polling for assets from {} complete", m_serviceName);
            }
        }
    }
    
    /**
     * Gets a batch of assets.  This method handles removing the assets from the list and placing them in the
     * batchOfAssets collection.
     *
     * @param assets    The entire set of assets for this integration option
     * @param batchSize The number of assets to place in this batch
     *
     * @return A batch of assets that have not been sent yet
     */
    protected Collection<S> getBatchOfAssets(final List<S> assets, final int batchSize) {
        // Assets are taken from the end of the list, which shrinks in place. The result is a set,
        // so equal assets collapse and a batch can hold fewer than batchSize items. A batchSize of
        // zero or less returns an empty set.
        final Collection<S> batchOfAssets = new HashSet<>();
        for (int batchIndex = 0; batchIndex < batchSize && assets.isEmpty() == false; batchIndex++) {
            batchOfAssets.add(assets.remove(assets.size() - 1));
        }
        return batchOfAssets;
    }
    
    /**
     * Sets the regular interval between two successful polls, which a subclass reads from its service's settings.
     */
    protected void setPollIntervalInMs(final int pollIntervalInMs) {
        m_pollIntervalInMs = pollIntervalInMs;
    }
    
    protected abstract void pollForAssets(final ConfigurationContext<T> configurationContext, final Collection<IntegrationOption> integrationOptions, final T configuration);
    
    /**
     * Decrypt any encrypted values in the configuration
     *
     * @param encryptedConfiguration the encrypted configuration
     *
     * @return the decrypted configuration
     */
    protected abstract T decryptConfiguration(final T encryptedConfiguration);
    
    /**
     * Updates the configuration and integration option with a new polling frequency.
     *
     * @param configurationAndFrequency The configuration and frequency to be updated.
     * @param integrationOptions        The integration options that use the configuration.
     *
     * @return The new context based off of the new polling frequency.
     */
    protected ConfigurationContext<T> resetPollingFrequency(final ConfigurationContext<T> configurationAndFrequency, final Collection<IntegrationOption> integrationOptions) {
        final long now = System.currentTimeMillis();
        // A successful poll restarts the cycle: next poll is now plus the regular interval,
        // backoff is cleared and the filter time is kept.
        final ConfigurationContext.DataPollingFrequency pollingFrequency = new ConfigurationContext.DataPollingFrequency(now, m_pollIntervalInMs, now + m_pollIntervalInMs);
        final ConfigurationContext<T> configurationContext = new ConfigurationContext<>(configurationAndFrequency.getConfiguration(),
                pollingFrequency, configurationAndFrequency.getFilterTime(), false);
        // Remove before put: keys compare by configuration only, so a plain put would keep the old
        // key object and drop the new polling frequency.
        m_configurationAndIntegrationOptions.remove(configurationAndFrequency);
        m_configurationAndIntegrationOptions.put(configurationContext, integrationOptions);
        return configurationContext;
    }
    
    /**
     * Handles exceptions properly when polling for assets fails.
     *
     * @param configurationAndFrequency       The configuration and frequency used to poll for assets.
     * @param throwable              the exception that caused the polling to fail.
     * @param isConfigurationBad     if the configuration is bad.
     */
    protected void handleConnectionProblem(final ConfigurationContext<T> configurationAndFrequency, final Throwable throwable, final boolean isConfigurationBad) {
        // The context must map to an entry, since its options are iterated below. Any context with
        // the same configuration finds it.
        final Collection<IntegrationOption> integrationOptions = m_configurationAndIntegrationOptions.get(configurationAndFrequency);
        handleBackoffTimer(configurationAndFrequency, integrationOptions);
        
        if (isConfigurationBad) {
            final T configuration = configurationAndFrequency.getConfiguration();
            for (final IntegrationOption integrationOption : integrationOptions) {
                try {
                    markConfigurationsInvalid(integrationOption, configuration, throwable);
                } catch (Exception e) {
                    LOGGER.error("Failed to invalidate configuration for integration option {}. {}", integrationOption.getID(), e.getMessage());
                }
            }
        } else {
            for (final IntegrationOption integrationOption : integrationOptions) {
                markIntegrationOptionInvalid(integrationOption, throwable);
            }
        }
    }
    
    /**
     * Handles setting up the back off timer for a connection that is failing.
     *
     * @param configAndFrequency The configuration and frequency used to get an exception.
     * @param integrationOptions The collection of integration options that use the broken configuration.
     */
    private void handleBackoffTimer(final ConfigurationContext<T> configAndFrequency, final Collection<IntegrationOption> integrationOptions) {
        
        final ConfigurationContext.DataPollingFrequency pollingFrequency = configAndFrequency.getPollingFrequency();
        final long startTime = pollingFrequency.getInitialPollingTime();
        // Set the intermediate poll interval
        long delayTime = pollingFrequency.getDelay();
        // The first failure after normal polling drops the delay to one minute, whatever the
        // regular interval was. The original start time is carried over.
        if (!configAndFrequency.inBackoffState()) {
            delayTime = MIN_POLL_INTERVAL_IN_MS;
        } else if (delayTime < MAX_POLL_INTERVAL_IN_MS) {
            delayTime += INTERMEDIATE_PERIODIC_INCREMENTAL_CHANGE_IN_MS;
        }
        final long nextPoll = System.currentTimeMillis() + delayTime;
        final ConfigurationContext.DataPollingFrequency dataPollingFrequency = new ConfigurationContext.DataPollingFrequency(startTime, delayTime, nextPoll);
        
        final ConfigurationContext<T> configurationContext = new ConfigurationContext<>(configAndFrequency.getConfiguration(),
                dataPollingFrequency, configAndFrequency.getFilterTime(), true);
        // Remove then put, as in resetPollingFrequency, so the new backoff context replaces the
        // stored key.
        m_configurationAndIntegrationOptions.remove(configurationContext);
        m_configurationAndIntegrationOptions.put(configurationContext, integrationOptions);
    }
    
    /**
     * Broadcasts the asset collector for the first step of each integration option.
     *
     * @param integrationOptions The integration options to send the asset collector to.
     */
    private void sendAssetCollector(final Collection<IntegrationOption> integrationOptions) {
        for (final IntegrationOption integrationOption : integrationOptions) {
            // Every option needs at least one step; an empty step list makes get(0) throw.
            final Step step = integrationOption.getSteps().get(0);
            broadcastAssetCollector(step);
        }
    }
    
    protected abstract void markConfigurationsInvalid(final IntegrationOption integrationOption, final T configurationData, final Throwable e) throws ServiceException;
    
    protected abstract void markIntegrationOptionInvalid(final IntegrationOption integrationOption, final Throwable throwable);
    
    protected abstract void broadcastAssetCollector(final Step step);
    
}
