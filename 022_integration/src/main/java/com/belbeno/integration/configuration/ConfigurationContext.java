/*
 * Holds a configuration of type T with its polling schedule, a filter time and a backoff flag.
 * Every field is final, so a changed schedule or backoff state means building a new context.
 * DataPollingFrequency records when polling began, the current delay and the absolute next poll
 * time in epoch milliseconds, and shouldPoll compares that time with the clock.
 */
package com.belbeno.integration.configuration;

import java.util.Objects;

/**
 * A model class that contains the configuration and the polling frequency
 *
 * @param <T> Configuration to poll the endpoint
 */
public class ConfigurationContext<T> {
    
    private final T m_configuration;
    private final DataPollingFrequency m_pollingFrequency;
    private final long m_filterTime;
    private final boolean m_inBackoffState;
    
    public ConfigurationContext(final T configuration, final DataPollingFrequency pollingFrequency) {
        // The default filter time is 1, and the context starts outside the backoff state.
        this(configuration, pollingFrequency, 1L, false);
    }
    
    public ConfigurationContext(final T configuration, final DataPollingFrequency pollingFrequency, final long filterTime, final boolean inBackoffState) {
        m_configuration = configuration;
        m_pollingFrequency = pollingFrequency;
        m_filterTime = filterTime;
        m_inBackoffState = inBackoffState;
    }
    
    public T getConfiguration() {
        return m_configuration;
    }
    
    public DataPollingFrequency getPollingFrequency() {
        return m_pollingFrequency;
    }
    
    public long getFilterTime() {
        return m_filterTime;
    }
    
    public boolean inBackoffState() {
        return m_inBackoffState;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof ConfigurationContext)) {
            return false;
        }
        
        ConfigurationContext that = (ConfigurationContext) obj;
        
        // Only the configuration is compared, so contexts that differ just in schedule, filter
        // time or backoff flag are equal and share a hash code, and a map keyed by context treats
        // them as the same key.
        return Objects.equals(m_configuration, that.m_configuration);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(m_configuration);
    }
    
    public static class DataPollingFrequency {
        private final long m_initialPollingTime;
        private final long m_delayTime;
        private final long m_nextPollTime;
        
        public DataPollingFrequency(final long initialPollingTime, final long delayTime, final long nextPollTime){
            m_initialPollingTime = initialPollingTime;
            m_delayTime = delayTime;
            m_nextPollTime = nextPollTime;
        }
        
        public long getInitialPollingTime(){
            return m_initialPollingTime;
        }
        
        public long getDelay(){
            return m_delayTime;
        }
        
        public long getNextPollTime(){
            return m_nextPollTime;
        }
        
        /**
         * Checks whether it is time to poll for assets.
         *
         * @return Whether it is time to poll for assets.
         */
        public boolean shouldPoll() {
            // The check is inclusive: with a next poll time of 5000, a check at 5000 polls and one
            // at 4999 does not.
            return (System.currentTimeMillis() >= m_nextPollTime);
        }
    }
}
