/*
 * Maps workflow UUIDs to silo ID strings in the database, using named SQL queries parsed from an
 * XML resource. setupQueryLoader must run before any other public method, because it stores both
 * the query map and the parameter name under which each query binds the workflow id. Every other
 * method looks up its SQL by key in that map and runs it through one shared executor, built on
 * first use over the subclass's data source and scoped to the global schema name. storeMapping
 * asks the existence query first and skips the insert when a mapping is already there.
 */
package com.belbeno.integration.persistence;

import com.google.common.base.Strings;
import com.belbeno.jdbc.support.SchemaScopedDataSource;
import com.belbeno.query.IQueryLoader;
import com.belbeno.query.impl.parser.QueryMapXMLParser;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.spring.jdbc.extractor.ObjectExtractor;
import com.belbeno.spring.jdbc.mapper.StringRowMapper;
import com.belbeno.spring.jdbc.query.QueryExecutor;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public abstract class SiloMappingService extends AbstractESOSiloService {
    public void setupQueryLoader(Resource siloQueriesResource, String idName) throws IOException, QueryParseException {
        // The id name is stored before the resource checks, so it stays set even when loading then
        // fails.
        m_idName = Objects.requireNonNull(idName, "The id name cannot be null");
        Objects.requireNonNull(siloQueriesResource, "The siloQueriesResource cannot be null");
        if (siloQueriesResource.exists()) {
            // The resource is decoded as US-ASCII, and the parsed loader replaces any loader set
            // by an earlier call.
            m_queryLoader = new QueryMapXMLParser().parse(new InputStreamReader(siloQueriesResource.getInputStream(), "US-ASCII"));
        } else {
            throw new IllegalStateException("Could not find the silo mapping queries");
        }
    }

    public String lookupSiloId(final UUID workflowId) {
        Objects.requireNonNull(workflowId, "The workflow id cannot be null");
        // Binds the workflow id under the configured name and reads the "silo_id" column of the
        // result as a String.
        return getQueryExecutor().query(m_queryLoader.get("get_silo_id").getQuery(), Parameters.params()
            .set(m_idName, workflowId), new ObjectExtractor<String>(new StringRowMapper("silo_id")));
    }

    public void storeMapping(final UUID workflowId, final String siloId) {
        Objects.requireNonNull(workflowId, "The workflow id cannot be null");
        if (Strings.isNullOrEmpty(siloId)) {
            throw new IllegalArgumentException("The silo ID cannot be null or empty");
        }
        // A duplicate is not an error: it is logged at debug level and the caller gets no signal
        // either way.
        if (!mappingExist(workflowId) ){
            getQueryExecutor().update(m_queryLoader.get("save_silo_id_mapping").getQuery(),
                Parameters.params().set(m_idName, workflowId).set("silo_id", siloId));
        } else {
            LOGGER.debug("Attempted to store duplicate mapping, siloId: {}, workflowId: {}", siloId, workflowId);
        }

    }

    public void deleteMapping(final UUID workflowId) {
        Objects.requireNonNull(workflowId);
        getQueryExecutor().update(m_queryLoader.get("delete_integration_id_mapping").getQuery(), Parameters.params().set(m_idName, workflowId));
    }

    public void deleteSiloMapping(final String siloId) {
        if (Strings.isNullOrEmpty(siloId)) {
            throw new IllegalArgumentException("The silo ID cannot be null or empty");
        }
        // Unlike the workflow id, the silo id is always bound under the fixed name "silo_id".
        getQueryExecutor().update(m_queryLoader.get("delete_silo_id_mapping").getQuery(), Parameters.params().set("silo_id", siloId));
    }

    /** Determine if the mapping exists for the given workflowId.
     *
     * @param workflowId Workflow ID.
     * @return True if a mapping exists, further storing a mapping for this workflow ID will result in duplicate records in the database.
     */
    private boolean mappingExist(final UUID workflowId) {
        // The Boolean result is unboxed to the primitive return type, so a null result would throw
        // NullPointerException.
        return getQueryExecutor().queryForObject(m_queryLoader.get("silo_mapping_exists").getQuery(),
            Parameters.params().set(m_idName, workflowId), Boolean.class);
    }

    private QueryExecutor getQueryExecutor() {
        // Built once on first call and reused afterwards; getDataSource must already return a
        // non-null source by then, or requireNonNull throws.
        if(m_queryExecutor == null) {
            m_queryExecutor = new QueryExecutor(new SchemaScopedDataSource(Objects.requireNonNull(getDataSource()), getGlobalSchemaName()));
        }
        return m_queryExecutor;
    }

    private QueryExecutor m_queryExecutor;
    private IQueryLoader m_queryLoader;
    private String m_idName;
    private static final Logger LOGGER = LoggerFactory.getLogger("com.belbeno.eso.persistence");
}
