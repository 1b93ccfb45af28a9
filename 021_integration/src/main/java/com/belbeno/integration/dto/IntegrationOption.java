package com.belbeno.integration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * This class representes and encapsulation of an integration option
 */
public class IntegrationOption
{
    private final UUID m_uuid;
    private final List<Step> m_steps;
    private final String m_name;

    /**
     * Constructor for an Integration Option.
     * 
     * @param name The name of the integration option given by the user.
     * @param steps The List of steps (including configurations) associated with this option.
     */
    public IntegrationOption(String name, List<Step> steps) 
    {
        Objects.requireNonNull(name, "The integration option configuration Name cannot be null");
        Objects.requireNonNull(steps, "The integration option steps cannot be null");

        m_name = name;
        m_steps = steps;
        // Each construction draws a new random ID, so two options built from the same name and
        // steps get different IDs.
        m_uuid = UUID.randomUUID();

        // Stamps this option's ID into every step's configuration, which mutates the steps passed
        // in. A step shared with another option keeps whichever ID was set last.
        setIntegrationOptionID(m_steps);
    }

    /**
     * Constructor for an IntegrationOption. Utilized largely by jackson for deserialization / serialization processes
     * @param name The name of the integration option. Supplied by the user of the system.
     * @param steps The List of steps (including configurations) associated with this option.
     * @param integrationOptionID The IntegrationOption ID binding all configurations together as a whole.
     */
    public IntegrationOption(@JsonProperty("name") String name,
                             @JsonProperty("steps") List<Step> steps,
                             @JsonProperty("id") UUID integrationOptionID)
    {
        Objects.requireNonNull(name, "The integrationOptionID configuration name cannot be null");
        Objects.requireNonNull(steps, "The integrationOptionID steps cannot be null");

        m_name = name;
        m_steps = steps;
        // A missing id, for example JSON without an "id" field, gets a random one. Either way the
        // ID is then pushed down to the steps.
        m_uuid = (integrationOptionID == null ? UUID.randomUUID() : integrationOptionID);

        setIntegrationOptionID(m_steps);
    }

    /**
     * Get the ID for the integration option
     * @return ID for the integration option
     */
    public UUID getID()
    {
        return m_uuid;
    }

    /**
     * Get the step configurations for the integration option
     * @return List of step configurations for the integration option
     */
    public List<Step> getSteps()
    {
        return m_steps;
    }

    /**
     * Get the string name of the integration option
     * @return String name of the integration option
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Determine if an object is either of same instance or equal.
     * @param obj The object to compare.
     * @return {@code true} for equality, otherwise {@code false}.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof IntegrationOption) {
            IntegrationOption other = (IntegrationOption) obj;
            // The ID is left out of equality and hashing, so options with the same name and steps
            // are equal whatever their IDs.
            return Objects.equals(m_name, other.m_name) && Objects.equals(m_steps, other.m_steps);
        }

        return false;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return Objects.hash(m_name, m_steps);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("name: ");
        builder.append(m_name);
        builder.append(" integration option id: ").append(m_uuid);
        builder.append(" steps: [");
        for (Step step : m_steps)
        {
            // Step strings are appended with no separator between them.
            builder.append(step.toString());
        }
        builder.append("]");
        return  builder.toString();
    }

    /**
     * Utility method that iterates and resets all bound integration option ids containing a
     * workflow configuration.
     * 
     * @param steps A list of current steps to be inserted into the integration option.
     */
    private void setIntegrationOptionID (List<Step>steps)
    {
        // Every step has a non-null configuration, since Step rejects null, so no check is needed
        // here.
        for (Step step : steps)
        {
            StepConfiguration config = step.getStepConfiguration();
            config.setIntegrationOptionID(m_uuid);
        }
    }
    

}
