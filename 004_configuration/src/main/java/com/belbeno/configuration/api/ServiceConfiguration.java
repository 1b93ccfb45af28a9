package com.belbeno.configuration.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.Objects;

/**
 * One stored configuration of a service. serviceName, configName and the attributes are required
 * and final. configID is 0 until assigned and can later be set only to a positive value. isValid
 * defaults to true and stateMessage to "" unless the seven-argument constructor sets them.
 */
public class ServiceConfiguration
{
    /**
     * Creates a representation of an existing configuration for a service.
     *
     * @param serviceName the canonical name of the service
     * @param configID the unique identifier of the configuration
     * @param configName the name of the specific configuration as provided on the configuration page
     * @param serviceConfigurationAttributes these attributes are used to connect or configure the service
     * @param isEnabled indicates whether or not to process the assets, e.g. issues, for a service
     */
    public ServiceConfiguration(@JsonProperty( "serviceName" ) final String serviceName,
                                @JsonProperty( "configID" ) final int configID,
                                @JsonProperty( "configName" ) final String configName,
                                @JsonProperty( "configurationAttributes" ) final ObjectData serviceConfigurationAttributes,
                                @JsonProperty( "enabled" ) final boolean isEnabled )
    {
        // A null here throws NullPointerException with this message. A JSON payload that lacks
        // serviceName, configName or configurationAttributes is therefore rejected at
        // construction.
        m_serviceName = Objects.requireNonNull( serviceName, "The service name cannot be null" );
        // The id is taken as given, including 0 or a negative value. Only setConfigID enforces >
        // 0.
        m_configID = configID;
        m_configName = Objects.requireNonNull( configName, "The configuration name cannot be null" );
        m_configurationAttributes = Objects.requireNonNull( serviceConfigurationAttributes, "The configuration attributes must not be null" );
        m_isEnabled = isEnabled;
    }

    /**
     * This constructor creates the configuration with its state fields used internally within a service.
     *
     * @param serviceName the canonical name of the service
     * @param configID the unique identifier of the configuration
     * @param configName the name of the specific configuration as provided on the configuration page
     * @param serviceConfigurationAttributes these attributes are used to connect or configure the service
     * @param isEnabled indicates whether or not to process the assets, e.g. issues, for a service
     * @param isValid indicates whether or not the configuration has a valid set of credential that can be used
     * @param stateMessage describes the valid state of the configuration
     */
    public ServiceConfiguration( final String serviceName,
                                 final int configID,
                                 final String configName,
                                 final ObjectData serviceConfigurationAttributes,
                                 final boolean isEnabled,
                                 final boolean isValid,
                                 final String stateMessage )
    {
        // Delegating keeps the same null checks. The two state fields are set afterwards and
        // replace their initializer defaults.
        this( serviceName, configID, configName, serviceConfigurationAttributes, isEnabled );
        m_isValid = isValid;
        // A null message becomes "", so this path never leaves getStateMessage returning null.
        m_stateMessage = (stateMessage == null) ? "" : stateMessage;
    }


    /**
     * Creates a representation of a configuration for a service.
     *
     * @param serviceName the canonical name of the service
     * @param configName the name of the specific configuration as provided on the configuration page
     * @param serviceConfigurationAttributes these attributes are used to connect or configure the service
     * @param isEnabled indicates whether or not to process the assets, e.g. issues, for a service
     */
    public ServiceConfiguration(final String serviceName,
                                final String configName,
                                final ObjectData serviceConfigurationAttributes,
                                final boolean isEnabled )
    {
        m_serviceName = Objects.requireNonNull( serviceName, "The service name cannot be null" );
        m_configName = Objects.requireNonNull( configName, "The configuration name cannot be null" );
        m_configurationAttributes = Objects.requireNonNull( serviceConfigurationAttributes, "The configuration attributes must not be null" );
        // 0 marks a configuration with no id yet. setConfigID rejects 0, so an id can't be reset
        // to this state. isValid stays true and stateMessage stays "".
        m_configID = 0;
        m_isEnabled = isEnabled;
    }

    public String getServiceName()
    {
        return m_serviceName;
    }

    public int getConfigID()
    {
        return m_configID;
    }

    /**
     * This method sets the unique identifier for a service configuration. It verifies that the supplied
     * identifier must be greater than zero. It throws an exception in cases where the caller attempts
     * to set a number less than 1.
     *
     * @param configID the initial configuration identifier given by the calling system
     */
    public void setConfigID( final int configID )
    {
        // 0 and negatives are rejected, e.g. setConfigID(0) throws. 1 is the smallest id accepted.
        if ( configID <= 0 )
            throw new IllegalArgumentException( "The config id must be > 0" );

        m_configID = configID;
    }

    public String getConfigName()
    {
        return m_configName;
    }

    public ObjectData getConfigurationAttributes()
    {
        return m_configurationAttributes;
    }

    public boolean isEnabled()
    {
        return m_isEnabled;
    }

    public boolean isValid()
    {
        return m_isValid;
    }

    public String getStateMessage()
    {
        return m_stateMessage;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("ServiceConfiguration {");
        sb.append("m_serviceName='").append(m_serviceName).append('\'');
        sb.append(", m_configID=").append(m_configID);
        sb.append(", m_configName=").append(m_configName);
        sb.append(", m_configurationAttributes=").append(m_configurationAttributes);
        sb.append(", m_isEnabled=").append(m_isEnabled);
        sb.append(", m_isValid=").append(m_isValid);
        sb.append(", m_stateMessage=").append(m_stateMessage);
        sb.append('}');
        return sb.toString();
    }

//------------------------------------------------------------------------------------------------//
// class data
//------------------------------------------------------------------------------------------------//

    private final String m_serviceName;
    /**
     * This is the only non-final field; after construction it changes only through setConfigID.
     */
    private int m_configID;
    private final String m_configName;
    private final ObjectData m_configurationAttributes;
    private final boolean m_isEnabled;

    /**
     * Field annotations let Jackson bind these two although no constructor takes them. The
     * initializers remain when the JSON omits them.
     */
    @JsonProperty( "valid" )
    private boolean m_isValid = true;

    @JsonProperty( "stateMessage" )
    private String m_stateMessage = "";
}
