// Stands in for the maker's library interface com.belbeno.query.IQueryLoader (named SQL texts loaded from a query map).
package com.belbeno.query;

public interface IQueryLoader {

    /**
     * @param name the name of the query in the query map
     * @return the query, or null when the map holds no query of that name
     */
    Query get(String name);
}
