package com.belbeno.integration.persistence.api;

import com.belbeno.eso.exception.ServiceException;

import java.util.Collection;
import java.util.UUID;

/**
 * Interface for listening to silo changes.
 */
public interface ISiloChangeListener {

    /**
     * Delete all data relevant to the deleted silos.
     *
     * @param siloUuids
     *            the UUIDs of the silos that were deleted.
     * @throws ServiceException
     */
    void siloDeleted(Collection<UUID> siloUuids) throws ServiceException;

}
