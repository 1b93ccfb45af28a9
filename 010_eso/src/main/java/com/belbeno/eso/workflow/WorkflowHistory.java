/*
 * Carries one workflow's name, steps, ID, creation time, current state, optional message and list
 * of earlier state entries. Jackson builds it through the annotated constructor and reads it back
 * through the getters, whose property names match the constructor's. The creation time is copied
 * on the way in and out. Both lists are kept as passed, and only the steps come back as a
 * read-only view.
 */
package com.belbeno.eso.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.dto.Step;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The history for a given workflow.
 */
public class WorkflowHistory
{
    /**
     * Every argument but the message must be non-null, or a NullPointerException naming the
     * missing value is thrown.
     */
    public WorkflowHistory(
        @JsonProperty("name") String workflowName,
        @JsonProperty("steps") List<Step> workflowSteps,
        @JsonProperty("id") UUID workflowID,
        @JsonProperty("timeCreated") Date createdTime,
        @JsonProperty("state") State state,
        @JsonProperty("message") String message,
        @JsonProperty("history") List<WorkflowStateHistory> workFlowStateHistory)
    {
        m_workflowName = Objects.requireNonNull(workflowName, "The workflow name cannot be null");
        m_workflowSteps = Objects.requireNonNull(workflowSteps, "The workflow steps cannot be null");
        Objects.requireNonNull(createdTime, "The workflow creation time cannot be null");
        // Copies the date so later changes to the caller's Date object cannot alter this history.
        m_createdTime = new Date(createdTime.getTime());
        m_workflowID = Objects.requireNonNull(workflowID, "The workflow id cannot be null");
        m_state = Objects.requireNonNull(state, "The workflow state cannot be null");
        m_message = message;
        m_workflowStateHistories = Objects.requireNonNull(workFlowStateHistory, "The workflow state history cannot be null");
    }

    public UUID getID()
    {
        return m_workflowID;
    }

    public List<Step> getSteps()
    {
        // A read-only view over the stored list, so callers cannot add or remove steps. Changes
        // made through the list given to the constructor still show through it.
        return Collections.unmodifiableList(m_workflowSteps);
    }

    public String getName()
    {
        return m_workflowName;
    }

    /**
     * The annotation keeps the serialized name equal to the constructor's "timeCreated" parameter;
     * the getter name alone would give "createdTime".
     */
    @JsonProperty("timeCreated")
    public Date getCreatedTime()
    {
        // Returns a fresh copy on each call, for the same reason the constructor copies.
        return new Date(m_createdTime.getTime());
    }

    /**
     * Note: Serialized under the name "history".
     *
     * @return The workflow state history.
     */
    @JsonProperty("history")
    public List<WorkflowStateHistory> getWorkflowStateHistories()
    {
        // Unlike getSteps, this returns the stored list itself.
        return m_workflowStateHistories;
    }

    public State getState()
    {
        return m_state;
    }

    public String getMessage()
    {
        return m_message;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof WorkflowHistory))
        {
            return false;
        }
        WorkflowHistory that = (WorkflowHistory) obj;
        // The workflow ID is left out, so two histories differing only in ID are equal; hashCode
        // leaves it out too, keeping the two consistent.
        return Objects.equals(m_workflowName, that.m_workflowName) &&
            Objects.equals(m_workflowSteps, that.m_workflowSteps) &&
            Objects.equals(m_createdTime, that.m_createdTime) &&
            m_state == that.m_state &&
            Objects.equals(m_message, that.m_message) &&
            Objects.equals(m_workflowStateHistories, that.m_workflowStateHistories);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_workflowName, m_workflowSteps, m_createdTime, m_state, m_message, m_workflowStateHistories);
    }

    @Override
    public String toString()
    {
        return "WorkflowHistory{" +
            "m_workflowName='" + m_workflowName + '\'' +
            ", m_workflowSteps=" + m_workflowSteps +
            ", m_workflowID=" + m_workflowID +
            ", m_createdTime=" + m_createdTime +
            ", m_state=" + m_state +
            ", m_message='" + m_message + '\'' +
            ", m_workflowStateHistories=" + m_workflowStateHistories +
            '}';
    }

    /* State. */
    private final String m_workflowName;
    private final List<Step> m_workflowSteps;
    private final UUID m_workflowID;
    private final Date m_createdTime;
    private final State m_state;
    private final String m_message;
    private final List<WorkflowStateHistory> m_workflowStateHistories;
}
