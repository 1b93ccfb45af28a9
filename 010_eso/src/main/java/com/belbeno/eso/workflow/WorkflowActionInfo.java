package com.belbeno.eso.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.belbeno.eso.domain.model.EntityQualifier;

import java.util.Objects;

/**
 * Immutable object which contains information required in {@link IWorkflowAction}
 */
public class WorkflowActionInfo
{
    /**
     * @param actionName String key that identifies the action, should be unique
     * @param displayName String human readable action name
     * @param consumes   The qualifier representing objects the action consumes
     * @param produces   The qualifier representing objects the action produces
     */
    public WorkflowActionInfo(@JsonProperty("actionName") final String actionName,
                              @JsonProperty("displayName") final String displayName,
                              @JsonProperty("consumes") final EntityQualifier consumes,
                              @JsonProperty("produces") final EntityQualifier produces)
    {
        // Only the action name is required. It is the only field checked when built from JSON, so
        // a missing actionName property fails construction.
        m_actionName = Objects.requireNonNull(actionName, "Action name must be provided");

        m_displayName = displayName;
        m_consumes = consumes;
        m_produces = produces;
    }

    /**
     * Creates an instance of WorkflowActionInfo.
     *
     * @param actionName String key that identifies the action, should be unique
     * @param consumes   The qualifier representing objects the action consumes
     * @param produces   The qualifier representing objects the action produces
     */
    public WorkflowActionInfo(final String actionName, final EntityQualifier consumes, final EntityQualifier produces)
    {
        m_actionName = Objects.requireNonNull(actionName, "Action name must be provided");

        // This constructor always leaves the display name null.
        m_displayName = null;
        m_consumes = consumes;
        m_produces = produces;
    }

    /**
     * @return a unique name identifying the action
     */
    public String getActionName()
    {
        return m_actionName;
    }

    /**
     * @return the action display name
     */
    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
     * @return the qualifier to select objects to be consumed by the action or null if the action does not consume anything.
     */
    public EntityQualifier getConsumes()
    {
        return m_consumes;
    }

    /**
     * @return the qualifier to select objects to be produced by the action or null if the action does not produce anything.
     */
    public EntityQualifier getProduces()
    {
        return m_produces;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // The instanceof test also rejects null before the identity check.
        if (!(obj instanceof WorkflowActionInfo))
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }

        final WorkflowActionInfo other = (WorkflowActionInfo) obj;

        // The display name takes no part in equality, hashing or toString, so two infos that
        // differ only in display name are equal.
        return Objects.equals(m_actionName, other.m_actionName)
                && Objects.equals(m_consumes, other.m_consumes)
                && Objects.equals(m_produces, other.m_produces);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_actionName, m_consumes, m_produces);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("name", m_actionName)
                .add("consumes", m_consumes)
                .add("produces", m_produces)
                .toString();
    }

    /**
     * All fields are final and set only in the constructors, and the qualifiers are stored as
     * given.
     */
    private final String m_actionName;
    private final String m_displayName;
    private final EntityQualifier m_consumes;
    private final EntityQualifier m_produces;
}
