package com.belbeno.integration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * A dto to communicate status information for a specific integration option and type plugin.
 * 
 */
public class IntegrationTypeStatus
{
    private final String m_serviceName;
    private final String m_integrationTypeName;
    private final UUID m_integrationOptionID;
    private final Status.StatusCode m_code;
    private final Status.StatusContext m_context;
    private final String m_messageKey;
    /**
     * The array is copied on the way in and again on every read, so callers cannot change the
     * stored arguments. Only the array is copied, not its elements, so mutable arguments stay
     * shared.
     */
    private final Object[] m_messageArguments;
 
    /**
     * Constructor for an IntegrationTypeStatus
     * @param serviceName the name of the service sending back status
     * @param integrationTypeName the name of the integration type sending back status
     * @param integrationOptionID the integration option id the status is concerning
     * @param code the status code
     * @param context the status context
     * @param messageKey the message key to be sent to message service
     * @param messageArguments the message arguments to be interpolated by the message service
     */
    public IntegrationTypeStatus(@JsonProperty("serviceName") String serviceName, @JsonProperty("integrationTypeName") String integrationTypeName, 
            @JsonProperty("integrationOptionID") UUID integrationOptionID, @JsonProperty("code") Status.StatusCode code,
            @JsonProperty("context") Status.StatusContext context, @JsonProperty("messageKey") String messageKey, @JsonProperty("messageArguments") Object[] messageArguments)
    {
        m_serviceName = Objects.requireNonNull(serviceName, "Service name must be provided");
        m_integrationTypeName = Objects.requireNonNull(integrationTypeName, "Integration type name must be provided");
        m_integrationOptionID = Objects.requireNonNull(integrationOptionID, "Integration option ID must be provided");
        m_code = Objects.requireNonNull(code, "Status code must be provided");
        m_context = Objects.requireNonNull(context, "Status context must be provided");
        m_messageKey = Objects.requireNonNull(messageKey, "Message key must be provided");
        // Message arguments are the only optional field. Null is kept as null rather than turned
        // into an empty array.
        if (messageArguments == null)
        {
            m_messageArguments = null;
        }else{
            m_messageArguments = new Object[messageArguments.length];
            // This is a shallow copy. For ["host", 3], the new array holds the same two element
            // references.
            System.arraycopy(messageArguments, 0, m_messageArguments, 0, messageArguments.length);
        }
    }
    
    /**
     * Get the name of the service that the status is coming from
     * @return The service name
     */
    public String getServiceName()
    {
        return m_serviceName;
    }

    /**
     * Get the name of the integration type where the status is coming from
     * @return The integration type name
     */
    public String getIntegrationTypeName()
    {
        return m_integrationTypeName;
    }

    /**
     * Get the integration option ID the status is based off of
     * @return The integration option ID
     */
    public UUID getIntegrationOptionID()
    {
        return m_integrationOptionID;
    }

    /**
     * Get the status code
     * @return The status code
     */
    public Status.StatusCode getCode()
    {
        return m_code;
    }

    /**
     * Determine if an object is either of same instance or equal.
     * @param obj The object to compare.
     * @return {@code true} for equality, otherwise {@code false}.
     */
    @Override 
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof IntegrationTypeStatus))
        {
            return false;
        }

        IntegrationTypeStatus other = (IntegrationTypeStatus) obj;
        // Equality and hashing use only the integration option ID. Two statuses for the same
        // option, with different codes, contexts or messages, are equal and count as one entry in
        // hash-based collections.
        return Objects.equals(m_integrationOptionID, other.m_integrationOptionID);
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(m_integrationOptionID);
    }

    /**
     * Get the status context
     * @return The status context
     */
    public Status.StatusContext getContext()
    {
        return m_context;
    }

    /**
     * Get the message key which will be sent to the message service
     * @return The message key
     */
    public String getMessageKey()
    {
        return m_messageKey;
    }
    
    /**
     * Get the arguments to be interpolated by the message service
     * @return The array of objects to be passed along as arguments to the message service
     */
    public Object[] getMessageArguments()
    {
        // Null stays null for callers. Otherwise each call returns a fresh array.
        if (m_messageArguments == null)
        {
            return null;
        }
        
        //Answers a copy of the array
        Object[] args = new Object[m_messageArguments.length];
        System.arraycopy(m_messageArguments, 0, args, 0, m_messageArguments.length);
        return args;
    }
}
