package com.belbeno.eso.workflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A collection of steps which makes up a workflow. The workflow id can be provided in the json string or the workflow
 * will generate a workflow id if the id is not provided.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Workflow
{
    /**
     * Instantiates a workflow with the given name and steps.
     *
     * @param name           the name assigned to the workflow.
     * @param steps          the collection of steps within the workflow
     *
     * @throws NullPointerException if {@code name or steps} are {@code null}
     */
    public Workflow(final String name, final List<Step> steps)
    {
        // The steps list is stored as given, not copied. setWorkflowID below writes this
        // workflow's id into each step's configuration, so the caller's Step objects are changed.
        m_workflowName = Objects.requireNonNull(name, "The workflow name cannot be null");
        m_workflowSteps = Objects.requireNonNull(steps, "The workflow steps cannot be null");
        m_workflowID = UUID.randomUUID();
        m_createdTime = null;
        setWorkflowID(m_workflowSteps);
    }

    /**
     * Creates a Workflow for deserialization with a name steps and a workflow id.
     *
     * @param name  the name of the workflow
     * @param steps the collection of steps in the workflow
     * @param id    the workflow id
     */
    public Workflow(@JsonProperty("name") final String name,
                    @JsonProperty("steps") final List<Step> steps,
                    @JsonProperty("id") final UUID id)
    {
        m_workflowName = Objects.requireNonNull(name, "The workflow name cannot be null");
        // When the JSON has no id, a fresh random id is used, and it is then written into every
        // step.
        m_workflowID = (id == null) ? UUID.randomUUID() : id;
        m_workflowSteps = Objects.requireNonNull(steps, "The workflow steps cannot be null");
        m_createdTime = null;
        setWorkflowID(m_workflowSteps);
    }

    /**
     * Creates a Workflow with a name, steps, an id, and a created time.
     *
     * @param name        the name of the workflow
     * @param steps       the collection of steps in the workflow
     * @param id          the workflow id
     * @param createdTime timestamp
     */
    public Workflow(final String name,
                    final List<Step> steps,
                    final UUID id,
                    final Date createdTime)
    {
        m_workflowName = Objects.requireNonNull(name, "The workflow name cannot be null");
        m_workflowID = (id == null) ? UUID.randomUUID() : id;
        m_workflowSteps = Objects.requireNonNull(steps, "The workflow steps cannot be null");
        // createdTime must not be null here. The copy keeps later changes to the caller's Date out
        // of this object.
        m_createdTime = new Date(createdTime.getTime());
        setWorkflowID(m_workflowSteps);
    }

    /**
     * Returns the workflow ID of this workflow
     *
     * @return the workflow id
     */
    public UUID getID()
    {
        return m_workflowID;
    }

    /**
     * Returns the steps of this workflow as an unmodifiable list
     *
     * @return the steps of this workflow as a list
     */
    public List<Step> getSteps()
    {
        // Read-only view: callers cannot change the list through it, but it still reflects the
        // backing list.
        return Collections.unmodifiableList(m_workflowSteps);
    }

    /**
     * Returns the name of this workflow.
     *
     * @return the name of this workflow
     */
    public String getName()
    {
        return m_workflowName;
    }

    /**
     * Returns the created time of the workflow.
     *
     * @return the created time.
     */
    public Date getCreatedTime()
    {
        // Returns a copy so callers cannot change the stored time. Null when the workflow was
        // built without a created time.
        return (m_createdTime == null) ? null : new Date(m_createdTime.getTime());
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (obj instanceof Workflow)
        {
            final Workflow other = (Workflow) obj;

            // Only name and steps count. Id and created time are ignored, so workflows with
            // different ids but the same name and steps are equal.
            return Objects.equals(m_workflowName, other.m_workflowName) &&
                    Objects.equals(m_workflowSteps, other.m_workflowSteps);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_workflowName, m_workflowSteps);
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder("name: ");
        builder.append(getName());
        builder.append(" workflow id: ").append(getID());
        builder.append(" steps: [");

        for (final Step step : getSteps())
        {
            builder.append(step.toString());
        }

        builder.append("] ");
        builder.append("created time: ");
        builder.append(m_createdTime);

        return builder.toString();
    }

    /**
     * Must run after m_workflowID is assigned, which every constructor does first. Every step must
     * have a non-null configuration.
     */
    private void setWorkflowID(final List<Step> workflowSteps)
    {
        for (final Step step : workflowSteps)
        {
            final StepConfiguration stepConfiguration = step.getStepConfiguration();
            stepConfiguration.setIntegrationOptionID(m_workflowID);
        }
    }

    private final String m_workflowName;
    private final List<Step> m_workflowSteps;
    private UUID m_workflowID;
    private final Date m_createdTime;
}
