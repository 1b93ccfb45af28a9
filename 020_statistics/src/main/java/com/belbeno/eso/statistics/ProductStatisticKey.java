/*
 * Wraps a statistic key string and rejects null or empty input at construction, so getStringValue
 * returns a non-empty string.
 */
package com.belbeno.eso.statistics;

import com.google.common.base.Strings;

public class ProductStatisticKey
{
    public ProductStatisticKey(final String stringValue)
    {
        if (Strings.isNullOrEmpty(stringValue))
        {
            throw new IllegalArgumentException("The statistic key cannot be null or empty");
        }

        m_stringValue = stringValue;
    }

    public String getStringValue()
    {
        return m_stringValue;
    }

    private String m_stringValue;
}
