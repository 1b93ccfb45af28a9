package com.belbeno.integration.type;

/**
 * Enumeration that represents the specific properties that can be provided to the Service
 * tier.
 */
public enum ServiceProperty {

    // the silo identifier
    SILO_ID,

    // the basic authentication user name to authenticate against the server
    BASIC_AUTHENTICATION_USER_NAME,
    // the basic authentication password to authenticate against the server
    BASIC_AUTHENTICATION_PASSWORD,

    // the address of the server
    NETWORK_ADDRESS,

    // the port of the server
    PORT,

    // the locale of the client
    LOCALE,

    // the source of the service
    SOURCE
}
