package com.belbeno.eso.api;

/**
 * Callback registered through ISPISiloService.addSiloDeleteHook; receives the deleted silo's id.
 */
public interface ISiloPostDeleteHook {

    /**
     * a silo has been deleted
     *
     * @param siloID
     *            the id of the silo deleted
     */
    void siloDelete(ISiloID siloID);

}
