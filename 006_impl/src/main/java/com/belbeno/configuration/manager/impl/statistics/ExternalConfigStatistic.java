/*
 * Immutable holder for a single boolean flag, which Jackson serialises under the JSON property
 * "exists" through the annotated accessor.
 */
package com.belbeno.configuration.manager.impl.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.statistics.api.IStatistic;

public class ExternalConfigStatistic implements IStatistic {

    private final boolean m_exists;

    public ExternalConfigStatistic(boolean exists) {
        m_exists = exists;
    }

    @JsonProperty("exists")
    public boolean exists() {
        return m_exists;
    }
}
