package com.belbeno.eso.api;

/**
 * Silo identifier handed to the save and delete hooks, readable as a string.
 */
public interface ISiloID {

    /**
     * Returns this silo id as a string
     * @return The silo id
     */
    String getSiloIDStr();

}
