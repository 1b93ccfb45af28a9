// Stands in for the maker's library class com.belbeno.spring.jdbc.query.QueryExecutor (runs named-parameter SQL);
// Spring's NamedParameterJdbcTemplate does the work, this class adds paging.
package com.belbeno.spring.jdbc.query;

import com.belbeno.spring.jdbc.mapper.PaginatedRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class QueryExecutor extends NamedParameterJdbcTemplate {

    public QueryExecutor(final DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Runs the query for one page of its rows: once as a subselect to count all its rows, once with LIMIT and OFFSET
     * (bound as parameters) appended, so the query's own ORDER BY decides which rows the page holds.
     *
     * @param sql the query, without LIMIT or OFFSET
     * @param parameters the query's named parameters
     * @param pageable the page to return: its size and offset are used, its sort must already be in the query
     * @param rowMapper maps each row of the page
     * @return the page's rows, with the total number of rows of the query
     */
    public <T> Page<T> queryForPage(final String sql, final Parameters parameters, final Pageable pageable,
                                    final PaginatedRowMapper<T> rowMapper) {
        final String baseSql = sql.trim().replaceFirst(";$", "");

        final Long total = queryForObject("SELECT COUNT(*) FROM (" + baseSql + ") AS " + SUBSELECT_ALIAS, parameters,
            Long.class);

        final MapSqlParameterSource pageParameters = new MapSqlParameterSource(parameters.getValues());
        pageParameters.addValue(LIMIT_PARAMETER, pageable.getPageSize());
        pageParameters.addValue(OFFSET_PARAMETER, (long)pageable.getOffset());
        final List<T> rows = query(baseSql + " LIMIT :" + LIMIT_PARAMETER + " OFFSET :"
            + OFFSET_PARAMETER, pageParameters, rowMapper);

        return new PageImpl<>(rows, pageable, total);
    }

    private static final String SUBSELECT_ALIAS = "paged_query";
    private static final String LIMIT_PARAMETER = "paged_query_limit";
    private static final String OFFSET_PARAMETER = "paged_query_offset";
}
