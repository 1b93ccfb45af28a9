/*
 * Adapts the shared silo-mapping service to integration data. Spring injects the query XML through
 * the setter, which hands it on with integration_id as the key column, and the overrides supply
 * the global schema name, the per-silo schema prefix and the migration packages.
 */
package com.belbeno.integration.persistence;

import com.belbeno.query.impl.parser.QueryParseException;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class IntegrationSiloMappingService extends SiloMappingService {
    @Value("classpath:com/belbeno/eso/database/queries/integration-silo-mapping-queries.xml")
    public void setupQueryLoader(Resource siloQueriesResource) throws IOException, QueryParseException {
        super.setupQueryLoader(siloQueriesResource, "integration_id");
    }

    @Override
    protected String getGlobalSchemaName() {
        return "integration_global";
    }

    @Override
    protected String getSiloSchemaPrefix() {
        return "integration_";
    }

    @Override
    protected String getGlobalMigrationPath() {
        return "com.belbeno.integration.persistence.migration.global";
    }

    @Override
    protected String getSiloMigrationPath() {
        return "com.belbeno.integration.persistence.migration.silo";
    }
}
