package com.belbeno.eso.service.conductor.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.belbeno.eso.statistics.api.IStatistic;

public class WorkflowSummaryStatistic implements IStatistic {
    /**
     * Serialized to JSON by Jackson through the annotated getters.
     *
     * @param action    - the action type name, cannot be null or empty
     * @param hasFilter - whether the action has filtering enabled
     */
    public WorkflowSummaryStatistic(final String action, final boolean hasFilter) {
        // Rejects null and "" but accepts a whitespace-only name.
        if (Strings.isNullOrEmpty(action)) {
            throw new IllegalArgumentException("The action to be added to the statistic cannot be null or empty");
        }
        m_action = action;
        m_hasFilter = hasFilter;
    }

    @JsonProperty("action")
    public String getAction() {
        return m_action;
    }

    /**
     * Named explicitly because Jackson does not pick up a has-prefixed getter as a property by
     * default.
     */
    @JsonProperty("hasFilter")
    public boolean hasFilter() {
        return m_hasFilter;
    }

    private final String m_action;
    private boolean m_hasFilter;
}
