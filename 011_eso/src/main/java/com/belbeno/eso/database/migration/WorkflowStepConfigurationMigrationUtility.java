package com.belbeno.eso.database.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.workflow.WorkflowActionStatus;
import com.belbeno.integration.dto.Status;
import com.belbeno.query.IQueryLoader;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * This class is a utility class for reading and updating stored workflow step configurations.
 */
public final class WorkflowStepConfigurationMigrationUtility {
    
    /**
     * Return the workflow step configurations for a given action. Configurations whose params cannot be parsed
     * are skipped and an error status is saved for their workflow.
     * 
     * @param queryLoader the IQueryLoader instance which provides the query instance
     * @param jdbcTemplate the jdbc template used for query
     * @param actionName the action; e.g. new-vulnerabilities
     * @return a set of workflow step configurations which have to be migrated
     */
    public static Collection<WorkflowStepConfig> getWorkflowStepConfigurations(IQueryLoader queryLoader, JdbcTemplate jdbcTemplate, String actionName) {

        final Object[] queryArgs = {actionName};

        try {
            // Binds actionName as the only query argument. Rows are collected into a HashSet, so
            // the iteration order callers see is unspecified.
            return jdbcTemplate.query(
                    queryLoader.get("select_workflow_step_configs").getQuery(), queryArgs,
                    new ResultSetExtractor<Collection<WorkflowStepConfig>>() {

                        @Override
                        public Collection<WorkflowStepConfig> extractData(ResultSet rs) throws SQLException {
                            final Collection<WorkflowStepConfig> configs = new HashSet<>();

                            while (rs.next()) {
                                // JDBC getLong yields 0 for a SQL NULL id, so such a row keeps the
                                // id 0.
                                final Long configID = rs.getLong("id");
                                final String params = rs.getString("config_params");
                                // A null or malformed workflow_id throws from UUID.fromString.
                                // That exception is not a DataAccessException, so it escapes
                                // without the log below.
                                final UUID workflowID = UUID.fromString(rs.getString("workflow_id"));
                                final WorkflowStepConfig config = createWorkflowStepConfig(configID, workflowID, params);

                                // Rows whose params fail to parse are left out of the result.
                                // Their workflow is marked as errored, using the same JdbcTemplate
                                // while this result set is still open.
                                if (config == null) {
                                    saveErrorState(queryLoader, jdbcTemplate, workflowID);
                                } else {
                                    configs.add(config);
                                }
                            }

                            return configs;
                        }
                    });
        } catch (DataAccessException e) {
            LOGGER.error("Could not retrieve config params for new-vulnerability actions", e);

            // The error is rethrown after logging, so a failed read aborts the calling migration.
            throw e;
        }

    }
    
    /**
     * Update the workflow step configuration for a given ID with the new format. In case of an error an error status
     * for this workflow is saved.
     * 
     * @param queryLoader the IQueryLoader instance which provides the query instance
     * @param config the configuration and id to be updated
     * @param jdbcTemplate the jdbc template used for query
     */
    public static void updateWorkflowStepConfigurations(IQueryLoader queryLoader, WorkflowStepConfig config, JdbcTemplate jdbcTemplate) {
        final ObjectMapper objectMapper = new ObjectMapper();

        String newParamsJson;
        try {
            newParamsJson = objectMapper.writeValueAsString(config.getConfigParams());
        } catch (JsonProcessingException e) {
            LOGGER.error("Could not marshal {} into JSON", config.getConfigParams(), e);
            saveErrorState(queryLoader, jdbcTemplate, config.getWorkflowID());

            // The stored row keeps its old params. The workflow is only flagged as errored.
            return;
        }

        final Object[] updateArgs = {newParamsJson, config.getId()};

        try {
            jdbcTemplate.update(queryLoader.get("update_workflow_step_config").getQuery(), updateArgs);
        } catch (DataAccessException e) {
            LOGGER.error("Could not update config {} for id {}", newParamsJson, config.getId(), e);
            // The failure is logged and recorded but not rethrown, so the caller goes on with the
            // next config.
            saveErrorState(queryLoader, jdbcTemplate, config.getWorkflowID());
        }
    }

    /**
     * Returns null instead of throwing, so one bad row is recorded as an error without ending the
     * scan.
     */
    private static WorkflowStepConfig createWorkflowStepConfig(Long configID, UUID workflowID, String configJSON) {
        final ObjectMapper objectMapper = new ObjectMapper();
        final ObjectData configParams;
        try {
            configParams = objectMapper.readValue(configJSON, ObjectData.class);
        } catch (IOException e) {
            LOGGER.error("Could not convert params {} to ObjectData", configJSON, e);

            return null;
        }

        return new WorkflowStepConfig(configID, workflowID, configParams);
    }
    
    /**
     * Always records the status as "nexpose" / "new-vulnerabilities", whatever action was being
     * migrated. This method never throws: if the state update fails, the status update is skipped
     * and the failure is only logged.
     */
    public static void saveErrorState(IQueryLoader queryLoader, JdbcTemplate jdbcTemplate, UUID workflowID) {
        final ObjectMapper objectMapper = new ObjectMapper();
        final WorkflowActionStatus status = new WorkflowActionStatus("nexpose", "new-vulnerabilities",
                workflowID, Status.StatusCode.INTERNAL_ERROR, Status.StatusContext.IDLE, "database.migration.failed", null);

        try {
            final Object[] workflowItems = {workflowID};
            jdbcTemplate.update(queryLoader.get("set_workflow_state_to_error").getQuery(), workflowItems);

            // The argument order must match the placeholders of update_workflow_status: status
            // JSON, message key, then workflow id.
            final Object[] statusItems = {objectMapper.writeValueAsString(status), "database.migration.failed",
                    workflowID};
            jdbcTemplate.update(queryLoader.get("update_workflow_status").getQuery(), statusItems);
        } catch (DataAccessException | JsonProcessingException e) {
            LOGGER.error("Could not save error state for workflow {}", workflowID, e);
        }
    }
    
    private WorkflowStepConfigurationMigrationUtility() {
        
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowStepConfigurationMigrationUtility.class);
}
