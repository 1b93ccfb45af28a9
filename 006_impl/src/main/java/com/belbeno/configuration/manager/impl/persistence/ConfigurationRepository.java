/*
 * Stores and reads service configurations through named SQL queries, which are parsed once from an
 * XML resource and run by the injected QueryExecutor. Saving finds or creates the service row and
 * inserts a configuration row when the ID is not positive. It then rewrites the enabled flag and
 * the name, and replaces the whole property set, storing each property as JSON together with its
 * concrete class name. Reads issue one query per field and rebuild each property by loading that
 * class and parsing its JSON. Every statement's text is looked up by name through getSQL in the
 * loaded query file.
 */
package com.belbeno.configuration.manager.impl.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

public class ConfigurationRepository {
    /**
     * A null executor is rejected at once. The query file is parsed here, so a parse error fails
     * construction rather than a later call.
     */
    public ConfigurationRepository(QueryExecutor queryExecutor) throws QueryParseException {
        m_queryExecutor = Objects.requireNonNull(queryExecutor, "The query executor cannot be null");
        try {
            // Because the file is decoded as US-ASCII, the query text must contain only ASCII
            // characters to be read as written.
            m_queryLoader = new QueryMapXMLParser().parse(new InputStreamReader(getClass().getResourceAsStream("/com/belbeno/configuration/queries/configuration-queries.xml"), "US-ASCII"));
        } catch(UnsupportedEncodingException uee) {
            // The checked encoding exception is rewrapped as QueryParseException, so construction
            // throws only one kind of checked exception.
            throw new QueryParseException("The US-ASCII encoding was not supported for workflow-service-property-queries.xml", uee);
        }
    }

    /**
     * Runs the service lookup, the insert and the update in one transaction that rolls back on any
     * exception. For example, a configuration with ID 0 is inserted and gets a generated ID such
     * as 17. That ID is written back onto the passed object before updateConfiguration uses it,
     * and 17 is returned.
     */
    @Transactional(rollbackFor = Exception.class)
    public int saveOrUpdateConfiguration(ServiceConfiguration serviceConfiguration) throws ServiceException {
        // The service row is resolved first because the configuration insert needs its service_id.
        int serviceID = getServiceID(serviceConfiguration.getServiceName());
        // A non-positive ID marks a configuration that has never been stored, so 0 and -1 both
        // lead to an insert.
        if(serviceConfiguration.getConfigID() <= 0) {
            int configID = addConfiguration(serviceID, serviceConfiguration.getConfigName(), serviceConfiguration.isEnabled());
            // Changes the caller's object so that the update below targets the new row.
            serviceConfiguration.setConfigID(configID);
        }
        // Also runs right after an insert, because the insert writes only service, name and
        // enabled flag, and properties are written only here.
        updateConfiguration(serviceConfiguration);
        return serviceConfiguration.getConfigID();
    }

    /**
     * Expects a config ID that refers to a stored row. It sets the enabled flag and the name, then
     * deletes and reinserts every property.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateConfiguration(ServiceConfiguration serviceConfiguration) throws ServiceException {
        updateConfigurationIsEnabled(serviceConfiguration.getConfigID(), serviceConfiguration.isEnabled());
        updateConfigurationName(serviceConfiguration.getConfigID(), serviceConfiguration.getConfigName());
        
        //Override config properties only on save; make sure that at save,
        //either config properties are updated or are purged.
        deleteConfigurationProperties(serviceConfiguration.getConfigID());

        // The insert statement is fetched once and reused for each property.
        String sql = getSQL("insert_configuration_property");
        for(Map.Entry<String, IDataValue> property : serviceConfiguration.getConfigurationAttributes().getAllProperties().entrySet()) {
            String propertyName = property.getKey();
            IDataValue value = property.getValue();
            String propertyValue;
            try {
                // If a value cannot be serialized, a ServiceException is thrown, and rollbackFor
                // undoes the property delete made earlier in the transaction.
                propertyValue = m_objectMapper.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                throw new ServiceException("Could not marshal "+value+" into json", e);
            }
            // The runtime class name is stored beside the JSON because ConfigPropertyExtractor
            // needs a concrete class to parse it back; the IDataValue interface alone would not
            // do.
            String propertyType = value.getClass().getTypeName();
            Parameters params = Parameters.params()
                    .set(CONFIG_ID, serviceConfiguration.getConfigID())
                    .set("property_name", propertyName)
                    .set("property_type", propertyType)
                    .set("property_value", propertyValue);
            m_queryExecutor.update(sql, params);
        }
    }
    
    /**
     * Writes only the validity flag and the state message; name, enabled flag and properties are
     * left untouched.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateConfigurationValidity(int configID, boolean isValid, String stateMessage) throws ServiceException {
    	String sql = getSQL("update_configuration_validity");
    	Parameters parameters = Parameters.params()
    			.set(CONFIG_ID, configID)
    			.set(IS_VALID, isValid)
    			.set(STATE_MESSAGE, stateMessage);
    	m_queryExecutor.update(sql, parameters);
    }

    /**
     * The service-name lookup doubles as an existence check: null means no row exists for the ID,
     * so null is returned before any other query runs.
     */
    public ServiceConfiguration getConfiguration(int configID) {
        String serviceName = getServiceName(configID);
        if(serviceName == null) {return null;}

        // If one of these later lookups finds no row, it logs the fact and yields null for the
        // name or state message, or false for the flags.
        String configName = getConfigName(configID);
        ObjectData configProperties = getConfigProperties(configID);
        boolean isEnabled = getConfigurationIsEnabled(configID);
        boolean isValid = getConfigIsValid(configID);
        String stateMessage = getConfigStateMessage(configID);

        return new ServiceConfiguration(serviceName, configID, configName, configProperties, isEnabled, isValid, stateMessage);
    }

