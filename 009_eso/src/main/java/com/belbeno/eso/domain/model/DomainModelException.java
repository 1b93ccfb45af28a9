/*
 * Checked exception for domain model failures; the two-argument constructor also keeps the
 * underlying cause.
 */
package com.belbeno.eso.domain.model;

/**
 * Thrown when a domain model definition, such as a JSON schema read by {@link ObjectTypeParser}, is
 * malformed or refers to something that is not defined.
 */
public class DomainModelException extends Exception {

    public DomainModelException(String msg) {
        super(msg);
    }

    public DomainModelException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
