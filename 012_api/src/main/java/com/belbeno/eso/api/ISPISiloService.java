package com.belbeno.eso.api;

import java.util.Collection;

/**
 * Silo id lookup plus hook registration; registered hooks receive an ISiloID after a silo is saved
 * or deleted.
 */
public interface ISPISiloService {

    /**
     * retrieve the list of current silo ids
     *
     * @throws SPIServiceException
     */
    Collection<String> getSiloIDs() throws SPIServiceException;

    /**
     * add post silo delete hook
     *
     * @param hook
     *            The ISiloPostDeleteHook to add
     */
    void addSiloDeleteHook(ISiloPostDeleteHook hook);

    /**
     * add silo create hook
     *
     * @param hook
     *            The ISiloPostSaveHook to add
     */
    void addSiloCreateHook(ISiloPostSaveHook hook);

}
