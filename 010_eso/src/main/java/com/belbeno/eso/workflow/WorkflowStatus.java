/*
 * Holds one immutable record of a workflow event: its id, action status, state and time. The
 * constructor validates its inputs and copies the timestamp, and the getters only read the stored
 * fields. The id, state and timestamp are required, but the action status may be null.
 */
package com.belbeno.eso.workflow;

import com.belbeno.integration.dto.State;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * Contains event information about a workflow.
 */
public class WorkflowStatus{
    private final WorkflowActionStatus m_workflowActionStatus;
    private final UUID m_workflowID;
    private final State m_state;
    private final Date m_timeOccurred;

    public WorkflowStatus(final UUID id, final WorkflowActionStatus workflowActionStatus, final State state, final Date timestamp)
    {
        m_workflowID = Objects.requireNonNull(id, "The workflow id cannot be null.");
        // The action status is not null-checked, so it may be null; toString then prints "null"
        // for it.
        m_workflowActionStatus = workflowActionStatus;
        m_state = Objects.requireNonNull(state, "The state cannot be null");
        Objects.requireNonNull(timestamp, "The timestamp cannot be null");
        // Copying the timestamp means later changes to the caller's Date cannot alter this event's
        // recorded time.
        m_timeOccurred = new Date(timestamp.getTime());
    }

    /**
     * Get the status of the workflow that changed.
     */
    public WorkflowActionStatus getWorkflowActionStatus(){
        return m_workflowActionStatus;
    }

    /**
     * Get the workflow unique id.
     */
    public UUID getWorkflowID()
    {
        return m_workflowID;
    }

    /**
     * Get the state of the workflow that changed.
     */
    public State getState()
    {
        return m_state;
    }

    /**
     * Gets the time the event occurred.
     */
    public Date getTimeOccurred()
    {
        // A fresh copy is returned on each call, so a caller who mutates the result leaves the
        // stored time unchanged.
        return new Date(m_timeOccurred.getTime());
    }

    @Override
    public String toString() {
        final StringBuilder output = new StringBuilder("Workflow id: ");
        output.append(m_workflowID);
        output.append(" Workflow action status: ");
        output.append(m_workflowActionStatus);
        output.append(" time occurred: ");
        // Date's own toString is used, which formats the time in the JVM's default time zone.
        output.append(m_timeOccurred);
        output.append(" state: ");
        output.append(m_state);
        return output.toString();
    }
}
