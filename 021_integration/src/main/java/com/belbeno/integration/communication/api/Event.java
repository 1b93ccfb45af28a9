package com.belbeno.integration.communication.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.domain.model.data.ObjectData;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

/**
 * The structure for sending event information from integration type plugin to
 * the integration manager plugin
 */
public class Event
{
    /**
     * Both collections are kept as the references passed in, not copied. Equality and hashing
     * follow their current contents.
     */
    private final Collection<ObjectData> m_data;
    private final Collection<UUID> m_stepIDs;

    /**
     * Constructor
     * @param data The data to be sent
     * @param stepIDs The step IDs the data should be processed by
     */
    public Event(@JsonProperty("data") Collection<ObjectData> data, @JsonProperty("stepIDs") Collection<UUID> stepIDs)
    {
        // Both are required, so every event names its data and the steps meant to process it.
        // Empty collections are accepted.
        m_data = Objects.requireNonNull(data, "Data must be associated with the event");
        m_stepIDs = Objects.requireNonNull(stepIDs, "Step Ids must be associated with the event");
    }

    /**
     * Get the data associated with this event
     * @return The data
     */
    public Collection<ObjectData> getData()
    {
        return m_data;
    }

    /**
     * Get the step IDs associated with this event
     * @return The step IDs
     */
    public Collection<UUID> getStepIDs()
    {
        return m_stepIDs;
    }

    @Override
    public String toString()
    {
        // Formats as "Step IDs: a, b; data: x, y". An empty collection leaves its section blank.
        StringBuilder stringBuilder = new StringBuilder("Step IDs: ");

        if (m_stepIDs == null)
        {
            stringBuilder.append("NULL");
        }else{
            boolean first = true;
            for (UUID stepID : m_stepIDs)
            {
                if (!first)
                {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(stepID);
                first = false;
            }
        }

        stringBuilder.append("; data: ");
        if (m_data == null)
        {
            stringBuilder.append("NULL");
        }else{
            boolean first = true;
            for (ObjectData data : m_data)
            {
                if (!first)
                {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(data.toString());
                first = false;
            }
        }

        return stringBuilder.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        Event that = (Event) obj;

        // This relies on the collections' own equals, so a List and a Set holding the same items
        // are not equal.
        if (!getData().equals(that.getData()))
        {
            return false;
        }

        return getStepIDs().equals(that.getStepIDs());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getData(), getStepIDs());
    }
}
