/*
 * Converts each filter in the stored new-vulnerabilities, discover-new-assets and
 * discover-known-assets step configurations. A filter that was a single object with an operators
 * array and a fieldName becomes an array holding one item with a single operator property. migrate
 * processes the three action types in turn, and for each one migrateConfigs loads the
 * configurations through WorkflowStepConfigurationMigrationUtility, rebuilds the params with
 * updateConfigParam and writes them back under the same ID. If any property other than the
 * discovery configuration ID is not an object, the whole configuration is rejected: its workflow
 * is marked with an error state and its row is not rewritten.
 */
package com.belbeno.eso.database.migration.silo;

import com.googlecode.flyway.core.api.migration.spring.SpringJdbcMigration;
import com.belbeno.eso.database.migration.WorkflowStepConfig;
import com.belbeno.eso.database.migration.WorkflowStepConfigurationMigrationUtility;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.query.IQueryLoader;
import com.belbeno.query.impl.parser.QueryMapXMLParser;
import com.belbeno.query.impl.parser.QueryParseException;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Migrates the filter parameters of the new-vulnerabilities and asset discovery configurations so that each
 * filter becomes a list of items holding a single operator instead of an operators array and a fieldName.
 *
 */

public class V4__updateNewVulnAndDiscoveryActionsConfig implements SpringJdbcMigration {

    /**
     * Loads the named queries from the classpath XML map that supplies the select, update and
     * error-state statements.
     */
    public V4__updateNewVulnAndDiscoveryActionsConfig() throws QueryParseException {
        try {
            m_queryLoader = new QueryMapXMLParser().parse(
                    new InputStreamReader(getClass().getResourceAsStream(
                            "/com/belbeno/eso/database/queries/migrate-workflow-step-configs.xml"), "US-ASCII"));
        }
        catch (final UnsupportedEncodingException e) {
            throw new QueryParseException("The US-ASCII encoding was unsupported for workflow.xml", e);
        }
    }

    @Override
    public void migrate(JdbcTemplate jdbcTemplate) {
        // Each action type is queried separately by its action name. Failures on individual
        // configurations are recorded per workflow and do not stop the loops.
        migrateConfigs(jdbcTemplate, NEW_VULNERABILITIES);
        migrateConfigs(jdbcTemplate, DISCOVER_NEW_ASSETS);
        migrateConfigs(jdbcTemplate, DISCOVER_KNOWN_ASSETS);
    }

    private void migrateConfigs(JdbcTemplate jdbcTemplate, String actionName) {
        Collection<WorkflowStepConfig> configsOfThisType = WorkflowStepConfigurationMigrationUtility.
                getWorkflowStepConfigurations(m_queryLoader, jdbcTemplate, actionName);

        for (final WorkflowStepConfig configToUpdate : configsOfThisType) {
            final Long configID = configToUpdate.getId();
            final ObjectData configParams = configToUpdate.getConfigParams();

            final ObjectData updatedParam = updateConfigParam(configParams, configToUpdate.getWorkflowID(), jdbcTemplate);

            // Null means the error state has already been saved for this workflow, so nothing is
            // written.
            if (updatedParam == null) {
                continue;
            }

            final WorkflowStepConfig updatedConfig = new WorkflowStepConfig(configID, configToUpdate.getWorkflowID(), updatedParam);

            WorkflowStepConfigurationMigrationUtility.updateWorkflowStepConfigurations(m_queryLoader, updatedConfig, jdbcTemplate);

        }
    }

    /**
     * Builds a new object of the original type. It copies the discoveryConfigID property unchanged
     * and wraps each other property's rebuilt filter in a one-item array, returning null as soon
     * as a property is not an ObjectData.
     */
    private ObjectData updateConfigParam(ObjectData params, UUID workflowID, JdbcTemplate jdbcTemplate) {
        Map<String, IDataValue> properties = params.getAllProperties();
        ObjectData.Builder updatedConfig = new ObjectData.Builder(params.getObjectType());

        for (Map.Entry<String, IDataValue> property: properties.entrySet()) {

            // Matched case-insensitively, as are the operators and fieldName keys below.
            if (property.getKey().equalsIgnoreCase(DISCOVERY_CONFIG_ID)) {
                updatedConfig.withProperty(property.getKey(), property.getValue());
                continue;
            }

            // A fresh list is made for each property, so each migrated property's array holds
            // exactly one item.
            List<IDataValue> updatedFilterProperties = new ArrayList<>();
            if (property.getValue() instanceof ObjectData) {
                Map<String, IDataValue> filterProperties = ((ObjectData)property.getValue()).getAllProperties();
                // The item type is derived from the property key, e.g. RISK gives RISK_ITEM.
                ObjectData.Builder objectDataBuilder = new ObjectData.Builder(property.getKey() + "_ITEM");

                for (Map.Entry<String, IDataValue> filterProperty: filterProperties.entrySet()) {

                    // Only StringData elements of an ArrayData operators value become operator
                    // properties, and any other shape adds no operator.
                    if (filterProperty.getKey().equalsIgnoreCase(OPERATORS)) {
                        IDataValue operator = filterProperty.getValue();
                        if (operator instanceof ArrayData) {
                            ArrayData operatorData = (ArrayData)operator;
                            for (IDataValue value : operatorData.getItems()) {
                                if (value instanceof StringData) {
                                    objectDataBuilder.withProperty(OPERATOR, value);
                                }
                            }
                        }
                    } else {
                        // Remove operators values and fieldName field, add operator field. Resource object and field
                        // name now can be separate as fieldName and no longer used for categorizing resource
                        if (!filterProperty.getKey().equalsIgnoreCase(FIELD_NAME)) {
                            objectDataBuilder.withProperty(filterProperty.getKey(), filterProperty.getValue());
                        }
                    }
                }
                // Example: RISK = {fieldName: RISK, operand1: 500.0, operators: [GREATER_THAN]}
                // becomes RISK = [RISK_ITEM {operand1: 500.0, operator: GREATER_THAN}].
                updatedFilterProperties.add(objectDataBuilder.build());
                updatedConfig.withProperty(property.getKey(), new ArrayData(updatedFilterProperties));
            } else {
                // Returning here discards the properties already rebuilt, so the stored params
                // stay in their old form.
                LOGGER.error("Cannot convert params " + params + " to the new format; " + property.getValue()
                        + " is in wrong data type.");
                WorkflowStepConfigurationMigrationUtility.saveErrorState(m_queryLoader, jdbcTemplate, workflowID);

                return null;
            }
        }

        return updatedConfig.build();
    }

    private static final String NEW_VULNERABILITIES = "new-vulnerabilities";
    private static final String DISCOVER_NEW_ASSETS = "discover-new-assets";
    private static final String DISCOVER_KNOWN_ASSETS = "discover-known-assets";

    private static final String FIELD_NAME = "fieldName";
    private static final String OPERATOR = "operator";
    private static final String OPERATORS = "operators";


    /**
     * This property is copied over as it is rather than treated as a filter.
     */
    private static final String DISCOVERY_CONFIG_ID = "discoveryConfigID";

    private final IQueryLoader m_queryLoader;
    private static final Logger LOGGER = LoggerFactory.getLogger(V4__updateNewVulnAndDiscoveryActionsConfig.class);

}
