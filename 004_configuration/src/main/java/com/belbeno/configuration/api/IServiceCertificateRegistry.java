package com.belbeno.configuration.api;

import java.security.cert.Certificate;

/**
 * This interface registers certificates based on the service name in the virtual integration configuration service.
 * The certificates are used in the virtual integration client proxy components to set the encryption values used to
 * communication with the configured service.
 *
 */
public interface IServiceCertificateRegistry
{
    /**
     * Registers the provided certificate with the service name for use in communication with other services.
     *
     * @param serviceName The name of an integration service
     * @param serviceCert The client certificate used in secure communication.
     */
    void registerCertificate( String serviceName, Certificate serviceCert );

    /**
     * Gets the certificate associated with the named service.
     *
     * @param serviceName the name of the virtual integration service
     *
     * @return ths certificate from the named service
     */
    Certificate getCertificate( String serviceName );
}
