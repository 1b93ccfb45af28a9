/*
 * Pairs a non-null key with a value and exposes them to Jackson as two string properties,
 * "statistic-key" and "statistic-value". The value is itself serialized JSON, so the outer
 * document carries it as a quoted string.
 */
package com.belbeno.eso.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Objects;

public class ProductStatistic
{
    public ProductStatistic(final ProductStatisticKey productStatisticKey,
                            final ProductStatisticValue productStatisticValue)
    {
        // Rejecting null here means neither getter can hit a null field.
        m_productStatisticKey = Objects.requireNonNull(productStatisticKey);
        m_productStatisticValue = Objects.requireNonNull(productStatisticValue);
    }

    @JsonProperty("statistic-key")
    public String getJSONKey()
    {
        return m_productStatisticKey.getStringValue();
    }

    @JsonProperty("statistic-value")
    public String getJSONValue() throws JsonProcessingException
    {
        return m_productStatisticValue.getJSONString();
    }

    private final ProductStatisticKey m_productStatisticKey;
    private final ProductStatisticValue m_productStatisticValue;
}