    /**
     * Collects the IDs for the service, then loads each one with getConfiguration, so an unknown
     * service gives an empty set. Results go into a HashSet, so order is lost and duplicates
     * follow ServiceConfiguration's equals. If a row vanishes between the two steps,
     * getConfiguration returns null and that null is added.
     */
    public Collection<ServiceConfiguration> getConfigurations(String serviceName) {
        Collection<Integer> configIDsForThisService = getConfigIDsForThisService(serviceName);
        Collection<ServiceConfiguration> configsForThisService = new HashSet<>(configIDsForThisService.size());
        for(Integer configID : configIDsForThisService) {
            configsForThisService.add(getConfiguration(configID));
        }
        return configsForThisService;
    }

    /**
     * Runs one ID query per service name plus six queries per configuration. A service with no
     * configurations adds nothing.
     */
    public Collection<ServiceConfiguration> getAllConfigurations() {
        Collection<String> serviceNames = getAllServiceNames();
        Collection<ServiceConfiguration> allConfigs = new HashSet<>();
        
        for(String serviceName : serviceNames) {
            Collection<Integer> configIDsForThisService = getConfigIDsForThisService(serviceName);
            for(Integer configID : configIDsForThisService) {
                allConfigs.add(getConfiguration(configID));
            }
        }
        
        return allConfigs;
    }
    
