package com.belbeno.eso.repository;

import com.google.common.base.Strings;
import com.belbeno.query.IQueryLoader;
import com.belbeno.query.impl.parser.QueryMapXMLParser;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.spring.jdbc.extractor.ObjectExtractor;
import com.belbeno.spring.jdbc.mapper.StringRowMapper;
import com.belbeno.spring.jdbc.query.QueryExecutor;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * A repository that represents the property data stored for workflow managed services. The data is stored as a key and
 * value pair which are associated with a workflow and an action name. This construct allows for several workflows to
 * share the same managed services or define their own custom settings for managed services.
 *
 */
public class WorkflowServicePropertyRepository {

   /**
    * Every statement is looked up by name in the query map loaded in the constructor. The names
    * used here must exist in workflow-service-property-queries.xml.
    */
   private final IQueryLoader m_queryLoader;
   private final QueryExecutor m_queryExecutor;

   private static final String WORKFLOW_ID = "workflow_id";
   private static final String ACTION_NAME = "action_name";
   private static final String PROPERTY_KEY = "property_key";
   private static final String PROPERTY_VALUE = "property_value";

   /**
    * Constructs the repository
    *
    * @param queryExecutor
    *           the query executor to use when running queries
    * @throws QueryParseException
    *            problem parsing the queries
    */
   public WorkflowServicePropertyRepository(QueryExecutor queryExecutor) throws QueryParseException {
      m_queryExecutor = Objects.requireNonNull(queryExecutor, "The query executor cannot be null");

      try {
         // Parsed once per instance. US-ASCII is always available, so the catch below only turns
         // the checked exception into QueryParseException.
         m_queryLoader = new QueryMapXMLParser()
                   .parse(new InputStreamReader(getClass().getResourceAsStream(
                         "/com/belbeno/eso/database/queries/workflow-service-property-queries.xml"), "US-ASCII"));
      } catch (UnsupportedEncodingException e) {
         throw new QueryParseException(
               "The US-ASCII encoding was not supported for workflow-service-property-queries.xml", e);
      }
   }

   /**
    * Inserts a property value into the data store
    *
    * @param workflowId
    *           the workflow identifier
    * @param actionName
    *           the xml-configured action name
    * @param propertyKey
    *           the XML-configured action-specific key of the property
    * @param propertyValue
    *           the value of the property
    */
   public void create(UUID workflowId, String actionName, String propertyKey, String propertyValue) {
      // Key checks run before the value check, so a bad key is reported even when the value is
      // also bad.
      validateKey(workflowId, actionName, propertyKey);

      // Null and empty values are refused here and in update. Removing a property therefore takes
      // delete rather than storing an empty value.
      if (Strings.isNullOrEmpty(propertyValue)) {
         throw new IllegalArgumentException("Property value cannot be empty or null");
      }

      m_queryExecutor.update(m_queryLoader.get("q_add_property").getQuery(), Parameters.params()
             .set(WORKFLOW_ID, workflowId)
             .set(ACTION_NAME, actionName)
             .set(PROPERTY_KEY, propertyKey)
             .set(PROPERTY_VALUE, propertyValue));
   }

   /**
    * Gets the value of a property key
    *
    * @param workflowId
    *           the workflow identifier
    * @param actionName
    *           the XML-configured action name
    * @param propertyKey
    *           the XML-configured key of the action property
    *
    * @return the value of the property
    */
   public String read(UUID workflowId, String actionName, String propertyKey) {
      validateKey(workflowId, actionName, propertyKey);

      // Because create and update refuse empty values, a non-null result is never an empty string.
      // Use exists to tell whether the property is there before reading.
      return m_queryExecutor.query(m_queryLoader.get("q_get_property").getQuery(), Parameters.params()
             .set(WORKFLOW_ID, workflowId)
             .set(ACTION_NAME, actionName)
             .set(PROPERTY_KEY, propertyKey),
             new ObjectExtractor<String>(new StringRowMapper(PROPERTY_VALUE)));
   }

