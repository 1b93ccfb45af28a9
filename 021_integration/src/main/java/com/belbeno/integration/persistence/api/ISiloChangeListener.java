package com.belbeno.integration.persistence.api;

import com.belbeno.eso.exception.ServiceException;

import java.util.Collection;
import java.util.UUID;

/**
 * Interface for listening to silo changes.
 */
public interface ISiloChangeListener {

    /**
     * Delete all data relevant to the deleted silo.
     *
     * @param workflowIDs
     *            the IDs of the workflows that the deleted silo held.
     * @throws ServiceException
     */
    void siloDeleted(Collection<UUID> workflowIDs) throws ServiceException;

}
