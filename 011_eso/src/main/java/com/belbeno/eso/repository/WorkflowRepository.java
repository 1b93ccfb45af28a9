package com.belbeno.eso.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.eso.workflow.WorkflowActionStatus;
import com.belbeno.eso.workflow.WorkflowStateHistory;
import com.belbeno.eso.workflow.WorkflowStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.query.IQueryLoader;
import com.belbeno.query.impl.parser.QueryMapXMLParser;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.spring.jdbc.extractor.ObjectExtractor;
import com.belbeno.spring.jdbc.mapper.IntegerRowMapper;
import com.belbeno.spring.jdbc.mapper.PaginatedRowMapper;
import com.belbeno.spring.jdbc.query.QueryExecutor;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Repository to interact with workflow data
 */
public class WorkflowRepository {
    private final IQueryLoader m_queryLoader;
    private final QueryExecutor m_queryExecutor;

    public WorkflowRepository(QueryExecutor queryExecutor) throws QueryParseException {
        m_queryExecutor = Objects.requireNonNull(queryExecutor);
        try {
            // All SQL for this class is loaded once from workflow.xml, read as US-ASCII, and
            // looked up by name through getSQL.
            m_queryLoader = new QueryMapXMLParser().parse(
                    new InputStreamReader(getClass().getResourceAsStream("/com/belbeno/eso/database/queries/workflow.xml"), "US-ASCII")
            );
        } catch (UnsupportedEncodingException e) {
            // The encoding failure is rethrown as the constructor's declared parse exception.
            throw new QueryParseException("The US-ASCII encoding was unsupported for workflow.xml", e);
        }
    }

    /**
     * Retrieves a collection of workflows
     * @return a collection of workflow objects
     * @throws ServiceException if a problem occurs getting the list of ids or retrieve the workflows for these ids
     */
    public Collection<Workflow> getAllWorkflows() throws ServiceException {
        Set<UUID> workflowIDs = getWorkflowIDs();

        // Each id costs a separate query. Results are deduplicated by Workflow's equals and
        // hashCode.
        Collection<Workflow> workflows = new HashSet<>(workflowIDs.size());
        for (UUID workflowID : workflowIDs) {
            Workflow workflow = getWorkflowByUUID(workflowID);
            workflows.add(workflow);
        }

        return workflows;
    }

    /**
     * Retrieves a Spring Page of Workflow objects
     * @param pageRequest A Spring Pageable specifying the page size, index, and sort property
     * @return A page of workflows
     * @throws ServiceException if the query fails
     */
    public Page<Workflow> getWorkflows(Pageable pageRequest) throws ServiceException {
        Page<UUID> workflowIDs = getWorkflowIDs(pageRequest);

        // The capacity is the requested page size. The last page may hold fewer ids.
        List<Workflow> workflows = new ArrayList<>(pageRequest.getPageSize());
        for (UUID workflowID : workflowIDs) {
            Workflow workflow = getWorkflowByUUID(workflowID);
            workflows.add(workflow);
        }

        // The total comes from the id query, so the page metadata matches the id count and not the
        // number of loaded workflows.
        return new PageImpl<>(workflows, pageRequest, workflowIDs.getTotalElements());
    }

    /**
     * Retrieves a map of workflow to states for each workflow
     * @return the map of workflow to state
     * @throws ServiceException if a problem occurs getting the list of ids or retrieve the workflows for these ids
     */
    public Map<Workflow, State> getAllWorkflowsAndStates() throws ServiceException {
        Set<UUID> workflowIDs = getWorkflowIDs();

        // This issues two queries per id, one for the workflow and one for its state. The state
        // may be null when none is stored.
        Map<Workflow, State> workflowToStateMap = new HashMap<>(workflowIDs.size());
        for (UUID workflowID : workflowIDs) {
            Workflow workflow = getWorkflowByUUID(workflowID);
            State state = getWorkflowStateByUUID(workflowID);
            workflowToStateMap.put(workflow, state);
        }

        return workflowToStateMap;
    }

