/*
 * Describes an integration service by its name, the infos of its actions and whether it supports
 * multi-tenancy, and Jackson writes and reads it through the annotated members. Equality looks
 * only at the name and the set of action infos.
 */
package com.belbeno.eso.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Information about the integration service.
 */
public class WorkflowServiceInfo
{
    /**
     * Construct the service info.
     *
     * @param serviceName The name of the service.
     * @param actionInfos The action infos.
     * @param supportsMultitenant Whether this integration service supports the multi-tenant model.
     */
    public WorkflowServiceInfo(
        @JsonProperty("serviceName") String serviceName,
        @JsonProperty("actionInfos") Collection<WorkflowActionInfo> actionInfos,
        @JsonProperty("supportsMultitenant") boolean supportsMultitenant)
    {
        // Values are stored as given, with no null checks; a null action collection is allowed and
        // is handled by equals and hashCode.
        m_serviceName = serviceName;
        m_actionInfos = actionInfos;
        m_supportsMultitenant = supportsMultitenant;
    }

    public String getServiceName()
    {
        return m_serviceName;
    }

    public Collection<WorkflowActionInfo> getActionInfos()
    {
        return m_actionInfos;
    }

    /**
     * The annotation is needed because the method name does not follow the getter pattern Jackson
     * looks for.
     */
    @JsonProperty("supportsMultitenant")
    public boolean supportsMultitenant()
    {
        return m_supportsMultitenant;
    }

    @Override
    public boolean equals(Object object)
    {
        // This test also returns false for null, before the identity check.
        if (!(object instanceof WorkflowServiceInfo))
        {
            return false;
        }

        if (object == this)
        {
            return true;
        }
        WorkflowServiceInfo other = (WorkflowServiceInfo) object;

        // Action infos are compared as sets, so order and repeats do not count: [a, b, a] equals
        // [b, a]. The multi-tenant flag is not compared, so two infos that differ only in it are
        // equal.
        return new EqualsBuilder()
            .append(m_serviceName, other.m_serviceName)
            .append(m_actionInfos == null ? null : new HashSet<>(m_actionInfos),
                    other.m_actionInfos == null ? null : new HashSet<>(other.m_actionInfos))
            .build();
    }

    @Override
    public int hashCode()
    {
        /* Order-insensitive, to stay consistent with equals. */
        return new HashCodeBuilder()
            .append(m_serviceName)
            .append(m_actionInfos == null ? null : new HashSet<>(m_actionInfos))
            .build();
    }

    /* State. */
    private final String m_serviceName;
    private final Collection<WorkflowActionInfo> m_actionInfos;
    private final boolean m_supportsMultitenant;
}
