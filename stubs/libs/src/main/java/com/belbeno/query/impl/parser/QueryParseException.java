// Stands in for the maker's library exception com.belbeno.query.impl.parser.QueryParseException (a query map that
// cannot be read).
package com.belbeno.query.impl.parser;

public class QueryParseException extends Exception {

    public QueryParseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
