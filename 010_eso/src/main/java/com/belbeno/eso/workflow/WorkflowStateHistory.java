package com.belbeno.eso.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.integration.dto.State;

import java.util.Date;
import java.util.Objects;

/**
 * This class represents the history for a state, with the time it started and an optional message.
 */
public class WorkflowStateHistory
{
    /**
     * Start time and state are required; message may be null.
     */
    public WorkflowStateHistory(
        @JsonProperty("startTime")Date startTime,
        @JsonProperty("state") State state,
        @JsonProperty("message") String message)
    {
        Objects.requireNonNull(startTime, "The startTime cannot be null");
        // Copied because Date is mutable; changes to the caller's Date must not reach this
        // history.
        m_startTime = new Date( startTime.getTime() );
        m_state = Objects.requireNonNull(state, "The state cannot be null");
        m_message = message;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof WorkflowStateHistory))
        {
            return false;
        }
        WorkflowStateHistory that = (WorkflowStateHistory) obj;
        return Objects.equals(m_startTime, that.m_startTime) &&
            m_state == that.m_state &&
            Objects.equals(m_message, that.m_message);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_startTime, m_state, m_message);
    }

    /**
     * Get the start time.
     * @return the time the state started.
     */
    public Date getStartTime()
    {
        // A copy, so callers cannot change the stored start time.
        return new Date( m_startTime.getTime() );
    }

    /**
     * Get the state.
     * @return the state that started.
     */
    public State getState()
    {
        return m_state;
    }

    /**
     * Get the message, if any.
     * @return the message or null if one does not exist.
     */
    public String getMessage()
    {
        return m_message;
    }

    /* State. */
    private final Date m_startTime;
    private final State m_state;
    private final String m_message;
}
