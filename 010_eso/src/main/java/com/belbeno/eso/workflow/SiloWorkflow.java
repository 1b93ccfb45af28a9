package com.belbeno.eso.workflow;

import java.util.Objects;

/**
 * A presentation class to hold the association between a workflow and the silo it is running in
 */
public class SiloWorkflow
{
    /**
     * Entity consisting of the silo id and workflow
     *
     * @param siloID           id of the silo the workflow is running in
     * @param workflow the workflow running in the silo
     */
    public SiloWorkflow(final String siloID, final Workflow workflow)
    {
        m_siloID = siloID;
        m_workflow = workflow;
    }

    public Workflow getWorkflow()
    {
        return m_workflow;
    }

    public String getSiloID()
    {
        return m_siloID;
    }

    /**
     * Equal when both the silo id and the workflow are equal, nulls included. Workflow equality
     * ignores its id, so the same name and steps under different ids still match.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj instanceof SiloWorkflow)
        {
            final SiloWorkflow other = (SiloWorkflow) obj;
            return Objects.equals(m_siloID, other.m_siloID) &&
                    Objects.equals(m_workflow, other.m_workflow);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields as equals, so equal instances share a hash code.
        return Objects.hash(m_siloID, m_workflow);
    }

    private String m_siloID;

    private Workflow m_workflow;
}
