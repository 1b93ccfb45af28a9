package com.belbeno.integration.persistence.api;

import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.State;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Interface for the IntegrationOptionPersistenceService.
 */
public interface IIntegrationOptionPersistenceService {

	/**
	 * Retrieve all Integration Options
	 *
	 * @return the Collection of Integration Options
	 * @throws PersistenceException
	 */
	Collection<IntegrationOption> getAllIntegrationOptions() throws PersistenceException;

	/**
	 * Retrieve all tenants Integration Options and states for the given service.
	 *
	 * @param serviceName The name of the service to retrieve Integration Options for.
	 * @return The Map of Integration Options and states with the corresponding tenant IDs as the key.
	 * @throws PersistenceException
	 */
	Map<String, Map<IntegrationOption, State>> getAllTenantIntegrationOptionsAndStatesUsingService(String serviceName)
        throws PersistenceException;

	/**
	 * Retrieve the integration options and states for the given service.
	 *
	 * @param serviceName The name of the service used by the integration option to retrieve.
	 * @return The Map of Integration Options and States using the service.
	 * @throws PersistenceException
	 */
	Map<IntegrationOption, State> getIntegrationOptionsAndStatesUsingService(String serviceName)
        throws PersistenceException;

	/**
	 * Update the state for the IntegrationOption with the UUID.
	 *
	 * @param uuid The UUID of the IntegrationOption to update.
	 * @param state The state to update with.
	 * @throws PersistenceException
	 */
	void updateIntegrationOptionStateByUUID(UUID uuid, State state) throws PersistenceException;

	/**
	 * Save the given IntegrationOption and State in the persistence service.
	 * <p/>
	 * The IntegrationOption being saved must have a UUID set.
	 *
	 * @param integrationOption The Integration Option
	 * @param state The state of the Integration Option.
	 * @throws PersistenceException
	 */
	void saveIntegrationOption(IntegrationOption integrationOption, State state) throws PersistenceException;

	/**
	 * Retrieve the IntegrationOption with the given UUID.
	 *
	 * @param uuid The UUID of the IntegrationOption to retrieve.
	 * @return The IntegrationOption corresponding to the UUID.
	 * @throws PersistenceException
	 */
	IntegrationOption getIntegrationOptionByUUID(UUID uuid) throws PersistenceException;

	/**
	 * Retrieve the State of the IntegrationOption with the given UUID.
	 *
	 * @param uuid The UUID of the IntegrationOption to retrieve.
	 * @return The State of the IntegrationOption.
	 * @throws PersistenceException
	 */
	State getIntegrationOptionStateByUUID(UUID uuid) throws PersistenceException;

	/**
	 * Delete the IntegrationOption and State from the persistence service.
	 *
	 * @param uuid The UUID of the IntegrationOption to delete.
	 * @return true if deleted, otherwise false.
	 * @throws PersistenceException
	 */
	boolean deleteIntegrationOption(UUID uuid) throws PersistenceException;

	/**
	 * Save/Update the Status for the integration type.
	 *
	 * @param status The status of the integration type.
	 * @throws ServiceException
	 */
	void saveOrUpdateStatus(IntegrationTypeStatus status) throws ServiceException;

	/**
	 * Remove the status for the integration option.
	 *
	 * @param integrationOptionID The integration option ID.
	 * @throws ServiceException
	 */
	void removeStatus(UUID integrationOptionID) throws ServiceException;

	/**
	 * Retrieve the status for the integration option.
	 *
	 * @param integrationOptionID The integration option ID.
	 * @return The status of the integration option.
	 * @throws ServiceException
	 */
	IntegrationTypeStatus retrieveStatus(UUID integrationOptionID) throws ServiceException;
}
