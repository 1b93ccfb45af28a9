/*
 * Holds a non-null IStatistic and serializes it to JSON on each call with a new ObjectMapper. For
 * example, a SiloBasedStatistic yields an object with a "siloID" property.
 */
package com.belbeno.eso.statistics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.eso.statistics.api.IStatistic;

import java.util.Objects;

public class ProductStatisticValue
{
    public ProductStatisticValue(final IStatistic value)
    {
        m_value = Objects.requireNonNull(value, "The statistic value cannot be null");
    }

    public String getJSONString() throws JsonProcessingException
    {
        return new ObjectMapper().writeValueAsString(m_value);
    }

    private IStatistic m_value;
}
