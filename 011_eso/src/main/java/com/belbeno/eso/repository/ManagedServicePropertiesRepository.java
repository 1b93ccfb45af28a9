package com.belbeno.eso.repository;

import com.belbeno.query.IQueryLoader;
import com.belbeno.query.impl.parser.QueryMapXMLParser;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.spring.jdbc.extractor.ObjectExtractor;
import com.belbeno.spring.jdbc.mapper.IntegerRowMapper;
import com.belbeno.spring.jdbc.query.QueryExecutor;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Objects;
import java.util.UUID;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * A repository that represents the service to workflow mapping allowing multiple workflows to map to a single
 * managed service. A managed service is a mechanism for grouping together workflows. Some workflows may have multiple
 * property elements that use the same managed service and some simply have a single property element.
 *
 */
public class ManagedServicePropertiesRepository {

   /**
    * Returned by getServiceId when no row matches. It is below 1, so addWorkflowServiceMapping
    * rejects it if passed along unchecked.
    */
   public static final int MISSING_ID = -1;
   private final IQueryLoader m_queryLoader;
   private final QueryExecutor m_queryExecutor;

   private static final String WORKFLOW_ID = "workflow_id";
   private static final String SERVICE_NAME = "service_name";

   /**
    * Constructs the repository
    *
    * @param queryExecutor
    *           the query executor that queries will use
    * @throws QueryParseException
    *            problem parsing the queries
    */
   public ManagedServicePropertiesRepository(QueryExecutor queryExecutor) throws QueryParseException {
      m_queryExecutor = Objects.requireNonNull(queryExecutor);
      try {
         // The query map is parsed once, here, and every later call reads its statements from it
         // by name.
         m_queryLoader = new QueryMapXMLParser().parse(new InputStreamReader(getClass().getResourceAsStream(
               "/com/belbeno/eso/database/queries/managed-property-queries.xml"), "US-ASCII"));
      } catch (UnsupportedEncodingException e) {
         // Every JVM supports US-ASCII, so this branch only converts the checked exception to keep
         // the constructor to a single declared exception type.
         throw new QueryParseException("The US-ASCII encoding was unsupported for managed-property-queries.xml", e);
      }
   }

   /**
    * Gets an identifier to the corresponding managed service table (each managed service name is served by one managed
    * workflow). If an existing entry is not found then a new one is created
    *
    * @param serviceName
    *           the name of the service
    * @return the table identifier
    */
   public int getWorkflowService(String serviceName) {
      // An existing id is returned as is, so repeated calls with the same name add no further
      // rows.
      final int serviceID = getServiceId(serviceName);
      if (serviceID != MISSING_ID) {
         return serviceID;
      }

      final String query = m_queryLoader.get("add_service").getQuery();
      final GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
      // Only the "id" column is requested as a generated key, so the holder holds a single key for
      // getKey to read.
      m_queryExecutor.update(query,
                Parameters.params().set(SERVICE_NAME, serviceName),
                keyHolder,
                new String[] { "id" });
      return keyHolder.getKey().intValue();
   }

   /**
    * Removes a mapping of a workflow from a property table
    *
    * @param workflowId
    *           the ID of the workflow
    */
   public void removeWorkflowFromProperty(int workflowId) {
      final String query = m_queryLoader.get("remove_workflow_mapping").getQuery();
      m_queryExecutor.update(query, Parameters.params().set(WORKFLOW_ID, workflowId));
   }

   /**
    * Adds a workflow to map to a multi-property definition
    *
    * @param serviceDBId
    *           the table id for the service
    * @param workflowId
    *           the workflow id
    */
   public void addWorkflowServiceMapping(int serviceDBId, int workflowId) {
      // Ids below 1 are refused, which includes MISSING_ID.
      if (serviceDBId < 1) {
         throw new IllegalArgumentException("The table identifier is invalid");
      }

      Objects.requireNonNull(Integer.valueOf(workflowId));

      final String query = m_queryLoader.get("add_service_workflow_mapping").getQuery();
      m_queryExecutor.update(query, Parameters.params()
                .set("service_id", serviceDBId)
                .set(WORKFLOW_ID, workflowId));
   }

   /**
    * Gets a service identifier using the given name
    *
    * @param serviceName
    *           the name of the service
    * @return {@link ManagedServicePropertiesRepository#MISSING_ID} if one does not exist or the id
    */
   public int getServiceId(String serviceName) {
      Objects.requireNonNull(serviceName, "The service name must not be null");

      final String query = m_queryLoader.get("get_service_id").getQuery();
      final Integer serviceId = m_queryExecutor.query(query,
                Parameters.params().set(SERVICE_NAME, serviceName),
                new ObjectExtractor<Integer>(new IntegerRowMapper("id")));

      // A null result means no row matched the name. It is mapped to MISSING_ID so callers compare
      // against a constant rather than null.
      if (serviceId == null) {
         return MISSING_ID;
      }

      return serviceId;
   }

   /**
    * Checks to see if a given service and workflow UUID have been used together.
    *
    * @param serviceName
    *           the name of the service
    * @param workflowId
    *           the id
    * @return {@code true} if a link between the service and workflow id exists; otherwise {@code false}
    */
   public boolean workflowServiceExists(String serviceName, UUID workflowId) {
      Objects.requireNonNull(serviceName, "The service name must not be null");
      Objects.requireNonNull(workflowId, "The workflow id must not be null");

      final String query = m_queryLoader.get("workflow_service_exists").getQuery();
      // The query must yield one boolean row. The result is unboxed, so the query decides the
      // answer both when a link exists and when it does not.
      return m_queryExecutor.queryForObject(query, Parameters.params().set(SERVICE_NAME, serviceName)
                .set(WORKFLOW_ID, workflowId), Boolean.class).booleanValue();
   }

}
