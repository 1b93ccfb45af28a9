package com.belbeno.integration.service;

import com.belbeno.integration.certificate.ICertificateProvider;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.type.IIntegrationType;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An external product integration service is an integration service that gets
 * invoked by some third party product, such as logstash, InsightVM, or some
 * other program. It is meant to provide services to other programs.
 */
public abstract class ExternalProductIntegrationService extends IntegrationService
{
    /**
     * Constructor takes in a list of the provided integration types, and the
     * communicator which is used to configure the routes that perform the
     * work of the integration service.
     * <p>
     *
     * @param serviceName
     *            The service name
     * @param displayName
     *            The display name, which is used in the UI
     * @param integrationTypes
     *            The provided integration types
     * @param supportsMultitenant
     *            Whether or not the integration service supports being multi-tenanted
     * @param integrationCommunicator
     *            The component that invokes the integration service
     */
    public ExternalProductIntegrationService(final String serviceName,
                                             final String displayName,
                                             final Collection<IIntegrationType> integrationTypes,
                                             final boolean supportsMultitenant,
                                             final IIntegrationCommunicator integrationCommunicator)
    {
        super(serviceName, displayName, integrationTypes, supportsMultitenant, integrationCommunicator);
    }

    /**
     * Sets the certificate provider for this external service
     * <p>
     *
     * @param certificateProvider
     *            The certificate provider for this external service
     */
    @Autowired
    public void setCertificateProvider(final ICertificateProvider certificateProvider)
    {
        LOGGER.debug("The certificate provider is being set");
        // Only the provider is stored. The certificate and key are fetched again on every
        // getCertificate and getPrivateKey call.
        m_certificateProvider = Objects.requireNonNull(certificateProvider, "The certificate provider must not be null");
        // m_integrationServiceInfo is set by the superclass constructor, so it is in place before
        // any setter can run.
        final String serviceName = m_integrationServiceInfo.getServiceName();
        // Checks at injection time that the provider has both a certificate and a private key for
        // this service's name. If either is null, a NullPointerException stops wiring instead of
        // surfacing on first use.
        final Certificate cert = m_certificateProvider.getCertificate(serviceName);
        Objects.requireNonNull(cert, "The certificate cannot be null");
        // The looked-up values are discarded after the check. Later calls ask the provider again.
        final PrivateKey pk = m_certificateProvider.getPrivateKey(serviceName);
        Objects.requireNonNull(pk, "The private key cannot be null");
    }

    /**
     * Sets the configuration type for this external service
     * <p>
     *
     * @param configurationType
     *            The configuration type for the external service
     */
    @Autowired
    public void setConfigurationType(final ConfigurationType configurationType)
    {
        // Not null-checked, unlike the certificate provider. getConfigurationType returns null
        // until this has been called.
        m_configurationType = configurationType;
    }

    /**
     * @return The private key for this external product integration service.
     */
    protected PrivateKey getPrivateKey()
    {
        // Throws NullPointerException if called before setCertificateProvider has run.
        final String serviceName = m_integrationServiceInfo.getServiceName();
        return m_certificateProvider.getPrivateKey(serviceName);
    }

    /**
     * @return The certificate for this external product integration service.
     */
    protected Certificate getCertificate()
    {
        final String serviceName = m_integrationServiceInfo.getServiceName();
        return m_certificateProvider.getCertificate(serviceName);
    }

    /**
     * @return Returns the configuration type for this external service
     */
    protected ConfigurationType getConfigurationType()
    {
        return m_configurationType;
    }

    private ICertificateProvider m_certificateProvider;
    private ConfigurationType m_configurationType;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalProductIntegrationService.class);
}
