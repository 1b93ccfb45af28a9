/*
 * Wraps the step-level summary entries of one silo, passing the silo ID to the base class and
 * exposing the entries under a fixed JSON key.
 */
package com.belbeno.eso.service.conductor.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.eso.statistics.api.SiloBasedStatistic;

import java.util.Collection;
import java.util.Objects;

public class WorkflowSummaryStatistics extends SiloBasedStatistic {
    public WorkflowSummaryStatistics(final String siloID, final Collection<WorkflowSummaryStatistic> workflowSummaryStatistics) {
        super(siloID);
        Objects.requireNonNull(workflowSummaryStatistics);
        // An empty collection is rejected, so callers must skip silos that produced no entries;
        // the collection is stored as given.
        if (workflowSummaryStatistics.isEmpty()) {
            throw new IllegalArgumentException("The workflow summary statics cannot be empty");
        }

        m_workflowSummaryStatistics = workflowSummaryStatistics;
    }

    @JsonProperty("workflow-summary-statistics")
    public Collection<WorkflowSummaryStatistic> getWorkflowSummaryStatistics() {
        return m_workflowSummaryStatistics;
    }

    private final Collection<WorkflowSummaryStatistic> m_workflowSummaryStatistics;
}
