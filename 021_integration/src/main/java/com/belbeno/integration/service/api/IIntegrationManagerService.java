package com.belbeno.integration.service.api;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.IntegrationTypeStatus;
import com.belbeno.integration.dto.State;
import com.belbeno.integration.type.IntegrationMetadata;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Manages integration options and the IIntegrationService instances that advertise themselves. Add
 * and update take a Locale that their docs leave undescribed. The state lookup returns a
 * Map<String, String> for a locale rather than a State. Start and stop are not symmetric: start
 * reports only whether the option exists, while stop takes a State as its reason and returns the
 * stopped IntegrationOption.
 */
public interface IIntegrationManagerService {

	/**
	 * Add a new IntegrationOption.
	 *
	 * @param integrationOption
	 * 		the integration configuration
	 * @return The added IntegrationOption.
	 * @throws ServiceException
	 */
	IntegrationOption addIntegrationOption(IntegrationOption integrationOption, Locale locale) throws ServiceException;

	/**
	 * Test the options for an integration.
	 *
	 * @param integrationOption
	 * 		the integration configuration
	 * @return true if the connection was successful.
	 * @throws ServiceException
	 */
	boolean testIntegrationOption(IntegrationOption integrationOption) throws ServiceException;

	/**
	 * Update an existing IntegrationOption.
	 *
	 * @param integrationOption
	 * 		the integration option
	 * @return the updated IntegrationOption.
	 * @throws ServiceException
	 */
	IntegrationOption updateIntegrationOption(IntegrationOption integrationOption, Locale locale)
        throws ServiceException;

	/**
	 * Retrieve all IntegrationOptions
	 *
	 * @return the Collection of IntegrationOptions
	 * @throws ServiceException
	 */
	Collection<IntegrationOption> getAllIntegrationOptions() throws ServiceException;

	/**
	 * Get the IntegrationOption for the given UUID.
	 *
	 * @param integrationOptionUUID the UUID of the IntegrationOption to retrieve.
	 * @return The requested IntegrationOption.
	 * @throws ServiceException
	 */
	IntegrationOption getIntegrationOptionByUUID(UUID integrationOptionUUID) throws ServiceException;

	/**
	 * Get the State for the given Integration option UUID.
	 *
	 * @param integrationOptionUUID The UUID of the Integration Option to retrieve the state.
	 * @param locale The Locale
	 * @return The state of the integration option.
	 * @throws ServiceException
	 */
	Map<String, String> getIntegrationOptionStateByUUID(UUID integrationOptionUUID, Locale locale)
		throws ServiceException;

	/**
	 * Delete an IntegrationOption
	 *
	 * @param integrationOptionUUID UUID of the IntegrationOption to delete
	 * @return true if the IntegrationOption being deleted is found, else false
	 * @throws ServiceException
	 */
	boolean deleteIntegrationOptionByUUID(UUID integrationOptionUUID) throws ServiceException;

	/**
	 * Sets the IntegrationOption for the given UUID to started state.
	 *
	 * @param integrationOptionUUID The UUID of the IntegrationOption to start.
	 * @return true if the IntegrationOption exists, false otherwise.
	 * @throws ServiceException
	 */
	boolean startIntegrationOptionByUUID(UUID integrationOptionUUID) throws ServiceException;

	/**
	 * Sets the IntegrationOption for the given UUID to stopped state.
	 *
	 * @param integrationOptionUUID The UUID of the IntegrationOption to stop.
	 * @param reason The reason why the Integration option was stopped.
	 * @return the stopped IntegrationOption.
	 * @throws ServiceException
	 */
	IntegrationOption stopIntegrationOptionByUUID(UUID integrationOptionUUID, State reason) throws ServiceException;

	/**
	 * Handles the advertisement of an integration service.
	 *
	 * @param service
	 * 		the advertised service
	 * @return true if advertisement was successful
	 */
	boolean handleAdvertisement(IIntegrationService service) throws ServiceException;

	/**
	 * Persists the IntegrationTypeStatus
	 *
	 * @param status IntegrationTypeStatus
	 */
	void persistIntegrationOptionStatus(IntegrationTypeStatus status) throws ServiceException;

	/**
	 * Gets the IntegrationMetadata between the two given services.
	 *
	 * @param serviceName1 the name of the first service
	 * @param serviceName2 the name of the second service
	 * @param locale the locale
	 *
	 * @return list of available types and any relevant metadata
	 */
	List<IntegrationMetadata> getIntegrationMetadata(final String serviceName1, final String serviceName2,
														final Locale locale) throws ServiceException;
}
