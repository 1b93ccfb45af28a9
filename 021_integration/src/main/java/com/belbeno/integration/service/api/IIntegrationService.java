package com.belbeno.integration.service.api;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Interface to be used by all integration services.
 *
 */
public interface IIntegrationService {

	/**
	 * This method is called when an IntegrationOption is configured.
	 *
	 * @param integrationOption
	 * 		the integration option configuration
	 */
	void configureIntegrationOption(IntegrationOption integrationOption) throws ServiceException;

	/**
	 * This method is called when an IntegrationOption is removed.
	 *
	 * @param integrationOption
	 * 		the integration option configuration
	 */
	void removeIntegrationOption(IntegrationOption integrationOption);

	/**
	 * Get the Integration Types that the service supports.
	 *
	 * @return the {@link IIntegrationType}
	 */
	Collection<IIntegrationType> getIntegrationTypes();

	/**
	 * Get the Integration Service information.
	 *
	 * @return the {@link IntegrationServiceInfo}
	 */
	IntegrationServiceInfo getIntegrationServiceInfo();

	/**
	 * This method tests the connection.
	 *
	 * @param configData
	 * 		for the test connection
	 * @return true if successful, otherwise false.
	 */
	boolean testConnection(ObjectData configData);

	/**
	 * Retrieve a preview of the assets for the given configuration.
	 *
	 * @param configData the configuration data
	 * @param locale The locale
	 * @return the {@link ServicePreview}
	 */
	ServicePreview retrievePreviewAssets(ObjectData configData, Locale locale) throws ServiceException;

	/**
	 * Provide the Messages for the given locale.
	 *
	 * @param locale The locale
	 * @return The map where the key names and the corresponding internationalized message.
	 */
	Map<String, String> getMessagesForLocale(Locale locale);
}
