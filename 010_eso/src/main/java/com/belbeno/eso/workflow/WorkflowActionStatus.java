package com.belbeno.eso.workflow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.Status;

import java.util.Objects;
import java.util.UUID;

/**
 * The status for a particular workflow action.
 */
public class WorkflowActionStatus
{
    /**
     * Create the action status.
     *
     * @param serviceName      The name of the integration service.
     * @param actionName       The name of the action.
     * @param workflowID       The id of the workflow.
     * @param code             The code for the status.
     * @param context The context for the message.
     * @param messageKey       The id for the message.
     * @param messageArguments     The arguments for the actions.
     */
    public WorkflowActionStatus(
        @JsonProperty("serviceName") String serviceName,
        @JsonProperty("actionName") String actionName,
        @JsonProperty("workflowID") UUID workflowID,
        @JsonProperty("code") Status.StatusCode code,
        @JsonProperty("context") Status.StatusContext context,
        @JsonProperty("messageKey") String messageKey,
        @JsonProperty("messageArguments") Object[] messageArguments)
    {
        // Everything is held by the wrapped status. The JSON name actionName maps to its
        // integration type name, and workflowID maps to its integration option ID.
        m_integrationTypeStatus = new IntegrationTypeStatus(
            serviceName,
            actionName,
            workflowID,
            code,
            context,
            messageKey,
            messageArguments);
    }

    /**
     * Lets an existing status be wrapped as is. Null is rejected so the getters never have to
     * check.
     */
    public WorkflowActionStatus(IntegrationTypeStatus status)
    {
        m_integrationTypeStatus = Objects.requireNonNull(status,
            "The integration type status cannot be null");
    }

    public String getServiceName()
    {
        return m_integrationTypeStatus.getServiceName();
    }

    public String getActionName()
    {
        // Action name is the wrapped status's integration type name.
        return m_integrationTypeStatus.getIntegrationTypeName();
    }

    public UUID getWorkflowID()
    {
        // Workflow ID is the wrapped status's integration option ID.
        return m_integrationTypeStatus.getIntegrationOptionID();
    }

    public Status.StatusCode getCode()
    {
        return m_integrationTypeStatus.getCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // Uses instanceof, so a subclass instance can equal this class.
        if (!(obj instanceof WorkflowActionStatus))
        {
            return false;
        }
        WorkflowActionStatus other = (WorkflowActionStatus) obj;
        return Objects.equals(m_integrationTypeStatus, other.m_integrationTypeStatus);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_integrationTypeStatus);
    }

    public Status.StatusContext getContext()
    {
        return m_integrationTypeStatus.getContext();
    }

    public String getMessageKey()
    {
        return m_integrationTypeStatus.getMessageKey();
    }

    public Object[] getMessageArguments()
    {
        return m_integrationTypeStatus.getMessageArguments();
    }

    /**
     * Ignored for JSON because each of its fields is written through the getters above, under the
     * names the constructor reads.
     */
    @JsonIgnore
    public IntegrationTypeStatus getIntegrationTypeStatus()
    {
        return m_integrationTypeStatus;
    }

    /* State. */
    private final IntegrationTypeStatus m_integrationTypeStatus;
}
