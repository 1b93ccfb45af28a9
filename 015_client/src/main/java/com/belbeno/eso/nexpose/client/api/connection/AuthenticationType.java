/*
 * BASIC is the only constant, so every Authentication uses it.
 */
package com.belbeno.eso.nexpose.client.api.connection;

/**
 * How the tokens of an {@link Authentication} are presented to the console.
 */
public enum AuthenticationType {
    BASIC
}
