/*
 * Holds one certificate per service name in memory. The configuration manager reads a service's
 * certificate when it encrypts that service's sensitive configuration values, so a certificate
 * must be registered before such values can be saved.
 */
package com.belbeno.configuration.manager.impl.registry;

import com.belbeno.configuration.api.IServiceCertificateRegistry;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ServiceCertificateRegistry implements IServiceCertificateRegistry {

    /**
     * Rejects null arguments and logs each registration; a second certificate for the same name
     * replaces the first.
     */
    public void registerCertificate(final String serviceName, final Certificate certificate) {
        Objects.requireNonNull(serviceName, "The service name cannot be null");
        Objects.requireNonNull(certificate, "The certificate cannot be null");

        LOGGER.info("Received certificate registration for service: {}", serviceName);

        m_serviceCertificates.put(serviceName, certificate);
    }

    /**
     * Returns null when no certificate was registered, which makes encryption of sensitive fields
     * fail.
     */
    @Override
    public Certificate getCertificate(final String serviceName) {
        return m_serviceCertificates.get(serviceName);
    }

    /**
     * One entry per service name; the latest registration wins.
     */
    private final Map<String, Certificate> m_serviceCertificates = new HashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCertificateRegistry.class);
}
