package com.belbeno.integration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * A single step in an integration. Contains the step service name and the workflow configuration for the step.
 */
public class Step
{
    private final String m_serviceName;
    private final StepConfiguration m_stepConfiguration;
    private final UUID m_uuid;

    /**
     * Constructor for a Step.
     * 
     * @param serviceName The String name of the service that the Step is associated with.
     * @param stepConfiguration The configuration to be associated with the service and respective workflow step.
     */
    public Step(String serviceName, StepConfiguration stepConfiguration)
    {
        m_serviceName = Objects.requireNonNull(serviceName, "The service type cannot be null");
        m_stepConfiguration = Objects.requireNonNull(stepConfiguration, "The service configuration cannot be null");
        // Each construction draws a new random ID.
        m_uuid = UUID.randomUUID();
    }
 
    /**
     * Constructor for a Step. Meant to be used mainly by jackson for deserialization / serialization
     * @param serviceName The name of the service
     * @param stepConfiguration The configuration for the service
     * @param stepID The ID of the step, or null to generate one
     */
    public Step(@JsonProperty("serviceName") String serviceName, 
                @JsonProperty("stepConfiguration") StepConfiguration stepConfiguration, 
                @JsonProperty("uuid") UUID stepID)
    {
        m_stepConfiguration = Objects.requireNonNull(stepConfiguration,"The service configuration cannot be null");
        m_serviceName = Objects.requireNonNull(serviceName,"The service name cannot be null");
        // A null uuid, for example JSON without that field, gets a fresh random ID. The same JSON
        // parsed twice then yields two different step IDs.
        m_uuid = (stepID == null ? UUID.randomUUID() : stepID);
    }

    /**
     * Determine if an object is either of same instance or equal.
     * @param obj The object to compare.
     * @return {@code true} for equality, otherwise {@code false}.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof Step) {
            Step other = (Step) obj;
            // The UUID is excluded from equality and hashing. Two steps with the same service name
            // and configuration are equal even when their IDs differ.
            return Objects.equals(other.m_serviceName, m_serviceName) && Objects.equals(other.m_stepConfiguration, m_stepConfiguration);
        }

        return false;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(m_serviceName, m_stepConfiguration);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        return (new StringBuilder()).append("integrationOptionID: ").append(m_uuid).append(" serviceType: ").append(m_serviceName).append(" configuration: ")
                .append(m_stepConfiguration.toString())
                .toString();
    }

    /**
     * Get the ID of the step
     * @return The ID of the step
     */
    public UUID getUUID()
    {
        return m_uuid;
    }
   
    /**
     * Get the service name.
     * 
     * @return The non-null service name.
     */
    public String getServiceName()
    {
        return m_serviceName;
    }

    /**
     * Get the workflow configuration.
     * 
     * @return The non-null workflow configuration.
     */
    public StepConfiguration getStepConfiguration()
    {
        return m_stepConfiguration;
    }
}
