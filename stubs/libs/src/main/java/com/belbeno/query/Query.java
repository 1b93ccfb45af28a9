// Stands in for the query type of the maker's library com.belbeno.query (one SQL text of a query map); the callers
// never name this type, they only call getQuery() on what IQueryLoader.get returns.
package com.belbeno.query;

public class Query {

    public Query(final String query) {
        m_query = query;
    }

    public String getQuery() {
        return m_query;
    }

    private final String m_query;
}
