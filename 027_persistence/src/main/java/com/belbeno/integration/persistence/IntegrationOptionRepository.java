/*
 * Stores and loads integration options, each an ordered list of steps that pairs a service name
 * with an integration type and a configuration of typed properties, together with each option's
 * state and its latest status. All SQL is looked up by name in a query map parsed from a classpath
 * XML resource in the constructor. Saving goes through saveOrUpdateIntegrationOption, which checks
 * whether the option row exists and then either inserts it or updates its state and replaces all
 * its steps. Each step row is inserted, its database id is read back, and its properties are
 * stored as JSON next to their class name. Reading goes through getIntegrationOptionByUUID, whose
 * inner extractor rebuilds the steps and runs one more query per step to rebuild its
 * configuration. Service ids are looked up or inserted under a static lock shared by every
 * instance, and database errors are mostly rethrown as ServiceException.
 */
package com.belbeno.integration.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.query.IQueryLoader;
import com.belbeno.query.impl.parser.QueryMapXMLParser;
import com.belbeno.query.impl.parser.QueryParseException;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Instances keep no mutable state of their own; the only state shared between instances and
 * threads is the static LOCK used when resolving service ids.
 */
public class IntegrationOptionRepository {

    /**
     * The query map must parse here because every method reaches its SQL through getSQL and
     * m_queryLoader; a parse failure stops construction with QueryParseException.
     */
    public IntegrationOptionRepository(QueryExecutor queryExecutor) throws QueryParseException {
        m_queryExecutor = Objects.requireNonNull(queryExecutor);
        try {
            m_queryLoader =
                    new QueryMapXMLParser().parse(new InputStreamReader(
                                    getClass().getResourceAsStream("/com/belbeno/integration/persistence/integrationOption.xml"),
                            "US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            // The encoding exception is rewrapped, so the constructor only reports
            // QueryParseException to callers.
            throw new QueryParseException("The US-ASCII encoding was unsupported for integrationOption.xml", e);
        }
    }

    /**
     * Retrieves all the Integration Options in the database.
     * @return the integration options in the database
     * @throws ServiceException
     */
    public Collection<IntegrationOption> getAllIntegrationOptions() throws ServiceException {
        // One query collects the IDs, then each option is loaded separately: one query for its
        // steps plus one per step for its parameters. Three options of two steps each therefore
        // cost 1 + 3 × (1 + 2) = 10 queries.
        Collection<UUID> integrationOptionIDs = getIntegrationOptionIDs();
        // Duplicates are decided by IntegrationOption equality, and the set is sized from the ID
        // count so it does not grow during the loop.
        Collection<IntegrationOption> integrationOptions = new HashSet<IntegrationOption>(integrationOptionIDs.size());
        for (final UUID integrationOptionID : integrationOptionIDs) {
            IntegrationOption integrationOption = getIntegrationOptionByUUID(integrationOptionID);
            integrationOptions.add(integrationOption);
        }
        return integrationOptions;
    }

    /**
     * Retrieves all the integration options and their state in the database.
     * @return The integration options
     * @throws ServiceException
     */
    public Map<IntegrationOption, State> getAllIntegrationOptionsAndStates() throws ServiceException {
        Set<UUID> integrationOptionIDs = getIntegrationOptionIDs();
        Map<IntegrationOption, State> integrationOptionToStateMap = new HashMap<IntegrationOption, State>(integrationOptionIDs.size());
        for (final UUID integrationOptionID : integrationOptionIDs) {
            IntegrationOption integrationOption = getIntegrationOptionByUUID(integrationOptionID);
            // The state is read in a separate query after the option, so a missing state row puts
            // a null value into the map rather than failing.
            State state = getIntegrationOptionStateByUUID(integrationOptionID);
            integrationOptionToStateMap.put(integrationOption, state);
        }
        return integrationOptionToStateMap;
    }

    /**
     * Get all the integration options and their states using a particular service.
     * @param serviceName The service name
     * @return The integration options using the service
     * @throws ServiceException
     */
    public Map<IntegrationOption, State> getIntegrationOptionsAndStatesUsingService(String serviceName) throws ServiceException {
        Objects.requireNonNull(serviceName, "Service name must not be null");
        // The IDs are already a set, so an option whose steps use the same service several times
        // is loaded only once.
        Set<UUID> integrationOptionIDs = getIntegrationOptionIDsUsingService(serviceName);
        Map<IntegrationOption, State> integrationOptionToStateMap = new HashMap<>(integrationOptionIDs.size());
        for (final UUID integrationOptionID : integrationOptionIDs) {
            IntegrationOption integrationOption = getIntegrationOptionByUUID(integrationOptionID);
            State state = getIntegrationOptionStateByUUID(integrationOptionID);

            integrationOptionToStateMap.put(integrationOption, state);
        }

        return integrationOptionToStateMap;
    }

    /**
     * Retrieve integration UUIDs all associated with a particular service.
     * @param serviceName The service name
     * @return The integration option IDs
     * @throws ServiceException
     */
    private Set<UUID> getIntegrationOptionIDsUsingService(String serviceName) throws ServiceException {
        try {
            final String integrationOptionIDsQuery = getSQL("select_integration_option_ids_using_service");

            // The service name is the only bind parameter, under the same key that names the
            // service column elsewhere in this class.
            final Map<String, Object> params = Collections.singletonMap(SERVICE_NAME, serviceName);

            return m_queryExecutor.query(integrationOptionIDsQuery, params, new ResultSetExtractor<Set<UUID>>() {
                @Override
                public Set<UUID> extractData(ResultSet resultSet) throws SQLException {
                    // Repeated IDs from the result rows collapse into one entry. For example, two
                    // steps of one option that use this service yield a single ID.
                    Set<UUID> integrationOptionIDs = new HashSet<UUID>();
                    while (resultSet.next()) {
                        UUID integrationOptionID = UUID.fromString(resultSet.getString(INTEGRATION_OPTION_ID));
                        integrationOptionIDs.add(integrationOptionID);
                    }
                    return integrationOptionIDs;
                }
            });
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Updates the state of an integration option.
     * @param integrationOptionID The ID of the integration option to update
     * @param state The new state
     * @throws ServiceException
     */
    public void updateIntegrationOptionStateByUUID(UUID integrationOptionID, State state) throws ServiceException {
        Objects.requireNonNull(integrationOptionID, "The integration option id cannot be null");
        Objects.requireNonNull(state, "The state cannot be null");
        final String updateState = getSQL("update_integration_option_state_by_uuid");
        final Map<String, Object> queryVars = new HashMap<>();
        queryVars.put(INTEGRATION_OPTION_ID, integrationOptionID);
        // The enum name is what getIntegrationOptionStateByUUID later passes to State.valueOf, so
        // renaming a State constant makes stored rows with the old name unreadable.
        queryVars.put(INTEGRATION_OPTION_STATE, state.name());

        try {
            int rowsUpdated = m_queryExecutor.update(updateState, queryVars);
            // An update that matches no row is only logged, so callers get no error when the
            // option is gone.
            if (rowsUpdated == 0) {
                LOGGER.warn("Could not update the state of integration option {}; maybe it was deleted", integrationOptionID);
            }
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Persist an integration option - the steps comprising it and their configurations - along with its state in the database.
     * @param integrationOption The integration option
     * @param state The state of the integration option
     * @throws ServiceException
     */
    public void saveOrUpdateIntegrationOption(IntegrationOption integrationOption, State state) throws ServiceException {
        Objects.requireNonNull(integrationOption, "The integration option cannot be null");
        Objects.requireNonNull(state, "The state cannot be null");
        final String integrationOptionExistsSQL = getSQL("integration_option_exists");
        final Map<String, UUID> params = new HashMap<>();
        params.put(INTEGRATION_OPTION_ID, integrationOption.getID());
        Boolean alreadyExists = null;
        try {
            // Existence means only that the query returned at least one row; the columns are not
            // read.
            alreadyExists = m_queryExecutor.query(integrationOptionExistsSQL, params, new ResultSetExtractor<Boolean>() {
                @Override
                public Boolean extractData(ResultSet resultSet) throws SQLException {
                    return resultSet.next();
                }
            });
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }

        // This choice decides between a plain insert and an update that deletes and re-creates
        // every step of the option.
        if (alreadyExists) {
            updateIntegrationOption(integrationOption, state);
        } else {
            saveIntegrationOption(integrationOption, state);
        }
    }

    /**
     * Inserts the option row first and then its steps, because the step rows carry the option's
     * ID. Any failure, including a ServiceException from the steps, is wrapped again as a
     * ServiceException.
     */
    private void saveIntegrationOption(IntegrationOption integrationOption, State state) throws ServiceException {
        final Map<String, Object> queryVars = new HashMap<>();
        queryVars.put(INTEGRATION_OPTION_ID, integrationOption.getID());
        queryVars.put(INTEGRATION_OPTION_STATE, state.name());

        final String integrationOptionSQL = getSQL("save_integration_option");
        try {
            m_queryExecutor.update(integrationOptionSQL, queryVars);

            saveIntegrationOptionSteps(integrationOption.getID(), integrationOption.getSteps());
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * The loop position i is stored as the step index, so steps saved in list order 0, 1, 2 keep
     * that order in the database.
     */
    private void saveIntegrationOptionSteps(UUID integrationOptionID, List<Step> steps) throws ServiceException {
        final String stepSQL = getSQL("save_integration_option_step");
        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            final Map<String, Object> stepQueryVars = new HashMap<>();
            stepQueryVars.put(INTEGRATION_OPTION_ID, integrationOptionID);
            stepQueryVars.put(INTEGRATION_OPTION_STEP_ID, step.getUUID());
            // Resolving the service id may insert a new service row under the static lock before
            // the step row refers to it.
            stepQueryVars.put(SERVICE_ID, getServiceID(step.getServiceName()));
            stepQueryVars.put(INTEGRATION_OPTION_STEP_INDEX, i);
            stepQueryVars.put(INTEGRATION_TYPE_NAME, step.getStepConfiguration().getTypeName());

            // the step row must exist before its database id can be looked up
            m_queryExecutor.update(stepSQL, stepQueryVars);
            // If the step row cannot be found, getStepID throws ServiceException and the remaining
            // steps are not saved.
            final int stepID = getStepID(step.getUUID());

            try {
                saveIntegrationOptionStepParams(stepID, step.getStepConfiguration().getConfigurationParams());
            } catch (JsonProcessingException e) {
                // The JSON failure is logged with the offending parameters before being wrapped,
                // since the wrapped ServiceException carries only the cause.
                LOGGER.error("Cannot save the step params {}", step.getStepConfiguration().getConfigurationParams(), e);
                throw new ServiceException(e);
            }
        }
    }

    /**
     * Stores one row per configuration property. The value is written as JSON, and its runtime
     * class name is stored so that getPropertyValue can load that class and deserialise the JSON
     * back into the same IDataValue type.
     */
    private void saveIntegrationOptionStepParams(int stepID, ObjectData params) throws JsonProcessingException {
        final String paramSQL = getSQL("save_step_param");
        Map<String, IDataValue> properties = params.getAllProperties();
        for (Map.Entry<String, IDataValue> propertyEntry : properties.entrySet()) {
            final Map<String, Object> paramVars = new HashMap<>();
            String propertyName = propertyEntry.getKey();
            String propertyValue = m_mapper.writeValueAsString(propertyEntry.getValue());
            // The stored type is taken from the value's runtime class, not the declared IDataValue
            // type, so subclasses round-trip as themselves.
            String propertyType = propertyEntry.getValue().getClass().getCanonicalName();

            paramVars.put(STEP_ID, stepID);
            paramVars.put("property_name", propertyName);
            paramVars.put("property_type", propertyType);
            paramVars.put("property_value", propertyValue);

            m_queryExecutor.update(paramSQL, paramVars);
        }
    }

    /**
     * Looks up a service's database id and inserts the service when none exists. The lookup and
     * insert happen under one lock, so two threads in this JVM cannot both miss the row and both
     * insert it. The lock must be reentrant because insertService calls back into this method
     * while the lock is still held.
     */
    private int getServiceID(final String serviceName) throws ServiceException {
        final String serviceIDSQL = getSQL("get_service_id");
        final Map<String, String> params = new HashMap<>();
        params.put(SERVICE_NAME, serviceName);
        // Zero stands for no service row; the extractor also returns 0 when the query yields no
        // rows.
        int serviceID = 0;
        try {
            LOCK.lock();
            serviceID = m_queryExecutor.query(serviceIDSQL, params, new ResultSetExtractor<Integer>() {
                @Override
                public Integer extractData(ResultSet resultSet) throws SQLException {
                    if (resultSet.next()) {
                        return resultSet.getInt(SERVICE_ID);
                    } else {
                        return 0;
                    }
                }
            });

            // A missing service, signalled by 0 from the extractor, is inserted and its id re-read
            // in the same locked section.
            if (serviceID <= 0) {
                // insert the service and get its ID
                // do this in the same lock
                LOGGER.info("inserting the service {}", serviceName);
                serviceID = insertService(serviceName);
            }
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        } finally {
            // The unlock sits in finally so a failed query or insert cannot leave the fair lock
            // held for other threads.
            LOCK.unlock();
        }
        return serviceID;
    }

    /**
     * Exactly one inserted row is expected. The new id is then fetched through getServiceID, which
     * re-enters the lock this thread already holds; any failure comes back wrapped as
     * ServiceException.
     */
    private int insertService(String serviceName) throws ServiceException {
        final Map<String, String> queryVars = Collections.singletonMap(SERVICE_NAME, serviceName);

        final String serviceSQL = getSQL("save_service");

        try {
            int rowsUpdated = m_queryExecutor.update(serviceSQL, queryVars);
            if (rowsUpdated != 1) {
                throw new ServiceException("Could not insert service " + serviceName + " into the database");
            }
            return getServiceID(serviceName);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Returns the generated database id for a step UUID. A missing row makes the extractor throw
     * IllegalArgumentException, which is caught together with DataAccessException and rewrapped as
     * ServiceException.
     */
    private int getStepID(final UUID stepUUID) throws ServiceException {
        final String stepIDSQL = getSQL("get_step_id");
        final Map<String, UUID> params = new HashMap<>();
        params.put(INTEGRATION_OPTION_STEP_ID, stepUUID);
        int stepID = 0;
        try {
            stepID = m_queryExecutor.query(stepIDSQL, params, new ResultSetExtractor<Integer>() {
                @Override
                public Integer extractData(ResultSet resultSet) throws SQLException {
                    if (resultSet.next()) {
                        return resultSet.getInt(STEP_ID);
                    } else {
                        throw new IllegalArgumentException("Cannot retrieve the step id for step uuid " + stepUUID);
                    }
                }
            });
        } catch (DataAccessException | IllegalArgumentException e) {
            throw new ServiceException(e.getMessage(), e);
        }

        return stepID;
    }

    /**
     * Updates the state, then deletes the option's steps and inserts the current step list again.
     * This means steps removed from the option disappear, and every saved step gets a freshly
     * generated database id.
     */
    private void updateIntegrationOption(IntegrationOption integrationOption, State state) throws ServiceException {
        updateIntegrationOptionStateByUUID(integrationOption.getID(), state);
        final String stepDeleteSQL = getSQL("delete_steps");

        try {
            m_queryExecutor.update(stepDeleteSQL, Collections.singletonMap(INTEGRATION_OPTION_ID, integrationOption.getID()));
            saveIntegrationOptionSteps(integrationOption.getID(), integrationOption.getSteps());
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Get an integration option's steps and their configuration using the integration option's unique ID.
     * @param integrationOptionID The integration option's uuid
     * @return The integration option
     * @throws ServiceException
     */
    public IntegrationOption getIntegrationOptionByUUID(UUID integrationOptionID) throws ServiceException {
        // Always returns an option object: when no step rows exist, the extractor returns an
        // option with an empty step list rather than null.
        Objects.requireNonNull(integrationOptionID, "integration option id cannot be null");
        final String sql = getSQL("select_integration_option_steps");

        final Map<String, UUID> params = new HashMap<>();
        params.put(INTEGRATION_OPTION_ID, integrationOptionID);

        try {
            return m_queryExecutor.query(sql, params, new GetIntegrationOptionByUUIDExtractor(integrationOptionID));
        } catch (RuntimeException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Get an integration option's state using the integration option's UUID.
     * @param integrationOptionID The integration option's UUID
     * @return The integration option's state
     * @throws ServiceException
     */
    public State getIntegrationOptionStateByUUID(UUID integrationOptionID) throws ServiceException {
        Objects.requireNonNull(integrationOptionID, "integration option id cannot be null");
        final String sql = getSQL("select_state");

        final Map<String, UUID> params = new HashMap<>();
        params.put(INTEGRATION_OPTION_ID, integrationOptionID);

        try {
            return m_queryExecutor.query(sql, params, new ResultSetExtractor<State>() {
                @Override
                public State extractData(ResultSet resultSet) throws SQLException {
                    // Only the first row is used; no row yields null, and text that does not match
                    // a State constant makes valueOf throw, which is wrapped below.
                    if (resultSet.next()) {
                        String stateString = resultSet.getString(INTEGRATION_OPTION_STATE);
                        return State.valueOf(stateString);
                    } else {
                        return null;
                    }
                }
            });
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Delete an integration option from the database.
     * @param integrationOptionID The ID of the integration option
     * @return <code>true</code> if there was an integration option to delete
     * @throws ServiceException
     */
    public boolean deleteIntegrationOption(UUID integrationOptionID) throws ServiceException {
        final String sql = getSQL("delete_integration_option");

        final Map<String, UUID> params = new HashMap<>();
        params.put(INTEGRATION_OPTION_ID, integrationOptionID);

        try {
            int rowsDeleted = m_queryExecutor.update(sql, params);
            // True when at least one row was deleted, so deleting an unknown ID returns false
            // instead of failing.
            return rowsDeleted > 0;
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Saves or updates the latest status for an integration option.
     * @param status The status to store
     * @throws ServiceException
     */
    public void saveOrUpdateStatus(IntegrationTypeStatus status) throws ServiceException {
        // first, see if there is already a record for this integration option id
        // then, update or save the status data

        final String statusExistsSQL = getSQL("status_exists");
        final Map<String, UUID> params = new HashMap<>();
        params.put(INTEGRATION_OPTION_ID, status.getIntegrationOptionID());
        Boolean alreadyExists = null;
        try {
            // Here existence needs both a row and a true "exists" column, unlike the row-only
            // check in saveOrUpdateIntegrationOption.
            alreadyExists = m_queryExecutor.query(statusExistsSQL, params, new ResultSetExtractor<Boolean>() {
                @Override
                public Boolean extractData(ResultSet resultSet) throws SQLException {
                    return resultSet.next() && resultSet.getBoolean("exists");
                }
            });
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }

        String messageArguments = null;
        if (status.getMessageArguments() != null) {
            try {
                // A serialisation failure is only logged, and the status is then stored with null
                // message arguments.
                messageArguments = m_mapper.writeValueAsString(status.getMessageArguments());
            } catch (JsonProcessingException e) {
                LOGGER.error("Could not marshal {} to json", status.getMessageArguments());
            }
        }

        final Map<String, Object> queryVars = new HashMap<>();
        queryVars.put(INTEGRATION_OPTION_ID, status.getIntegrationOptionID());
        queryVars.put(SERVICE_NAME, status.getServiceName());
        queryVars.put("integration_type", status.getIntegrationTypeName());
        // Code and context are stored via toString and read back with valueOf in
        // RetrieveStatusExtractor, so toString must return the constant's name.
        queryVars.put("status_code", status.getCode().toString());
        queryVars.put("status_context", status.getContext().toString());
        queryVars.put("message_key", status.getMessageKey());
        queryVars.put("message_arguments", messageArguments);

        String updateStatusSQL = null;
        // The same parameter map serves both the update and the insert statement, so both queries
        // bind the same named parameters.
        if (alreadyExists) {
            updateStatusSQL = getSQL("update_integration_option_status");
        } else {
            updateStatusSQL = getSQL("save_integration_option_status");
        }

        try {
            m_queryExecutor.update(updateStatusSQL, queryVars);
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Removes the status data for an integration option.
     * @param integrationOptionID The ID of the integration option
     * @throws ServiceException
     */
    public void removeStatus(UUID integrationOptionID) throws ServiceException {
        final String deleteSQL = getSQL("delete_integration_option_status");
        // No row to delete is not an error; the update count is ignored.
        final Map<String, UUID> params = Collections.singletonMap(INTEGRATION_OPTION_ID, integrationOptionID);
        try {
            m_queryExecutor.update(deleteSQL, params);
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Retrieves the status data for an integration option.
     * @param integrationOptionID The ID of the integration option
     * @return The status, or <code>null</code> if there is none
     * @throws ServiceException
     */
    public IntegrationTypeStatus retrieveStatus(UUID integrationOptionID) throws ServiceException {
        try {
            final String statusQuery = getSQL("select_integration_option_status");
            final Map<String, UUID> params = Collections.singletonMap(INTEGRATION_OPTION_ID, integrationOptionID);

            // Returns null when there is no status row for the option, as decided by
            // RetrieveStatusExtractor.
            return m_queryExecutor.query(statusQuery, params, new RetrieveStatusExtractor(integrationOptionID));
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Retrieves all the unique ID of all the integration options in the
     * database.
     *
     * @return a collection of integration options IDs in the database
     * @throws ServiceException
     */
    public Set<UUID> getIntegrationOptionIDs() throws ServiceException {
        try {
            final String integrationOptionIDsQuery = getSQL("select_integration_option_ids");

            return m_queryExecutor.query(integrationOptionIDsQuery, Parameters.noParams(), new ResultSetExtractor<Set<UUID>>() {
                @Override
                public Set<UUID> extractData(ResultSet resultSet) throws SQLException {
                    Set<UUID> integrationOptionIDs = new HashSet<UUID>();
                    while (resultSet.next()) {
                        // Each ID column is parsed with UUID.fromString, and a value that is not a
                        // UUID string throws IllegalArgumentException.
                        UUID integrationOptionID = UUID.fromString(resultSet.getString(INTEGRATION_OPTION_ID));
                        integrationOptionIDs.add(integrationOptionID);
                    }
                    return integrationOptionIDs;
                }
            });
        } catch (DataAccessException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Deletes all the rows from the integration repository.
     * @return The number of rows deleted
     * @throws SQLException
     */
    @VisibleForTesting
    int deleteAll() throws SQLException {
        final String sql = getSQL("delete_all_integration_options");
        return m_queryExecutor.update(sql, Parameters.noParams());
    }

    /**
     * The ResultSetExtractor for getting the IntegrationTypeStatus from the database
     * result where the integration option id was known.
     *
     */
    private class RetrieveStatusExtractor implements ResultSetExtractor<IntegrationTypeStatus> {
        /**
         * Kept because the result rows do not carry the option ID back, and the rebuilt status
         * needs it.
         */
        private final UUID m_integrationOptionID;

        /**
         * Constructor
         * @param integrationOptionID The unique ID of the integration entry
         */
        public RetrieveStatusExtractor(UUID integrationOptionID) {
            m_integrationOptionID = integrationOptionID;
        }

        @Override
        public IntegrationTypeStatus extractData(ResultSet resultSet) throws SQLException {
            // Only the first row is read; any further rows are ignored.
            if (resultSet.next()) {
                String serviceName = resultSet.getString(SERVICE_NAME);
                String integrationTypeName = resultSet.getString("integration_type");
                Status.StatusCode statusCode = Status.StatusCode.valueOf(resultSet.getString("status_code"));
                Status.StatusContext statusContext = Status.StatusContext.valueOf(resultSet.getString("status_context"));
                String messageKey = resultSet.getString("message_key");
                String messageArgumentsJson = resultSet.getString("message_arguments");

                Object[] messageArguments = null;
                if (messageArgumentsJson != null) {
                    try {
                        // new Object[0].getClass() is Object[].class, so Jackson reads the JSON
                        // array into a plain Object array. A read failure leaves the arguments
                        // null and only logs.
                        messageArguments = m_mapper.readValue(messageArgumentsJson, new Object[0].getClass());
                    } catch (IOException e) {
                        LOGGER.error("Could not unmarshal message arguments");
                    }
                }

                return new IntegrationTypeStatus(serviceName, integrationTypeName, m_integrationOptionID, statusCode, statusContext,
                        messageKey, messageArguments);
            } else {
                return null;
            }
        }
    }

    /**
     * The Extractor for retrieving an integration option by its UUID.
     */
    private class GetIntegrationOptionByUUIDExtractor implements ResultSetExtractor<IntegrationOption> {
        /**
         * Kept for the rebuilt option and for each StepConfiguration, since the step rows are
         * matched by this ID.
         */
        private UUID m_integrationOptionID;

        /**
         * Constructor
         * @param integrationOptionID The unique ID of the integration option
         */
        public GetIntegrationOptionByUUIDExtractor(UUID integrationOptionID) {
            m_integrationOptionID = integrationOptionID;
        }

        @Override
        public IntegrationOption extractData(ResultSet resultSet) throws SQLException {
            List<Step> steps = new ArrayList<Step>();

            // Holds the type name of the preceding row, and stays null for the first step. With
            // types A, B, C the previous names become null, A, B, so the chaining is only
            // meaningful when the query returns rows in step order.
            String previousTypeName = null;

            while (resultSet.next()) {
                String integrationTypeName = resultSet.getString(INTEGRATION_TYPE_NAME);
                UUID stepID = UUID.fromString(resultSet.getString(INTEGRATION_OPTION_STEP_ID));
                // The numeric database id, not the UUID, is the key used by the per-step parameter
                // query.
                int databaseStepID = resultSet.getInt(STEP_ID);
                String serviceName = resultSet.getString(SERVICE_NAME);

                // The nested query runs while the outer result set is still being read, one query
                // per step row.
                StepConfiguration stepConfiguration = getStepConfiguration(integrationTypeName, previousTypeName, databaseStepID);
                Step step = new Step(serviceName, stepConfiguration, stepID);
                steps.add(step);

                previousTypeName = integrationTypeName;
            }

            // The step list comes from the rows and the ID from the constructor argument; no name
            // is read from the database.
            return new IntegrationOption("", steps, m_integrationOptionID);
        }

        private StepConfiguration getStepConfiguration(String integrationTypeName, String previousTypeName, int databaseStepID) {
            final String stepConfigurationQuery = getSQL("select_integration_option_step_params");
            final Map<String, Integer> params = Collections.singletonMap(STEP_ID, databaseStepID);

            // Rebuilds the step's properties into an ObjectData; a step with no parameter rows
            // gets an empty one.
            ObjectData configParams = m_queryExecutor.query(stepConfigurationQuery, params, new ResultSetExtractor<ObjectData>() {
                @Override
                public ObjectData extractData(ResultSet resultSet) throws SQLException {
                    Map<String, IDataValue> configParams = new HashMap<>();
                    while (resultSet.next()) {
                        String propertyName = resultSet.getString("property_name");
                        String propertyType = resultSet.getString("property_type");
                        String propertyValueJson = resultSet.getString("property_value");
                        IDataValue propertyValue = getPropertyValue(propertyType, propertyValueJson);

                        // A single property that cannot be deserialised discards the whole
                        // configuration, so StepConfiguration receives null instead of a partial
                        // map.
                        if (propertyValue == null) {
                            return null;
                        }

                        configParams.put(propertyName, propertyValue);
                    }
                    return new ObjectData("params", configParams);
                }
            });

            return new StepConfiguration(m_integrationOptionID, integrationTypeName, previousTypeName, configParams);
        }

        /**
         * Loads the class named in the stored type column and lets Jackson deserialise the JSON
         * into it. An unknown class or bad JSON is logged and returns null. A loaded class that is
         * not an IDataValue throws ClassCastException, which getIntegrationOptionByUUID wraps.
         */
        private IDataValue getPropertyValue(String propertyType, String propertyValueJson) {
            try {
                Class propertyClass = Class.forName(propertyType);
                return (IDataValue) m_mapper.readValue(propertyValueJson, propertyClass);
            } catch (ClassNotFoundException | IOException e) {
                LOGGER.error("Cannot unmarshal class {}", propertyType, e);
                return null;
            }
        }
    }

    /**
     * Every SQL statement goes through this lookup, so the names passed in must match entries in
     * the XML query map.
     */
    private String getSQL(String queryName) {
        return m_queryLoader.get(queryName).getQuery();
    }

    private final IQueryLoader m_queryLoader;
    private final QueryExecutor m_queryExecutor;
    /**
     * One mapper serves both writing and reading, so property values and message arguments are
     * serialised and deserialised with the same settings.
     */
    private final ObjectMapper m_mapper = new ObjectMapper();
    /**
     * Static, so all repositories in the JVM serialise service inserts. Fair, so waiting threads
     * acquire it in arrival order.
     */
    private static final Lock LOCK = new ReentrantLock(true);
    private static final Logger LOGGER = LoggerFactory.getLogger(IntegrationOptionRepository.class);

    /**
     * These constants double as bind-parameter names and result-column names;
     * INTEGRATION_OPTION_ID, for example, is bound in queries and read back with getString.
     */
    private static final String INTEGRATION_OPTION_ID = "integration_option_id";
    private static final String INTEGRATION_OPTION_STATE = "integration_option_state";
    private static final String INTEGRATION_OPTION_STEP_INDEX = "integration_option_step_index";
    private static final String INTEGRATION_OPTION_STEP_ID = "integration_option_step_id";
    private static final String STEP_ID = "step_id";
    private static final String SERVICE_NAME = "service_name";
    private static final String SERVICE_ID = "service_id";
    private static final String INTEGRATION_TYPE_NAME = "integration_type_name";
}