    /**
     * Retrieves a map of workflow to states for each workflow that uses the given service
     * @param serviceName The name of the service
     * @return the map of workflow to state for the workflows using the service
     * @throws ServiceException Thrown if there is a database or SQL exception that occurs
     */
    public Map<Workflow, State> getWorkflowsAndStatesUsingService(String serviceName) throws ServiceException {
        Objects.requireNonNull(serviceName, "Service name must not be null");
        // Only ids linked to this service are loaded. The per-id lookups match
        // getAllWorkflowsAndStates.
        Set<UUID> workflowIDs = getWorkflowIDsUsingService(serviceName);

        Map<Workflow, State> workflowToStateMap = new HashMap<>(workflowIDs.size());
        for (UUID workflowID : workflowIDs) {
            Workflow workflow = getWorkflowByUUID(workflowID);
            State state = getWorkflowStateByUUID(workflowID);
            workflowToStateMap.put(workflow, state);
        }

        return workflowToStateMap;
    }

    /**
     * Get the workflow for the specified workflowID
     * @param workflowID the id of the workflow to retrieve
     * @return the workflow
     * @throws ServiceException Thrown if there is a database or SQL exception that occurs
     */
    public Workflow getWorkflowByUUID(UUID workflowID) throws ServiceException {
        Objects.requireNonNull(workflowID, "WorkflowID cannot be null");
        String sql = getSQL("select_workflow");
        Map<String, UUID> params = Collections.singletonMap(WORKFLOW_ID, workflowID);
        try {
            // The extractor returns null when the id matches no rows.
            return m_queryExecutor.query(sql, params, new GetWorkflowByUUIDExtractor(workflowID));
        } catch (RuntimeException e) {
            LOGGER.error("There was a problem getting the workflow for id {}", workflowID, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Get the workflow state for the specified workflowID
     * @param workflowID the id of the workflow whose state is retrieved
     * @return the state of the workflow, or null if none is stored
     * @throws ServiceException Thrown if there is a database or SQL exception that occurs
     */
    public State getWorkflowStateByUUID(UUID workflowID) throws ServiceException {
        Objects.requireNonNull(workflowID, "WorkflowID cannot be null");
        String sql = getSQL("select_workflow_state");
        Map<String, UUID> params = Collections.singletonMap(WORKFLOW_ID, workflowID);
        try {
            // The result is null when no state row exists for the id.
            return m_queryExecutor.query(sql, params, new GetWorkflowStateExtractor(workflowID));
        } catch (Exception e) {
            LOGGER.error("There was a problem retrieving the state for workflow {}", workflowID, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Given a workflow with a given workflowName, returns that workflow
     * @return the workflow that matches the workflow name
     * @throws ServiceException if there are issues communicating with the database
     */
    public Workflow getWorkflowByName(String name) throws ServiceException {
        Objects.requireNonNull(name, "Workflow name cannot be null");
        String sql = getSQL("select_workflow_id_by_name");
        Map<String, String> params = Collections.singletonMap(WORKFLOW_NAME, name);
        try {
            // Only the first matching row is used, so any rows after the first are ignored.
            UUID workflowID = m_queryExecutor.query(sql, params, new ResultSetExtractor<UUID>() {
                @Override
                public UUID extractData(ResultSet resultSet) throws SQLException {
                    try {
                        if (!resultSet.next()) {
                            return null;
                        }
                        return UUID.fromString(resultSet.getString(WORKFLOW_ID));
                    } catch (SQLException e) {
                        LOGGER.error("There was a problem getting the workflow with name {}", name, e);
                        throw e;
                    }
                }
            });

            // An unknown name returns null instead of throwing.
            if (workflowID == null) {
                return null;
            }

            return getWorkflowByUUID(workflowID);
        } catch (Exception e) {
            LOGGER.error("There was a problem getting the workflow with name {}", name, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Given the workflow_id from the containing Workflow object, deletes the workflow from the database.
     *
     * @param workflowID the workflow with the given workflow_id.
     * @return true if deleted successfully, false if it fails to find a workflow matching the id.
     * @throws ServiceException if there are issues communicating with the database
     */
    public boolean deleteWorkflow(UUID workflowID) throws ServiceException {
        String sql = getSQL("delete_workflow");
        Map<String, UUID> params = Collections.singletonMap(WORKFLOW_ID, workflowID);

        try {
            int rowsDeleted = m_queryExecutor.update(sql, params);
            // Zero rows means no workflow had this id, so false is returned rather than an
            // exception.
            return rowsDeleted > 0;
        } catch (RuntimeException e) {
            LOGGER.error("Could not delete workflow {}", workflowID, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Retrieve the surrogate key for a UUID
     * @param workflowId The UUID of the workflow
     * @return The surrogate key (or null if it doesn't exist)
     */
    public Integer getSurrogateKey(UUID workflowId) {
        String query = getSQL("get_surrogate_key");
        // There is no try block, so executor exceptions reach the caller unwrapped.
        return m_queryExecutor.query(query, Parameters.params().set(WORKFLOW_ID, workflowId), new ObjectExtractor<>(new IntegerRowMapper("id")));
    }

    /**
     * Saves the workflow status and the current state of the workflow
     * @param workflowID the workflow where a status update needs to be saved from and what informaton to save
     * @param workflowActionStatus the workflow action status
     * @param workflowState the current state of the workflow
     */
    public void saveWorkflowStatus(UUID workflowID, WorkflowActionStatus workflowActionStatus, State workflowState) throws ServiceException {
        String workflowStatusAsJson;
        try {
            // A serialization failure is logged and the method returns without saving or throwing,
            // so callers get no signal.
            workflowStatusAsJson = m_objectMapper.writeValueAsString(workflowActionStatus);
        } catch (JsonProcessingException e) {
            LOGGER.error("Cannot convert workflow for UUID {} to JSON", workflowID, e);
            return;
        }

        Map<String, Object> queryVars = new HashMap<>();
        queryVars.put(WORKFLOW_ID, workflowID);
        queryVars.put(WORKFLOW_STATUS_ACTION, workflowStatusAsJson);
        // The state is stored by enum name, matching what the extractors read back with valueOf.
        queryVars.put(WORKFLOW_STATE, workflowState.name());

        String workflowSql = getSQL("save_workflow_status");

        try {
            m_queryExecutor.update(workflowSql, queryVars);
        } catch (RuntimeException e) {
            LOGGER.error("There was a problem saving the status for {}", workflowID, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Saves the workflow status and the state of the workflow at a particular point in time
     * @param workflowID the workflow where a status update needs to be saved from and what informaton to save
     * @param workflowActionStatus the workflow action status
     * @param workflowStateHistory the state of the workflow at a given point in time
     */
    public void saveHistoricalWorkflowStatus(UUID workflowID, WorkflowActionStatus workflowActionStatus, WorkflowStateHistory workflowStateHistory) throws ServiceException {
        String workflowStatusAsJson;
        try {
            // A serialization failure is only logged, and nothing is saved.
            workflowStatusAsJson = m_objectMapper.writeValueAsString(workflowActionStatus);
        } catch (JsonProcessingException e) {
            LOGGER.error("Cannot convert workflow for UUID {} to JSON", workflowID, e);
            return;
        }

        Map<String, Object> queryVars = new HashMap<>();
        queryVars.put(WORKFLOW_ID, workflowID);
        queryVars.put(WORKFLOW_STATUS_ACTION, workflowStatusAsJson);
        // The state and start time both come from the history entry, not from the workflow's
        // current state.
        queryVars.put(WORKFLOW_STATE, workflowStateHistory.getState().name());
        queryVars.put(TIME_OCCURRED, workflowStateHistory.getStartTime());

        String workflowSql = getSQL("save_historical_workflow_status");

        try {
            m_queryExecutor.update(workflowSql, queryVars);
        } catch (RuntimeException e) {
            LOGGER.error("There was a problem saving the historical status for {}", workflowID, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Retrieves the action statuses of a workflow
     * @param workflowID the id of the workflow
     * @return the action status of the workflow if present, null otherwise
     */
    public WorkflowActionStatus retrieveWorkflowStatus(UUID workflowID) throws ServiceException {
        try {
            String retrieveWorkflowStatusSql = getSQL("retrieve_workflow_status");
            Map<String, UUID> params = Collections.singletonMap(WORKFLOW_ID, workflowID);

            return m_queryExecutor.query(retrieveWorkflowStatusSql, params, new GetWorkflowActionStatusExtractor(workflowID));
        } catch (Exception e) {
            LOGGER.error("There was a problem retrieving the workflow status for workflow {}", workflowID, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Retrieves the workflow ids of all saved workflows
     * @return the set of saved workflow ids
     */
    public Set<UUID> getWorkflowIDs() throws ServiceException {
        try {
            String workflowIDsQuery = getSQL("select_workflow_ids");
            // The extractor collects ids into a HashSet, so duplicate rows collapse into one id.
            return m_queryExecutor.query(workflowIDsQuery, Parameters.noParams(), new GetWorkflowIDsExtractor());
        } catch (Exception e) {
            LOGGER.error("There was a problem retrieving workflow ids", e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Returns how many workflows exist in a particular State
     * @param state the state that should have its workflows counted
     * @return the number of workflows in the particular state
     * @throws ServiceException if there is a error in communicating with the database
     */
    public int getWorkflowCountForState(State state) throws ServiceException {
        // The state travels as its enum name, both for the query and for log messages.
        Map<String, String> params = Collections.singletonMap("state", state.toString());
        try {
            String workflowCountQuery = getSQL("select_workflow_count_for_state");
            return m_queryExecutor.query(workflowCountQuery, params, new GetWorkflowCountExtractor(state.toString()));
        } catch (Exception e) {
            LOGGER.error("There was a problem retrieving workflow counts for state {}", state, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Saves a new workflow
     * @param workflow the workflow to be saved
     * @param state the current state of the workflow
     */
    public void saveWorkflow(Workflow workflow, State state) throws ServiceException {
        Map<String, Object> queryVars = new HashMap<>();
        queryVars.put(WORKFLOW_ID, workflow.getID());
        queryVars.put(WORKFLOW_NAME, workflow.getName());

        String workflowSql = getSQL("save_workflow");

        try {
            m_queryExecutor.update(workflowSql, queryVars);
            // The workflow row is written first, then its state and steps, each keyed by the same
            // id. Any failure is wrapped as ServiceException.
            saveWorkflowState(workflow.getID(), state);
            saveWorkflowSteps(workflow.getID(), workflow.getSteps());
        } catch (Exception e) {
            LOGGER.error("Error saving workflow {}", workflow, e);
            throw new ServiceException(e.getMessage(), e);
        }

    }

    /**
     * Updates a workflow's state
     *
     * @param workflowId The workflow id to update.
     * @param state      The new state to update to.
     */
    public void saveWorkflowState(UUID workflowId, State state) throws ServiceException {
        // The write is skipped when the stored state already equals the new one. A workflow with
        // no stored state reads as null, so its first save always writes.
        if (getWorkflowStateByUUID(workflowId) != state) {
            Map<String, Object> queryVars = new HashMap<>();
            queryVars.put(WORKFLOW_ID, workflowId);
            queryVars.put(WORKFLOW_STATE, state.name());

            String workflowStateSql = getSQL("save_workflow_state");

            try {
                m_queryExecutor.update(workflowStateSql, queryVars);
            } catch (Exception e) {
                LOGGER.error("Error saving workflow state {} for workflow", state, workflowId, e);
                throw new ServiceException(e.getMessage(), e);
            }
        }
    }

    /**
     * Retrieves a list of historical workflow status states for a workflow id
     *
     * @param workflowID The workflow id that we need to fetch the status history for.
     * @param fromDate   The from date of the query where we need to fetch the results from.
     * @param toDate     Return the status history up until this date.
     * @return The full status history for a workflow id.
     */
    public List<WorkflowStatus> retrieveWorkflowStatusHistory(UUID workflowID,
                                                              Date fromDate,
                                                              Date toDate) throws ServiceException {
        Map<String, Object> queryVars = new HashMap<>();
        queryVars.put(WORKFLOW_ID, workflowID);
        queryVars.put(FROM_DATE, fromDate);
        queryVars.put(TO_DATE, toDate);

        String retrieveWorkflowStatusHistorySql = getSQL("retrieve_workflow_status_history");

        try {
            return m_queryExecutor.query(retrieveWorkflowStatusHistorySql, queryVars, new GetWorkflowStatusExtractor(workflowID));
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve workflow status history for {} from the database.", workflowID, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * This removes every workflow row and is exposed only for tests.
     */
    @VisibleForTesting
    int deleteAll() throws SQLException {
        String sql = getSQL("delete_all_workflows");
        return m_queryExecutor.update(sql, Parameters.noParams());
    }

    private Page<UUID> getWorkflowIDs(Pageable pageable) throws ServiceException {

        // Only the first sort order is used, so the pageable must carry at least one sort. An
        // unsorted pageable makes next() throw before any query runs.
        Sort.Order sortOrder = pageable.getSort().iterator().next();

        // The sort property is spliced into the SQL text, so only plain column names are accepted
        if (!sortOrder.getProperty().matches("[A-Za-z0-9_.]+")) {
            LOGGER.error("Invalid sort property for a page of workflow ids: {}", pageable);
            throw new ServiceException("Invalid sort property", new IllegalArgumentException("Invalid sort property"));
        }

        try {
            String workflowIDsQuery = getSQL("select_workflow_ids_page");
            String sortOrderString = sortOrder.getProperty() + " " + sortOrder.getDirection().toString();
            // The placeholder becomes "property DIRECTION", for example a sort on workflow_name
            // descending gives "workflow_name DESC". The regex check above guards this text, since
            // it is not bound as a parameter.
            workflowIDsQuery = workflowIDsQuery.replace("$(sort)", sortOrderString);

            // A row whose id cannot be read becomes a null entry in the page rather than failing
            // the whole page.
            return m_queryExecutor.queryForPage(workflowIDsQuery, Parameters.noParams(), pageable, new PaginatedRowMapper<UUID>() {
                @Override
                public UUID processRow(ResultSet resultSet) throws SQLException {
                    try {
                        return UUID.fromString(resultSet.getString(WORKFLOW_ID));
                    } catch (SQLException | RuntimeException e) {
                        LOGGER.error("Cannot retrieve workflow ids", e);
                        return null;
                    }
                }
            });

        } catch (DataAccessException e) {
            LOGGER.error("Could not retrieve a page of workflow ids: {}", pageable, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Retrieves the workflow ids of all saved workflows that reference the given service
     *
     * @param serviceName The name of the service
     * @return the set of saved workflow ids
     */
    private Set<UUID> getWorkflowIDsUsingService(String serviceName) throws ServiceException {
        try {
            String workflowIDsQuery = getSQL("select_workflow_ids_using_service");
            Map<String, Object> params = Collections.singletonMap(SERVICE_NAME, serviceName);

            return m_queryExecutor.query(workflowIDsQuery, params, new GetWorkflowIDsExtractor());
        } catch (Exception e) {
            LOGGER.error("Could not retrieve workflow ids using service {}", serviceName, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    private void saveWorkflowSteps(UUID workflowID, List<Step> workflowSteps) throws JsonProcessingException {

        // Save all the services that are used in the workflow steps before
        // creating the workflow steps
        Set<String> services = workflowSteps.stream().map(step -> step.getServiceName()).collect(Collectors.toSet());
        for (String service : services) {
            saveWorkflowService(service);
        }

        String workflowStepSql = getSQL("save_workflow_step");

        for (int i = 0; i < workflowSteps.size(); i++) {
            Step step = workflowSteps.get(i);

            Map<String, Object> stepQueryVars = new HashMap<>();
            stepQueryVars.put(WORKFLOW_ID, workflowID);
            stepQueryVars.put(WORKFLOW_STEP_ID, step.getUUID());
            stepQueryVars.put(SERVICE_TYPE, step.getServiceName());
            // The list position is stored as the step index, so reordering the list renumbers the
            // steps from 0.
            stepQueryVars.put(WORKFLOW_STEP_INDEX, i);
            StepConfiguration config = step.getStepConfiguration();

            // Config params are stored as JSON. A serialization failure escapes as
            // JsonProcessingException after earlier steps may already be written.
            stepQueryVars.put(CONFIG_PARAMS, m_objectMapper.writeValueAsString(config.getConfigurationParams()));
            stepQueryVars.put(ACTION_NAME, config.getTypeName());

            m_queryExecutor.update(workflowStepSql, stepQueryVars);
        }
    }

    private Step createWorkflowStep(UUID workflowID, String actionName, String previousActionName, String configParamJson, String serviceType, String workflowStepID) {
        // The config JSON goes through unmarshalValue, so unreadable JSON leaves the configuration
        // params null instead of failing the load.
        final StepConfiguration config = new StepConfiguration(workflowID, actionName, previousActionName, unmarshalValue(configParamJson, ObjectData.class));
        // The step id is parsed from its stored string. A malformed value throws
        // IllegalArgumentException.
        return new Step(serviceType, config, UUID.fromString(workflowStepID));
    }

    /**
     * Adds a new service type to the database if it does not yet exist
     * @param serviceName the service name to be added to the database
     */
    private void saveWorkflowService(String serviceName) {
        String getWorkflowServiceSQL = getSQL("select_workflow_service");
        Map<String, String> params = Collections.singletonMap(SERVICE_NAME, serviceName);
        int serviceID = m_queryExecutor.query(getWorkflowServiceSQL, params,
            new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet resultSet) throws SQLException {
                if (resultSet.next()) {
                    return resultSet.getInt("service_id");
                }

                // -1 is the "no row" marker. The insert below runs only when the service was not
                // found.
                return -1;
            }
        });

        if (serviceID < 0) {
            String saveWorkflowServiceSQL = getSQL("save_workflow_service");
            m_queryExecutor.update(saveWorkflowServiceSQL, params);
        }
    }

    private <T> T unmarshalValue(String jsonValue, Class<T> classToUnmarshalTo) {
        // This is a generic helper used for both step configuration and action status JSON.
        T unmarshaledValue;

        try {
            // A parse failure is logged and turned into null rather than thrown. Callers must
            // allow a null result.
            unmarshaledValue = m_objectMapper.readValue(jsonValue, classToUnmarshalTo);
        } catch (IOException e) {
            LOGGER.error("Could not unmarshal {} into a {}", jsonValue, classToUnmarshalTo.toString(), e);
            unmarshaledValue = null;
        }

        return unmarshaledValue;
    }

    private String getSQL(String queryName) {
        return m_queryLoader.get(queryName).getQuery();
    }

    /**
     * This is static because it needs nothing from the repository instance.
     */
    private static class GetWorkflowStateExtractor implements ResultSetExtractor<State> {
        private final UUID m_workflowID;

        public GetWorkflowStateExtractor(UUID workflowID) {
            m_workflowID = workflowID;
        }

        @Override
        public State extractData(ResultSet resultSet) throws SQLException {
            try {
                if (resultSet.next()) {
                    String workflowStateString = resultSet.getString(WORKFLOW_STATE);
                    // An unknown state string makes valueOf throw IllegalArgumentException, which
                    // the caller wraps as ServiceException.
                    return State.valueOf(workflowStateString);
                }
                else return null;
            } catch (SQLException e) {
                LOGGER.error("There was a problem retrieving the workflow state for workflow {}", m_workflowID, e);
                throw e;
            }
        }
    }

    /**
     * This is an inner class because it uses the enclosing repository's unmarshalValue and
     * ObjectMapper.
     */
    private class GetWorkflowActionStatusExtractor implements ResultSetExtractor<WorkflowActionStatus> {
        private final UUID m_workflowID;

        public GetWorkflowActionStatusExtractor(UUID workflowID) {
            m_workflowID = workflowID;
        }

        @Override
        public WorkflowActionStatus extractData(ResultSet resultSet) throws SQLException {
            try {
                if (resultSet.next()) {
                    final String workflowActionStatus = resultSet.getString(WORKFLOW_STATUS_ACTION);

                    // A null status column returns null without attempting JSON parsing.
                    if (Objects.isNull(workflowActionStatus)) {
                        return null;
                    }

                    // If the stored JSON cannot be parsed, unmarshalValue also yields null.
                    return unmarshalValue(resultSet.getString(WORKFLOW_STATUS_ACTION), WorkflowActionStatus.class);
                } else return null;
            } catch (SQLException e) {
                LOGGER.error("There was a problem retrieving the workflow status for workflow {}", m_workflowID, e);
                throw e;
            }
        }
    }

    /**
     * This is an inner class for the same reason: it needs unmarshalValue.
     */
    private class GetWorkflowStatusExtractor implements ResultSetExtractor<List<WorkflowStatus>> {
        private final UUID m_workflowID;

        public GetWorkflowStatusExtractor(UUID workflowID) {
            m_workflowID = Objects.requireNonNull(workflowID, "Workflow id cannot be null");
        }

        @Override
        public List<WorkflowStatus> extractData(ResultSet resultSet) throws SQLException {
            try {
                List<WorkflowStatus> workflowStatuses = new ArrayList<>();
                while (resultSet.next()) {
                    String workflowActionStatusString = resultSet.getString(WORKFLOW_STATUS_ACTION);
                    Date timeOccurred = resultSet.getTimestamp(TIME_OCCURRED);
                    State workflowState = State.valueOf(resultSet.getString(WORKFLOW_STATE));

                    WorkflowActionStatus workflowActionStatus = null;
                    // Rows without an action status are kept, with a null status. The state column
                    // must hold a valid State name.
                    if (!Objects.isNull(workflowActionStatusString)) {
                        workflowActionStatus = unmarshalValue(workflowActionStatusString, WorkflowActionStatus.class);
                    }
                    workflowStatuses.add(new WorkflowStatus(m_workflowID, workflowActionStatus, workflowState, timeOccurred));
                }

                return workflowStatuses;
            } catch (SQLException e) {
                LOGGER.error("There was a problem retrieving the workflow status for workflow {}", m_workflowID, e);
                throw e;
            }
        }
    }

    private static class GetWorkflowIDsExtractor implements ResultSetExtractor<Set<UUID>> {
        @Override
        public Set<UUID> extractData(ResultSet resultSet) throws SQLException {
            Set<UUID> workflowIDs = new HashSet<>();
            try {
                while (resultSet.next()) {
                    // A malformed id string throws IllegalArgumentException. Only SQLException is
                    // logged here before rethrow.
                    UUID workflowID = UUID.fromString(resultSet.getString(WORKFLOW_ID));
                    workflowIDs.add(workflowID);
                }
                return workflowIDs;
            } catch (SQLException e) {
                LOGGER.error("There was a problem retrieving workflow ids", e);
                throw e;
            }
        }
    }

    /**
     * This is an inner class, not static, because it calls createWorkflowStep on the enclosing
     * repository.
     */
    private class GetWorkflowByUUIDExtractor implements ResultSetExtractor<Workflow> {
        private UUID m_workflowID;

        public GetWorkflowByUUIDExtractor(UUID workflowID) {
            m_workflowID = workflowID;
        }

        @Override
        public Workflow extractData(ResultSet resultSet) throws SQLException {
            String workflowName = null;
            Date createdTime = null;
            List<Step> steps = new ArrayList<>();
            String previousActionName = null;

            try {
                // Each row is one step of the same workflow, and row order becomes step order.
                // Each step gets the previous row's action name, so the first step gets null.
                while (resultSet.next()) {
                    // Read the workflow's own columns from the first row only
                    if (workflowName == null) {
                        // The first row always has a name, so a null name later in this method
                        // means there were no rows.
                        workflowName = resultSet.getString(WORKFLOW_NAME);
                        createdTime = resultSet.getTimestamp("created_time");
                    }

                    String actionName = resultSet.getString(ACTION_NAME);
                    Step step = createWorkflowStep(m_workflowID, actionName,
                            previousActionName,
                            resultSet.getString(CONFIG_PARAMS),
                            resultSet.getString(SERVICE_TYPE),
                            resultSet.getString(WORKFLOW_STEP_ID));
                    steps.add(step);
                    previousActionName = actionName;
                }
            } catch (SQLException e) {
                LOGGER.error("There was a problem retrieving workflows for id {}", m_workflowID, e);
                throw e;
            }

            // No rows means no stored workflow, so null is returned rather than an empty workflow.
            return workflowName == null ? null : new Workflow(workflowName, steps, m_workflowID, createdTime);
        }
    }

    private static class GetWorkflowCountExtractor implements ResultSetExtractor<Integer> {
        private final String m_state;

        public GetWorkflowCountExtractor(String state) {
            m_state = state;
        }

        @Override
        public Integer extractData(ResultSet resultSet) throws SQLException {
            int workflowCount = 0;
            try {
                // Only the first row's "count" column is read. No row logs an error and yields 0.
                if (resultSet.next()) {
                    workflowCount = resultSet.getInt("count");
                } else {
                    LOGGER.error("Could not query the number of workflows in state {}", m_state);
                }
            } catch (SQLException e) {
                LOGGER.error("There was a problem retrieving workflow counts for state {}", m_state, e);
                throw e;
            }

            return workflowCount;
        }
    }

    /**
     * Zero updated rows is logged as a warning, not treated as an error.
     */
    private void updateWorkflowName(final UUID workflowID, final String workflowName) throws ServiceException {
        final String updateWorkflowNameSql = getSQL("update_workflow_name_by_uuid");
        final Map<String, Object> queryVars = new HashMap<>();

        queryVars.put(WORKFLOW_ID, workflowID);
        queryVars.put(WORKFLOW_NAME, workflowName);
        try {
            final int rowsUpdated = m_queryExecutor.update(updateWorkflowNameSql, queryVars);
            if (rowsUpdated == 0) {
                LOGGER.warn("Could not update the name of workflow {}; maybe it was deleted", workflowID);
            }
        } catch (Exception e) {
            LOGGER.error("Could not update workflow {} to name {}", workflowID, workflowName, e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Updates a workflow and its steps.
     *
     * @param updatedWorkflow This object must reference an ID of a workflow to update. All of its data will be used to update.
     */
    public void updateWorkflow(final Workflow updatedWorkflow) throws ServiceException {
        // Update the workflow name
        updateWorkflowName(updatedWorkflow.getID(), updatedWorkflow.getName());

        // First delete all child steps.
        final String workflowStepDeleteSql = getSQL("delete_workflow_steps");
        try {
            // This deletes first so the re-saved steps do not add to the old rows.
            m_queryExecutor.update(workflowStepDeleteSql, Collections.singletonMap(WORKFLOW_ID, updatedWorkflow.getID()));
            // Add all steps.
            saveWorkflowSteps(updatedWorkflow.getID(), updatedWorkflow.getSteps());
        } catch (Exception e) {
            LOGGER.error("Could not retrieve workflow ids", e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * This single mapper serves both writing and reading the JSON columns.
     */
    private ObjectMapper m_objectMapper = new ObjectMapper();

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowRepository.class);
    private static final String WORKFLOW_ID = "workflow_id";
    private static final String WORKFLOW_NAME = "workflow_name";
    private static final String WORKFLOW_STATE = "workflow_state";
    private static final String WORKFLOW_STATUS_ACTION = "workflow_status_action";
    private static final String WORKFLOW_STEP_INDEX = "workflow_step_index";
    private static final String WORKFLOW_STEP_ID = "workflow_step_id";
    private static final String SERVICE_TYPE = "service_type";
    private static final String SERVICE_NAME = "service_name";
    private static final String ACTION_NAME = "action_name";
    private static final String CONFIG_PARAMS = "config_params";
    private static final String FROM_DATE = "from_date";
    private static final String TO_DATE = "to_date";
    private static final String TIME_OCCURRED = "time_occurred";
}
