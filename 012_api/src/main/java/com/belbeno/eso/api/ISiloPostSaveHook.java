package com.belbeno.eso.api;

/**
 * Callback registered through ISPISiloService.addSiloCreateHook; receives the saved silo's id.
 */
public interface ISiloPostSaveHook {

    /**
     * a silo has been saved
     *
     * @param siloID
     *            the id of the silo saved
     */
    void siloSaved(ISiloID siloID);

}
