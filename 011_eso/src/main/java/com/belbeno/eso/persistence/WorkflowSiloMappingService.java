/*
 * Configures the inherited silo mapping service for workflows. During injection, Spring passes the
 * silo-mapping query file from the classpath, and this class hands it to the base loader with the
 * key name "workflow_id".
 */
package com.belbeno.eso.persistence;

import com.belbeno.integration.persistence.SiloMappingService;
import com.belbeno.query.impl.parser.QueryParseException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class WorkflowSiloMappingService extends SiloMappingService {

    @Value("classpath:com/belbeno/eso/database/queries/silo-mapping-queries.xml")
    public void setupQueryLoader(final Resource siloQueriesResource) throws IOException, QueryParseException {
        super.setupQueryLoader(siloQueriesResource, "workflow_id");
    }
}
