/*
 * Builds product statistics describing how workflows are configured, one statistic per silo.
 * Workflows are read from the persistence service grouped by silo key. Each step becomes an entry
 * holding its configuration type name and whether its array-valued parameters contain an object
 * with an operator key. The entries of a silo are wrapped into one keyed statistic. Failures are
 * logged and yield an empty or partial result instead of an exception.
 */
package com.belbeno.eso.service.conductor.statistics;

import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.statistics.ProductStatistic;
import com.belbeno.eso.statistics.ProductStatisticKey;
import com.belbeno.eso.statistics.ProductStatisticValue;
import com.belbeno.eso.statistics.api.IStatisticsGatherer;
import com.belbeno.eso.workflow.IWorkflowPersistenceService;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WorkflowSummaryStatisticsGatherer implements IStatisticsGatherer {

    /**
     * Set by Spring field injection after construction; on an instance built outside the container
     * it stays null, and gather logs the failure and returns an empty list.
     */
    @Autowired
    private IWorkflowPersistenceService m_workflowPersistenceService;

    private static final String WORKFLOW_SUMMARY = "adaptive.security.workflow.summary";
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowSummaryStatisticsGatherer.class);

    /**
     * Each silo will lead to its own series of workflow statistics.
     *
     * @return summary statistic information for all the workflows; on errors, the statistics gathered so far
     */
    public Collection<ProductStatistic> gather() {
        final List<ProductStatistic> productStatistics = new ArrayList<>();


        try {
            final Map<String, Collection<Workflow>> workflows = getWorkflows();

            for (Map.Entry<String, Collection<Workflow>> entry : workflows.entrySet()) {
                // One entry per step, not per workflow: a silo with two workflows of three and two
                // steps yields five entries.
                final List<WorkflowSummaryStatistic> workflowSummaryStatisticList = new ArrayList<>();
                for (Workflow workflow : entry.getValue()) {
                    for (Step workflowStep : workflow.getSteps()) {
                        final StepConfiguration workflowStepConfiguration = workflowStep.getStepConfiguration();

                        workflowSummaryStatisticList.add(new WorkflowSummaryStatistic(workflowStepConfiguration.getTypeName(),
                                isFilteringEnabled(workflowStepConfiguration)));
                    }
                }
                // Silos whose workflows have no steps are skipped, since WorkflowSummaryStatistics
                // rejects an empty list.
                if (!workflowSummaryStatisticList.isEmpty()) {
                    final String siloID = entry.getKey();
                    final WorkflowSummaryStatistics statistics = new WorkflowSummaryStatistics(siloID, workflowSummaryStatisticList);

                    productStatistics.add(new ProductStatistic(new ProductStatisticKey(WORKFLOW_SUMMARY), new ProductStatisticValue(statistics)));
                }

            }

        } catch (Throwable e) {
            // Anything thrown mid-loop keeps the statistics of silos already added and drops the
            // silo being processed.
            LOGGER.error("Failed to connect data for workflows", e);
        }

        return productStatistics;
    }


    private Map<String, Collection<Workflow>> getWorkflows() {
        Map<String, Collection<Workflow>> workflows;
        // A persistence failure or a null result becomes an empty map, so gather then returns an
        // empty list.
        try {
            workflows = m_workflowPersistenceService.getAllTenantWorkflows();
        } catch (PersistenceException ex) {
            LOGGER.error("There was a problem building the workflow summary statistics", ex);
            return Collections.emptyMap();
        }

        if (workflows == null) {
            return Collections.emptyMap();
        }

        return workflows;
    }

    /**
     * Only the first object item with non-null properties, found inside any array-valued top-level
     * property, decides the result; later items and properties are not examined. For example, an
     * array holding an object without an operator key followed by one with it yields false.
     */
    private boolean isFilteringEnabled(final StepConfiguration workflowStepConfiguration) {
        final ObjectData params = workflowStepConfiguration.getConfigurationParams();
        final Map<String, IDataValue> properties = params.getAllProperties();

        if (properties == null) {
            // no filters
            return false;
        }

        for (IDataValue propertyValue : properties.values()) {
            if (propertyValue instanceof ArrayData) {
                final ArrayData arrayValue = (ArrayData) propertyValue;

                final List<IDataValue> items = arrayValue.getItems();
                for (IDataValue dataValue : items) {
                    if (dataValue instanceof ObjectData) {
                        final ObjectData valueObject = (ObjectData) dataValue;
                        final Map<String, IDataValue> innerProperties = valueObject.getAllProperties();
                        // Objects without properties are passed over so the search moves on to the
                        // next item.
                        if (innerProperties == null) {
                            continue;
                        }

                        return hasFilterOperators(innerProperties.keySet());
                    }
                }

            }
        }

        return false;
    }

    /**
     * The presence of a filter is recognized by the presence of an `operator` property key.
     *
     * @param propertyKeys - the property keys of an object inside an array of the step configuration
     */
    private boolean hasFilterOperators(final Collection<String> propertyKeys) {
        for (String propertyKey : propertyKeys) {
            // Case-insensitive, so keys such as Operator or OPERATOR also count as a filter.
            if (propertyKey.equalsIgnoreCase("operator")) {
                return true;
            }
        }

        return false;
    }

}
