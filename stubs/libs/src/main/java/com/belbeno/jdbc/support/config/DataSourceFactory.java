// Stands in for the maker's library interface com.belbeno.jdbc.support.config.DataSourceFactory (makes the data
// source of a schema; callers implement it).
package com.belbeno.jdbc.support.config;

import com.belbeno.jdbc.migration.SchemaMigrationUnit;

import javax.sql.DataSource;

public interface DataSourceFactory {

    /**
     * @return a data source for the unit's schema
     */
    DataSource createDataSource(SchemaMigrationUnit schemaMigrationUnit);
}