   /**
    * Reads all the keys for action-defined properties within the data store
    *
    * @param workflowId
    *           the workflow identifier
    * @param actionName
    *           the XML-configured action name
    * @return collection of all property keys in the data store for the given workflow and action name
    */
   public Collection<String> readAllPropertyKeys(UUID workflowId, String actionName) {
      // Same rules as validateKey without the property key: a null workflow id throws
      // NullPointerException, and a null or empty action name throws IllegalArgumentException.
      Objects.requireNonNull(workflowId);

      if (Strings.isNullOrEmpty(actionName)) {
         throw new IllegalArgumentException("Action name cannot be empty or null");
      }

      return m_queryExecutor.query(m_queryLoader.get("q_get_property_keys").getQuery(), Parameters.params()
             .set(WORKFLOW_ID, workflowId)
             .set(ACTION_NAME, actionName),
             new ResultSetExtractor<Collection<String>>() {

                @Override
                public Collection<String> extractData(ResultSet resultSet) throws SQLException {
                   // A set drops repeated keys and keeps no order. When there are no rows the
                   // result is an empty set, not null.
                   final Collection<String> keys = new HashSet<>();
                   while (resultSet.next()) {
                      final String key = resultSet.getString(PROPERTY_KEY);
                      keys.add(key);
                   }
                   return keys;
                }
             });
   }

   /**
    * Checks to see if a property exists
    *
    * @param workflowId
    *           the workflow identifier
    * @param actionName
    *           the XML-configured action name
    * @param propertyKey
    *           the XML-configured key of the action property
    * @return {@code true} if it is present; otherwise {@code false}
    */
   public boolean exists(UUID workflowId, String actionName, String propertyKey) {
      validateKey(workflowId, actionName, propertyKey);

      // The query must return one boolean row, which is unboxed here for both the present and the
      // absent case.
      return m_queryExecutor.queryForObject(m_queryLoader.get("q_property_exists").getQuery(),
            Parameters.params()
                   .set(WORKFLOW_ID, workflowId)
                   .set(ACTION_NAME, actionName)
                   .set(PROPERTY_KEY, propertyKey), Boolean.class).booleanValue();
   }

   /**
    * Updates the value for a property that is specified
    *
    * @param workflowId
    *           the workflow identifier
    * @param actionName
    *           the XML-configured action name
    * @param propertyKey
    *           the XML-configured KEY for the action property
    * @param propertyValue
    *           the value for the property
    */
   public void update(UUID workflowId, String actionName, String propertyKey, String propertyValue) {
      validateKey(workflowId, actionName, propertyKey);

      if (Strings.isNullOrEmpty(propertyValue)) {
         throw new IllegalArgumentException("Property value cannot be empty or null");
      }

      // Same checks as create. No existence check is made here, so updating a missing property
      // only runs the update statement.
      m_queryExecutor.update(m_queryLoader.get("q_update_property").getQuery(),
                Parameters.params().set(WORKFLOW_ID, workflowId).set(ACTION_NAME, actionName)
                      .set(PROPERTY_KEY, propertyKey).set(PROPERTY_VALUE, propertyValue));
   }

   /**
    * Deletes the property with the given key
    *
    * @param workflowId
    *           the workflow identifier
    * @param actionName
    *           the XML-configured action name
    * @param propertyKey
    *           the XML-configured KEY for the action property
    */
   public void delete(UUID workflowId, String actionName, String propertyKey) {
      validateKey(workflowId, actionName, propertyKey);
      m_queryExecutor.update(m_queryLoader.get("q_delete_property").getQuery(), Parameters.params()
             .set(WORKFLOW_ID, workflowId)
             .set(ACTION_NAME, actionName)
             .set(PROPERTY_KEY, propertyKey));
   }

   /**
    * Deletes all the properties defined by the specified workflow and action
    *
    * @param workflowId
    *           the workflow identifier
    * @param actionName
    *           the XML-configured action name
    */
   public void deleteAll(UUID workflowId, String actionName) {
      // Unlike the other methods, these arguments reach the query without any null or empty check.
      m_queryExecutor.update(m_queryLoader.get("q_delete_properties").getQuery(), Parameters.params()
             .set(WORKFLOW_ID, workflowId)
             .set(ACTION_NAME, actionName));
   }

   // Validates the key fields
   private void validateKey(UUID workflowId, String actionName, String propertyKey) {
      // A null workflow id throws NullPointerException before the string checks run. A null or
      // empty action name or key throws IllegalArgumentException.
      Objects.requireNonNull(workflowId);

      if (Strings.isNullOrEmpty(actionName)) {
         throw new IllegalArgumentException("Action name cannot be empty or null");
      }

      if (Strings.isNullOrEmpty(propertyKey)) {
         throw new IllegalArgumentException("Property key cannot be empty or null");
      }
   }
}