    /**
     * Runs the delete without checking that the ID exists and without a transaction annotation.
     */
    public void deleteConfiguration(int configID) {
        String sql = getSQL("delete_configuration");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID);
        m_queryExecutor.update(sql, parameters);
    }
    
    /**
     * Clears every configuration with one parameterless query. It is package-private so that tests
     * in the same package can reset state.
     */
    @VisibleForTesting
    void deleteAllConfigurations() {
        String sql = getSQL("delete_all_configurations");
        m_queryExecutor.update(sql, Parameters.noParams());
    }

    /**
     * Inserts the row with a key holder and returns the generated config_id from the keys map.
     */
    private int addConfiguration(int serviceID, String configName, boolean isEnabled) {
        String sql = getSQL("insert_configuration");
        Parameters parameters = Parameters.params().set("service_id", serviceID).set(CONFIG_NAME, configName).set("is_enabled", isEnabled);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        m_queryExecutor.update(sql, parameters, keyHolder);

        // The key is read by the name "config_id" and cast to Long, so the driver must report it
        // under that name and type. intValue wraps for IDs above Integer.MAX_VALUE.
        Long generatedConfigID = (Long)(keyHolder.getKeys().get(CONFIG_ID));
        return generatedConfigID.intValue();
    }


    /**
     * Returns null when the configuration ID has no row, which getConfiguration treats as not
     * found.
     */
    private String getServiceName(int configID) {
        String sql = getSQL("select_service_name");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID);

        return m_queryExecutor.query(sql, parameters, new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet resultSet) throws SQLException {
                // Only the first row is read; any later rows are ignored.
                if(!resultSet.next()) {return null;}
                return resultSet.getString(SERVICE_NAME);
            }
        });
    }


    private String getConfigName(int configID) {
        String sql = getSQL("select_config_name");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID);
        
        return m_queryExecutor.query(sql, parameters, new ResultSetExtractor<String>() {
            @Override
            public String extractData(ResultSet resultSet) throws SQLException {
                if(!resultSet.next()) {
                    LOGGER.error("Unable to fetch name for configuration {}.", configID);
                    return null;
                }
                return resultSet.getString(CONFIG_NAME);
            }
        });
    }


    /**
     * A missing row is logged and returns false, so callers cannot tell a disabled configuration
     * from an absent one.
     */
    private boolean getConfigurationIsEnabled(int configID) {
        String sql = getSQL("select_configuration_is_enabled");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID);
        
        return m_queryExecutor.query(sql, parameters, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet resultSet) throws SQLException {
                if(!resultSet.next()) {
                    LOGGER.error("Unable to fetch 'enabled' for configuration {}.", configID);
                    return false;
                }
                return resultSet.getBoolean("enabled");
            }
        });
    }
    
    /**
     * Follows the same pattern as getConfigurationIsEnabled but reads the is_valid column; a
     * missing row again gives false.
     */
    private boolean getConfigIsValid(int configID) {
        String sql = getSQL("select_configuration_is_valid");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID);
        
        return m_queryExecutor.query(sql, parameters, new ResultSetExtractor<Boolean>() {
            @Override
            public Boolean extractData(ResultSet resultSet) throws SQLException {
                if(!resultSet.next()) {
                    LOGGER.error("Unable to fetch validity for configuration {}.", configID);
                    return false;
                }
                return resultSet.getBoolean(IS_VALID);
            }
        });
    }
    
    /**
     * A missing row gives null, and a stored SQL NULL also comes back as null from getString, so
     * callers cannot tell the two apart.
     */
    private String getConfigStateMessage(int configID) {
        String sql = getSQL("select_configuration_state_message");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID);
        
        return m_queryExecutor.query(sql, parameters, new ResultSetExtractor<String>() {
			@Override
			public String extractData(ResultSet resultSet) throws SQLException {
                if(!resultSet.next()) {
                    LOGGER.error("Unable to fetch state message for configuration {}.", configID);
                    return null;
                }
				return resultSet.getString(STATE_MESSAGE);
			}
		});
    }


    /**
     * Used only by updateConfiguration, to write the flag of an existing row.
     */
    private void updateConfigurationIsEnabled(int configID, boolean isEnabled) {
        String sql = getSQL("update_configuration_is_enabled");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID).set("is_enabled", isEnabled);
        m_queryExecutor.update(sql, parameters);
    }

    /**
     * Used only by updateConfiguration, alongside the enabled-flag update.
     */
    private void updateConfigurationName(int configID, String configName) {
        String sql = getSQL("update_configuration_name");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID).set(CONFIG_NAME, configName);
        m_queryExecutor.update(sql, parameters);
    }


    /**
     * Runs the parameterless select_services query and gathers the names into a set, so repeated
     * names collapse to one.
     */
    private Collection<String> getAllServiceNames() {
        String sql = getSQL("select_services");
        return m_queryExecutor.query(sql, new ResultSetExtractor<Collection<String>>() {
            @Override
            public Collection<String> extractData(ResultSet resultSet) throws SQLException {
                Collection<String> serviceNames = new HashSet<>();
                while(resultSet.next()) {
                    String serviceName = resultSet.getString(SERVICE_NAME);
                    serviceNames.add(serviceName);
                }
                return serviceNames;
            }
        });
    }
    
    /**
     * Binds the service name through a single-entry map instead of Parameters. IDs come back as a
     * set, so duplicates are dropped.
     */
    private Collection<Integer> getConfigIDsForThisService(String serviceName) {
        String sql = getSQL("select_config_ids_for_service");
        Map<String, String> params = Collections.singletonMap(SERVICE_NAME, serviceName);

        return m_queryExecutor.query(sql, params, new ResultSetExtractor<Collection<Integer>>() {
            @Override
            public Collection<Integer> extractData(ResultSet resultSet) throws SQLException {
                Collection<Integer> configIDs = new HashSet<>();
                while(resultSet.next()) {
                    int configID = resultSet.getInt(CONFIG_ID);
                    configIDs.add(configID);
                }
                return configIDs;
            }
        });
    }

    /**
     * Wraps the extracted map in an ObjectData named "service_configuration". If extraction fails,
     * the map passed in is null.
     */
    private ObjectData getConfigProperties(int configID) {
        String sql = getSQL("select_configuration_properties");
        Parameters params = Parameters.params().set(CONFIG_ID, configID);
        
        Map<String, IDataValue> properties = m_queryExecutor.query(sql, params, new ConfigPropertyExtractor());
        
        return new ObjectData("service_configuration", properties);
    }

    /**
     * Removes every property row for the ID. updateConfiguration calls this before reinserting, so
     * properties dropped from the object disappear from storage.
     */
    private void deleteConfigurationProperties(int configID) {
        String sql = getSQL("delete_configuration_properties");
        Parameters parameters = Parameters.params().set(CONFIG_ID, configID);
        m_queryExecutor.update(sql, parameters);
    }

    /**
     * Finds or creates the service. The lookup returns -1 when there is no row, and any
     * non-positive result leads to an insert that returns the generated key. For example, the
     * first save for a new name gets -1, inserts a row and returns its generated ID, such as 3;
     * the next save finds 3 and returns it directly.
     */
    private int getServiceID(String serviceName) {
        String sql;
        sql = getSQL("select_service_id");
        Map<String, String> params = Collections.singletonMap(SERVICE_NAME, serviceName);

        int serviceID = m_queryExecutor.query(sql, params, new ResultSetExtractor<Integer>() {
            @Override
            public Integer extractData(ResultSet resultSet) throws SQLException {
                if(!resultSet.next()) {return -1;}
                return resultSet.getInt("service_id");
            }
        });
        // A positive value means the service was found; -1 from the extractor means it is absent.
        if(serviceID > 0) { return serviceID; }

        sql = getSQL("insert_service");
        KeyHolder keyHolder = new GeneratedKeyHolder();
        Parameters parameters = Parameters.params().set(SERVICE_NAME, serviceName);

        m_queryExecutor.update(sql, parameters, keyHolder);

        final String columnName = "service_id";
        // Handles the generated key the same way as addConfiguration: it reads service_id as a
        // Long and narrows it to int.
        Long generatedServiceID = (Long)(keyHolder.getKeys().get(columnName));
        return generatedServiceID.intValue();
    }


    /**
     * Maps a query name to its SQL text, using the loader parsed in the constructor.
     */
    private String getSQL(String queryName) {
        return m_queryLoader.get(queryName).getQuery();
    }




    /**
     * Reverses the write in updateConfiguration: it loads the class named in property_type and has
     * Jackson parse property_value into it.
     */
    private class ConfigPropertyExtractor implements ResultSetExtractor<Map<String, IDataValue>> {
        @Override
        public Map<String, IDataValue> extractData(ResultSet resultSet) throws SQLException {
            Map<String, IDataValue> configParams = new HashMap<>();
            while(resultSet.next()) {
                String propertyName = resultSet.getString("property_name");
                String propertyType = resultSet.getString("property_type");
                String propertyValueJson = resultSet.getString("property_value");

                IDataValue propertyValue;
                try {
                    // A raw Class is used because the type is known only at runtime. The cast
                    // below is outside the catch, so a stored class that does not implement
                    // IDataValue throws a ClassCastException.
                    Class propertyClass = Class.forName(propertyType);
                    propertyValue = (IDataValue) m_objectMapper.readValue(propertyValueJson, propertyClass);
                } catch (ClassNotFoundException | IOException e) {
                    LOGGER.error("Cannot unmarshal class {}", propertyType, e);
                    // One unreadable property makes the whole result null, dropping properties
                    // already read. The error is logged, not thrown.
                    return null;
                }
                configParams.put(propertyName, propertyValue);
            }
            return configParams;
        }
    }


    private final IQueryLoader m_queryLoader;
    private final QueryExecutor m_queryExecutor;
    /**
     * One ObjectMapper serves both writing and reading, so JSON is produced and parsed with the
     * same settings.
     */
    private final ObjectMapper m_objectMapper = new ObjectMapper();

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationRepository.class);

    /**
     * Column and parameter names shared by several queries; they must match the names in the
     * loaded SQL and result sets.
     */
    private static final String CONFIG_ID = "config_id";
    private static final String SERVICE_NAME = "service_name";
    private static final String CONFIG_NAME = "config_name";
    private static final String IS_VALID = "is_valid";
    private static final String STATE_MESSAGE = "state_message";
}
