/*
 * Rewrites each stored new-vulnerabilities step configuration from the old filterBy plus threshold
 * layout into a single metadata field filter. The constructor loads the named SQL queries from a
 * classpath XML map. migrate then fetches the configurations through
 * WorkflowStepConfigurationMigrationUtility, converts each one with updateParam and writes it back
 * under the same configuration ID. A configuration that cannot be converted is left unchanged in
 * the database, its workflow is marked with an error state, and the loop moves on to the next one.
 */
package com.belbeno.eso.database.migration.silo;

import com.googlecode.flyway.core.api.migration.spring.SpringJdbcMigration;
import com.belbeno.eso.database.migration.WorkflowStepConfig;
import com.belbeno.eso.database.migration.WorkflowStepConfigurationMigrationUtility;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.NumberData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.query.IQueryLoader;
import com.belbeno.query.impl.parser.QueryMapXMLParser;
import com.belbeno.query.impl.parser.QueryParseException;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Maps the old threshold parameters of the new-vulnerabilities configurations, selected by their filterBy
 * parameter, to the new metadata field filter format.
 *
 */
public class V3__updateNewVulnConfig implements SpringJdbcMigration {

    /**
     * Parses the query map once per instance, and that loader supplies the select, update and
     * error-state queries used throughout the migration.
     */
    public V3__updateNewVulnConfig() throws QueryParseException {
        try {
            m_queryLoader = new QueryMapXMLParser().parse(
                    new InputStreamReader(getClass().getResourceAsStream(
                            "/com/belbeno/eso/database/queries/migrate-workflow-step-configs.xml"), "US-ASCII"));
        }
        catch (final UnsupportedEncodingException e) {
            // A reader that cannot use US-ASCII surfaces as the same checked exception as a
            // malformed query map.
            throw new QueryParseException("The US-ASCII encoding was unsupported for workflow.xml", e);
        }
    }
    
    @Override
    public void migrate(JdbcTemplate jdbcTemplate) {
        // Configurations whose JSON could not be parsed are absent here, because the utility has
        // already marked their workflows as failed.
        Collection<WorkflowStepConfig> newVulnParams = WorkflowStepConfigurationMigrationUtility.getWorkflowStepConfigurations(m_queryLoader, jdbcTemplate, "new-vulnerabilities");
        
        for (final WorkflowStepConfig newVulnConfig : newVulnParams) {
            final Long configID = newVulnConfig.getId();
            final ObjectData newVulnParam = newVulnConfig.getConfigParams();
            
            final ObjectData updatedParam = updateParam(newVulnParam, newVulnConfig.getWorkflowID(), jdbcTemplate);

            // A null result means updateParam has already saved the error state, so this row is
            // not rewritten.
            if (updatedParam == null) {
                continue;
            }
            
            // The ID and workflow are kept so the update targets the original row, and only the
            // params change.
            final WorkflowStepConfig updatedConfig = new WorkflowStepConfig(configID, newVulnConfig.getWorkflowID(), updatedParam);
            
            WorkflowStepConfigurationMigrationUtility.updateWorkflowStepConfigurations(m_queryLoader, updatedConfig, jdbcTemplate);
        }

    }
    
    /**
     * Returns null for any input it cannot convert, after recording the error. Otherwise it
     * returns a new object of the same type whose only property is keyed by the new filter name,
     * so filterBy and every threshold field are dropped.
     */
    private ObjectData updateParam(ObjectData params, UUID workflowID, JdbcTemplate jdbcTemplate) {
        final String filterBy = 
                params.getPropertyValue("filterBy").getStringValue();

        // Checked before the switch, since switching on a null String throws NullPointerException.
        if (filterBy == null) {
            LOGGER.error("Cannot convert params " + params + " to the new format; the 'filterBy' parameter was not set");
            WorkflowStepConfigurationMigrationUtility.saveErrorState(m_queryLoader, jdbcTemplate, workflowID);

            return null;
        }

        Double threshold;
        final String newFilterBy;
        switch (filterBy) {
            case "RISK_SCORE":
                threshold = params.getPropertyValue("riskThreshold").getNumberValue();
                newFilterBy = "RISK";
                break;
            case "CVSS_SCORE":
                threshold = params.getPropertyValue("cvssThreshold").getNumberValue();
                newFilterBy = "CVSSSCORE";
                break;
            // Severity maps onto the CVSS score filter with its threshold rounded to a whole
            // number, e.g. 6.5 becomes 7.0 and 6.4 becomes 6.0.
            case "SEVERITY":
                threshold = params.getPropertyValue("severityThreshold").getNumberValue();
                if (threshold != null) {
                    threshold = (double) Math.round(threshold);
                }
                newFilterBy = "CVSSSCORE";
                break;
            default:
                LOGGER.error("Cannot convert params " + params
                        + " to the new format; " + filterBy
                        + " was not a valid thing to filter by");
                WorkflowStepConfigurationMigrationUtility.saveErrorState(m_queryLoader, jdbcTemplate, workflowID);

                return null;
        }

        // Covers each of the three cases where the matching threshold property held no numeric
        // value.
        if(threshold == null) {
            LOGGER.error("Cannot convert params " + params
                    + " to the new format; the threshold was not set to a numerical value");
            WorkflowStepConfigurationMigrationUtility.saveErrorState(m_queryLoader, jdbcTemplate, workflowID);

            return null;
        }

        // Example: filterBy RISK_SCORE with riskThreshold 500 yields fieldName RISK, operand1
        // 500.0 and the operator list [GREATER_THAN], stored under the key RISK.
        final ObjectData filterPropertiesParam = new ObjectData.Builder("metadataFields")
                .withProperty("fieldName", new StringData(newFilterBy))
                .withProperty("operand1", new NumberData(threshold))
                .withProperty("operators", new ArrayData(
                        Collections.singletonList(new StringData("GREATER_THAN"))))
                .build();

        return new ObjectData.Builder(params
                .getObjectType())
                .withProperty(newFilterBy, filterPropertiesParam)
                .build();
    }

    private final IQueryLoader m_queryLoader;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(V3__updateNewVulnConfig.class);

}
