/*
 * Base for statistics tied to a silo. The constructor rejects a null or empty identifier, and
 * Jackson writes that identifier as "siloID" next to any properties added by subclasses.
 */
package com.belbeno.eso.statistics.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

/**
 * Class used by members for adding a silo-based statistic
 */
public abstract class SiloBasedStatistic implements IStatistic
{
    public SiloBasedStatistic(final String siloID)
    {
        if (Strings.isNullOrEmpty(siloID))
        {
            throw new IllegalArgumentException("The silo identifier to be added to the statistic cannot be null or empty");
        }

        m_siloID = siloID;
    }

    /**
     * This fixes the JSON property name, independent of the getter's name.
     */
    @JsonProperty("siloID")
    public String getSiloID()
    {
        return m_siloID;
    }

    private final String m_siloID;
}
