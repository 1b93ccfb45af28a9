package com.belbeno.integration.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * This is an interface for a service that provides certificates for
 * workflow services. 
 */
public interface ICertificateProvider
{
    /**
     * Retrieve a certficate for the given service. If one does not already exist, create one.
     * 
     * @param serviceName The name of the service
     * @return A Certificate object for the service. May be null if an error occurred.
     */
    public Certificate getCertificate(String serviceName);

    /**
     * Retrieve a certficate private key for the given service.
     * 
     * @param serviceName The name of the service
     * @return A PrivateKey object for the service. May be null if an error occurred.
     */
    PrivateKey getPrivateKey(String serviceName);
}
