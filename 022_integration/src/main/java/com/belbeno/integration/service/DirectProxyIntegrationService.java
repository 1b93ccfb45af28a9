/*
 * Wraps an existing IntegrationService and exposes it through IIntegrationService. Type lookup,
 * service info, connection testing, asset preview and message lookup go straight to the wrapped
 * instance. Configuring and removing integration options are refused with
 * UnsupportedOperationException, so callers holding this proxy can read from and test the service
 * but cannot add or stop steps on it.
 */
package com.belbeno.integration.service;

import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IntegrationServiceInfo;
import com.belbeno.integration.service.api.ServicePreview;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DirectProxyIntegrationService implements IIntegrationService
{
	public DirectProxyIntegrationService(final IntegrationService proxiedService)
	{
		// Failing fast here means every delegating method can call the wrapped service without a
		// null check.
		m_integrationService = Objects.requireNonNull(proxiedService, "The integration service must not be null");
	}

	@Override
	public Collection<IIntegrationType> getIntegrationTypes()
	{
		return m_integrationService.getIntegrationTypes();
	}

	@Override
	public IntegrationServiceInfo getIntegrationServiceInfo()
	{
		return m_integrationService.getIntegrationServiceInfo();
	}

	@Override
	public boolean testConnection(final ObjectData connector)
	{
		return m_integrationService.testConnection(connector);
	}

	@Override
	public ServicePreview retrievePreviewAssets(final ObjectData connector, final Locale locale) throws ServiceException
	{
		// The base IntegrationService throws UnsupportedOperationException here unless the wrapped
		// subclass overrides preview support.
		return m_integrationService.retrievePreviewAssets(connector, locale);
	}

	@Override
	public void configureIntegrationOption(final IntegrationOption integrationOption) throws ServiceException
	{
		// Refusing instead of delegating keeps the wrapped service's per-option type tracking and
		// communicator routes out of reach of proxy callers.
		throw new UnsupportedOperationException("Proxy service doesn't support configuring an integration option");
	}

	@Override
	public void removeIntegrationOption(final IntegrationOption integrationOption)
	{
		throw new UnsupportedOperationException("Proxy service doesn't support removing an integration option");
	}

	@Override
	public Map<String, String> getMessagesForLocale(final Locale locale)
	{
		return m_integrationService.getMessagesForLocale(locale);
	}

	private final IntegrationService m_integrationService;
}
