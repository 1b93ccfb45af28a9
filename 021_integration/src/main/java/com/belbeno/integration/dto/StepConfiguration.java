package com.belbeno.integration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.Objects;
import java.util.UUID;

/**
 * The Step Configuration class is a way of encapsulating all the necessary information about the integration type that
 * user is configuring. It also defines the previous integration type name in order to build a proper workflow that can
 * map the flow of data. The configuration itself can then be modified by the user to be used by a single integration
 * type. An overall grouping of configurations make up an integration.
 */
public class StepConfiguration
{
    /**
     * This field is not final because IntegrationOption overwrites it with its own ID when it is
     * constructed. A configuration carries the ID of the last option that included it, and stays
     * null until then if built with this constructor.
     */
    private UUID m_integrationOptionID;
    private final String m_integrationTypeName;
    private final String m_previousIntegrationTypeName;
    private final ObjectData m_configurationParams;

    /**
     * Constructor for the Step Configuration object. Do not use this constructor for deserialization.
     * @param integrationTypeName The name of the integration type
     * @param previousIntegrationTypeName The name of the previous integration type
     * @param configurationParams The params for the configuration
     */
    public StepConfiguration(String integrationTypeName, String previousIntegrationTypeName, ObjectData configurationParams)
    {
        m_integrationTypeName = Objects.requireNonNull(integrationTypeName, "The integration type name cannot be null");
        // The previous type name is optional and may be null.
        m_previousIntegrationTypeName = previousIntegrationTypeName;
        m_configurationParams = Objects.requireNonNull(configurationParams, "Configuration parameters for the step cannnot be null");
    }
    /**
     * For use in deserialization
     * @param integrationOptionID The integration option ID
     * @param integrationTypeName The name of the integration type
     * @param previousIntegrationTypeName The name of the previous integration type for this integration type
     * @param configurationParams The configuration parameters for this workflow 
     */
    public StepConfiguration (
            @JsonProperty ("integrationOptionID") UUID integrationOptionID,
            @JsonProperty ("typeName") String integrationTypeName, 
            @JsonProperty ("previousTypeName") String previousIntegrationTypeName, 
            @JsonProperty ("configurationParams") ObjectData configurationParams)
    {
        // The option ID may be null here. Non-null is enforced only through
        // setIntegrationOptionID.
        m_integrationOptionID = integrationOptionID;
        // The JSON names "typeName" and "previousTypeName" match the getters, so serialised output
        // feeds straight back into this constructor.
        m_integrationTypeName = Objects.requireNonNull(integrationTypeName, "The integration type name cannot be null");
        m_previousIntegrationTypeName = previousIntegrationTypeName;
        m_configurationParams = Objects.requireNonNull(configurationParams, "Configuration params cannot be null");
    }

    /**
     * Get the configuration parameters for this configuration
     * @return the configuration parameters for this configuration
     */
    public ObjectData getConfigurationParams()
    {
        return m_configurationParams;
    }

    /**
     * Get the integration option id for this step configuration
     * @return the UUID of the integration option this step configuration is a part of
     */
    public UUID getIntegrationOptionID()
    {
        return m_integrationOptionID;
    }
    
    /**
     * Get the workflow ID for this step configuration
     * @return The UUID of the workflow this step configuration is a part of
     */
    @JsonIgnore
    public UUID getWorkflowID()
    {
        // Returns the same value as getIntegrationOptionID. It is kept out of JSON so the ID is
        // written only once, under integrationOptionID.
        return m_integrationOptionID;
    }


    /**
     * Get the name of the integration type
     * @return the name of the integration type
     */
    public String getTypeName()
    {
        return m_integrationTypeName;
    }

    /**
     * Get the name of the previous integration type
     * @return the name of the previous integration type
     */
    public String getPreviousTypeName()
    {
        return m_previousIntegrationTypeName;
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

        if (!(obj instanceof StepConfiguration)) {
            return false;
        }

        StepConfiguration other = (StepConfiguration) obj;
        // Only the type name and params count. The option ID and previous type name are ignored,
        // so configurations that differ only in those are equal. Leaving out the mutable option ID
        // also keeps the hash stable while the object sits in a hash-based collection.
        return Objects.equals(m_integrationTypeName, other.m_integrationTypeName) && Objects.equals(m_configurationParams, other.m_configurationParams);
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(m_configurationParams, m_integrationTypeName);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString()
    {
        // The integration option ID is not included in the text.
        return "integrationTypeName: " + m_integrationTypeName + " previousIntegrationTypeName: " + m_previousIntegrationTypeName + " params: " + m_configurationParams;
    }
    
    /**
     * Reset the integration option ID bound to this configuration. 
     * 
     * @param integrationOptionID The new, non-null integration option ID
     */
    public void setIntegrationOptionID(UUID integrationOptionID)
    {
        m_integrationOptionID = Objects.requireNonNull(integrationOptionID , "Integration option ID should not be null");
    }
}
