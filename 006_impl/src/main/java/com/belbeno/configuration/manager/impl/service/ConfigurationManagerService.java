/*
 * Manages remote service configurations for the current tenant. It validates a configuration
 * against the type its service advertised, rejects duplicates, encrypts sensitive fields with the
 * service's certificate, tests the connection through the integration service and stores the
 * result. Three registries supply the configuration type, certificate and integration service for
 * a service name. The silo ID provider supplies the request-bound ID, which picks a
 * "config_"-prefixed schema; a new repository is built on that schema for each call. Reads strip
 * sensitive fields unless the caller asks for them. Save and test report their outcome as
 * message-key strings.
 */
package com.belbeno.configuration.manager.impl.service;

import com.google.common.base.Strings;
import com.belbeno.configuration.api.IConfigurationManager;
import com.belbeno.configuration.api.IServiceCertificateRegistry;
import com.belbeno.configuration.api.IServiceConfigurationTypeRegistry;
import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.configuration.manager.impl.persistence.ConfigurationRepository;
import com.belbeno.configuration.utils.CryptographyUtil;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.PersistenceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.service.api.IIntegrationService;
import com.belbeno.integration.service.api.IServiceRegistry;
import com.belbeno.integration.service.api.ServicePreview;
import com.belbeno.jdbc.support.SchemaScopedDataSource;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.spring.jdbc.query.QueryExecutor;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This type implements the service used by the host to manage remote service configurations.
 */
@Service
public class ConfigurationManagerService implements IConfigurationManager {
    /**
     * Must be non-null; each repository wraps this admin data source in a schema-scoped data
     * source for one tenant.
     */
    @Qualifier("adminDataSource")
    @Autowired
    public void setDataSource(final DataSource dataSource) {
        m_dataSource = Objects.requireNonNull(dataSource);
    }

    @Autowired
    public void setServiceCertificateRegistry(final IServiceCertificateRegistry serviceCertificateRegistry) {
        m_serviceCertificateRegistry = serviceCertificateRegistry;
    }

    @Autowired
    public void setServiceConfigurationTypeRegistry(final IServiceConfigurationTypeRegistry serviceConfigurationTypeRegistry) {
        m_serviceConfigurationTypeRegistry = serviceConfigurationTypeRegistry;
    }

    /**
     * Source of the integration services used for display names, connection tests and previews.
     */
    @Autowired
    public void setIntegrationServiceRegistry(final IServiceRegistry<IIntegrationService> integrationServiceRegistry) {
        m_integrationServiceRegistry = integrationServiceRegistry;
    }

    /**
     * Requires a service name and passes the locale through; returns null when the service never
     * advertised a type.
     */
    public ConfigurationType getConfigurationType(final String serviceName, final Locale locale) {
        Objects.requireNonNull(serviceName, "The service name cannot be null");
        return m_serviceConfigurationTypeRegistry.getConfigurationType(serviceName, locale);
    }

    /**
     * Lists every service with an advertised configuration type, mapped to the display name of its
     * integration service. If no integration service is registered, the display name falls back to
     * the service name itself. For example, with a non-default silo, a registered service that
     * lacks multitenant support is left out, while "ftp" with no integration service still appears
     * as "ftp" -> "ftp".
     */
    public Map<String, String> getServicesAndDisplayNames() {
        Collection<String> serviceNames = m_serviceConfigurationTypeRegistry.getAllServiceNames();
        Map<String, String> serviceAndDisplayNames = new HashMap<>();
        for (String serviceName : serviceNames) {
            IIntegrationService service = m_integrationServiceRegistry.getService(serviceName);
            String displayName = serviceName;
            if (service != null) {
                displayName = service.getIntegrationServiceInfo().getDisplayName();
                boolean isDefault = m_siloIdProvider.getID().isDefaultSiloID();
                // A service is skipped only when the request silo is not the default one and the
                // service lacks multitenant support.
                if (!isDefault && !service.getIntegrationServiceInfo().supportsMultitenant()) {
                    continue;
                }
            }
            serviceAndDisplayNames.put(serviceName, displayName);
        }
        return serviceAndDisplayNames;
    }

    /**
     * The steps run in a fixed order: field validation, duplicate check, encryption, connection
     * test, persistence. The first failure returns its message key. On success it returns the
     * stored configuration ID as text, for example "42". The connection test and the repository
     * both receive the encrypted copy, so sensitive values reach them as ciphertext.
     */
    public String saveOrUpdateConfiguration(final ServiceConfiguration serviceConfiguration) throws ServiceException {
        Objects.requireNonNull(serviceConfiguration, "The service configuration cannot be null");

        final boolean validFields = validateFields(serviceConfiguration);
        if (!validFields) {
            return "configuration.invalid.fields.error";
        }

        // Runs on the plaintext input; the check removes sensitive fields before comparing, so
        // encryption would not change its result.
        final String checkForDuplicates = checkForDuplicates(serviceConfiguration);
        if (!checkForDuplicates.equals("OK")) {
            return checkForDuplicates;
        }

        final ServiceConfiguration encryptedConfiguration = encryptSensitiveValues(serviceConfiguration);
        if (encryptedConfiguration == null) {
            return "configuration.internal.error";
        }

        final boolean canConnect = testConnection(encryptedConfiguration);
        if (!canConnect) {
            // Logs the attributes with sensitive fields removed, so secrets are not written to the
            // log.
            LOGGER.error(
                    "Cannot connect to the {} remote service with configuration {}",
                    serviceConfiguration.getServiceName(),
                    removeSensitiveFields(serviceConfiguration).getConfigurationAttributes());
            return "connection.failed";
        }

        // The repository belongs to the request-bound silo. Only an ID greater than zero counts as
        // a successful save.
        final ConfigurationRepository configurationRepository = getConfigurationRepository(getRequiredRequestBoundSchemaId());
        final int configID = configurationRepository.saveOrUpdateConfiguration(encryptedConfiguration);
        if (configID > 0) {
            return Integer.toString(configID);
        }
        return "configuration.persistence.error";
    }

    /**
     * Runs the same validation, encryption and connection test as a save, but skips the duplicate
     * check and persistence. It returns "connection.successful" when the integration service
     * accepts the configuration.
     */
    public String testConfiguration(final ServiceConfiguration serviceConfiguration) throws ServiceException {
        Objects.requireNonNull(serviceConfiguration, "The service configuration cannot be null");

        final boolean validFields = validateFields(serviceConfiguration);
        if (!validFields) {
            return "configuration.invalid.fields.error";
        }

        final ServiceConfiguration encryptedConfiguration = encryptSensitiveValues(serviceConfiguration);
        if (encryptedConfiguration == null) {
            return "configuration.internal.error";
        }

        final boolean canConnect = testConnection(encryptedConfiguration);
        if (!canConnect) {
            LOGGER.error(
                    "Cannot connect to the {} remote service with configuration {}",
                    serviceConfiguration.getServiceName(),
                    removeSensitiveFields(serviceConfiguration).getConfigurationAttributes());
            return "connection.failed";
        }
        return "connection.successful";
    }

    /**
     * Uses the request-bound silo and throws IllegalStateException when no silo is bound to the
     * request.
     */
    public Collection<ServiceConfiguration> getConfigurations(
            final String serviceName, final boolean includeSensitiveFields) throws ServiceException {
        return getConfigurations(serviceName, getRequiredRequestBoundSchemaId(), includeSensitiveFields);
    }

    /**
     * Reads from the named silo; when sensitive fields are excluded, it returns a new set built
     * from the repository result.
     */
    @Override
    public Collection<ServiceConfiguration> getConfigurations(final String serviceName, final String siloId, final boolean includeSensitiveFields)
            throws ServiceException {
        final ConfigurationRepository configurationRepository = getConfigurationRepository(siloId);
        Collection<ServiceConfiguration> configurations = configurationRepository.getConfigurations(serviceName);
        if (!includeSensitiveFields) {
            configurations = removeSensitiveFields(configurations);
        }
        return configurations;
    }

    /**
     * Returns the configurations of every service in the request-bound silo.
     */
    public Collection<ServiceConfiguration> getAllConfigurations(final boolean includeSensitiveFields) throws ServiceException {
        final ConfigurationRepository configurationRepository = getConfigurationRepository(getRequiredRequestBoundSchemaId());
        Collection<ServiceConfiguration> configurations = configurationRepository.getAllConfigurations();
        if (!includeSensitiveFields) {
            configurations = removeSensitiveFields(configurations);
        }
        return configurations;
    }

    /**
     * Returns null when the silo has no configuration with this ID; sensitive fields are stripped
     * only from a configuration that was found.
     */
    public ServiceConfiguration getConfiguration(final int serviceConfigID, final String siloId, final boolean includeSensitiveFields)
            throws ServiceException {
        final ConfigurationRepository configurationRepository = getConfigurationRepository(siloId);
        ServiceConfiguration configuration = configurationRepository.getConfiguration(serviceConfigID);
        if (configuration != null && !includeSensitiveFields) {
            configuration = removeSensitiveFields(configuration);
        }
        return configuration;
    }

    /**
     * Same as the overload above, but reads from the request-bound silo.
     */
    public ServiceConfiguration getConfiguration(final int serviceConfigID, final boolean includeSensitiveFields) throws ServiceException {
        final ConfigurationRepository configurationRepository = getConfigurationRepository(getRequiredRequestBoundSchemaId());
        ServiceConfiguration configuration = configurationRepository.getConfiguration(serviceConfigID);
        if (configuration != null && !includeSensitiveFields) {
            configuration = removeSensitiveFields(configuration);
        }
        return configuration;
    }

    /**
     * A null silo ID falls back to the request-bound silo. The state message is required and is
     * stored with the validity flag.
     */
    public void modifyConfigurationValidity(final int serviceConfigID, String siloID, final boolean isValid, final String stateMessage)
            throws ServiceException {
        Objects.requireNonNull(stateMessage, "The state message cannot be null.");
        if (siloID == null) {
            siloID = getRequiredRequestBoundSchemaId();
        }

        final ConfigurationRepository configurationRepository = getConfigurationRepository(siloID);
        configurationRepository.updateConfigurationValidity(serviceConfigID, isValid, stateMessage);
    }

    /**
     * Deletes from the request-bound silo only.
     */
    public void deleteConfiguration(final int serviceConfigID) throws PersistenceException {
        final ConfigurationRepository configurationRepository = getConfigurationRepository(getRequiredRequestBoundSchemaId());
        configurationRepository.deleteConfiguration(serviceConfigID);
    }

    /**
     * Uses the same validation and encryption steps as a save, but reports each failure as a
     * ServiceException carrying a message key. An integration service that throws
     * UnsupportedOperationException is mapped to "configuration.internal.error". A null preview is
     * mapped to "connection.failed".
     */
    public ServicePreview retrievePreviewAssets(final ServiceConfiguration serviceConfiguration, final Locale locale) throws ServiceException {
        Objects.requireNonNull(serviceConfiguration, "The service configuration cannot be null");

        final boolean validFields = validateFields(serviceConfiguration);
        if (!validFields) {
            throw new ServiceException("The service configuration was null", "configuration.invalid.fields.error");
        }

        ServiceConfiguration encryptedConfiguration = encryptSensitiveValues(serviceConfiguration);
        if (encryptedConfiguration == null) {
            throw new ServiceException("Unable to decrypt the service configuration", "configuration.internal.error");
        }

        final IIntegrationService integrationService = m_integrationServiceRegistry.getService(serviceConfiguration.getServiceName());
        if (integrationService == null) {
            LOGGER.error("Service {} has never advertised itself", serviceConfiguration.getServiceName());
            throw new ServiceException("The requested service has not been advertised", "configuration.internal.error");
        }

        ServicePreview previewAssets;
        try {
            previewAssets = integrationService.retrievePreviewAssets(encryptedConfiguration.getConfigurationAttributes(), locale);
        } catch (UnsupportedOperationException e) {
            throw new ServiceException("The integration does not support preview functionality", e, "configuration.internal.error");
        }
        if (previewAssets == null) {
            throw new ServiceException("An error occurred while retrieving preview assets", "connection.failed");
        }
        return previewAssets;
    }

    /**
     * Builds a new repository on every call. For example, schema ID "tenant1" gives a repository
     * on schema "config_tenant1". A null or empty ID throws IllegalArgumentException, and a
     * QueryParseException from the repository is wrapped in a PersistenceException.
     */
    public ConfigurationRepository getConfigurationRepository(final String schemaID) throws PersistenceException {
        if (Strings.isNullOrEmpty(schemaID)) {
            throw new IllegalArgumentException("The schema id is null or empty");
        }

        try {
            return new ConfigurationRepository(getSchemaScopedQueryExecutor(schemaID));
        } catch (QueryParseException e) {
            throw new PersistenceException("There was a problem parsing queries: configuration-queries.xml", e);
        }
    }

    /**
     * Looks up the service's type with the default locale; if no type was advertised,
     * requireNonNull throws instead of returning false.
     */
    private boolean validateFields(final ServiceConfiguration serviceConfiguration) {
        final String serviceName = serviceConfiguration.getServiceName();
        final ConfigurationType configurationType = Objects.requireNonNull(
                m_serviceConfigurationTypeRegistry.getDefaultConfigurationType(serviceName),
                "No configuration type for service " + serviceName + " was ever advertised.");
        try {
            // Checks the attributes against the type's fields, using "configuration" as the root
            // name; a DataValidationException is logged and turned into false.
            configurationType.getConfigFields().validate("configuration", serviceConfiguration.getConfigurationAttributes());
            return true;
        } catch (DataValidationException e) {
            LOGGER.error("The configuration does not match the configuration type", e);
            return false;
        }
    }

    /**
     * Checks to make sure that there is not a current configuration with the same configuration name or a duplicate configuration.
     * If the {@code serviceConfiguration} is an update to an existing configuration, then the check will ignore that configuration.
     * @param serviceConfiguration the service configuration to validate.
     * @return "OK" if not a duplicate, otherwise an error message.
     * @throws PersistenceException if there is a problem with the persistence layer.
     */
    private String checkForDuplicates(final ServiceConfiguration serviceConfiguration) throws PersistenceException {
        final String serviceName = serviceConfiguration.getServiceName();
        final String configName = serviceConfiguration.getConfigName();
        final ConfigurationRepository configurationRepository = getConfigurationRepository(getRequiredRequestBoundSchemaId());
        // Loads the configurations of every service in the silo, so configuration names must be
        // unique across all services, not just within one.
        final Collection<ServiceConfiguration> serviceConfigurations = configurationRepository.getAllConfigurations();
        // A positive ID marks an update; that stored entry is removed so the configuration is not
        // compared with itself.
        if (serviceConfiguration.getConfigID() > 0) {
            // filter out the current config
            final ServiceConfiguration existingConfig = serviceConfigurations
                    .stream()
                    .filter(config -> config.getConfigID() == serviceConfiguration.getConfigID())
                    .findFirst()
                    .get();
            serviceConfigurations.remove(existingConfig);
        }
        // check for duplicate configuration name
        final boolean duplicateName =
                serviceConfigurations
                        .stream()
                        .filter(config -> config.getConfigName().equals(configName))
                        .findFirst()
                        .isPresent();
        if (duplicateName) {
            return "configuration.duplicate.name.error";
        }
        // check for duplicate configuration
        final ServiceConfiguration noSensitiveFields = removeSensitiveFields(serviceConfiguration);
        final ObjectData configProperties = noSensitiveFields.getConfigurationAttributes();
        final Collection<ServiceConfiguration> othersNoSensitiveFields = removeSensitiveFields(serviceConfigurations);
        final boolean duplicateConfig =
                othersNoSensitiveFields
                        .stream()
                        .filter(config -> config.getServiceName().equals(serviceName))
                        .filter(config -> config.getConfigurationAttributes().equals(configProperties))
                        .findFirst()
                        .isPresent();
        if (duplicateConfig) {
            return "configuration.duplicate.error";
        }
        return "OK";
    }

    /*
     * Gets the required request bound schema ID, and if it is not available an exception is thrown.
     */
    private String getRequiredRequestBoundSchemaId() {
        // Throws IllegalStateException when no silo is bound to the request; otherwise the silo's
        // ID value is cast to String.
        final SiloID siloID = m_siloIdProvider.getID();
        if (siloID == null) {
            throw new IllegalStateException("Could not find a request bound silo identifier");
        }
        return (String) siloID.getID();
    }

    /*
     * Uses the provided tenant scheme identifier to create a tenant scoped query executor used within this service.
     */
    private QueryExecutor getSchemaScopedQueryExecutor(final String schemaID) {
        // For example, "tenant1" becomes the schema path "config_tenant1".
        final String schemaPath = SCHEMA_PREFIX + schemaID;
        return new QueryExecutor(new SchemaScopedDataSource(m_dataSource, schemaPath));
    }

    /**
     * Determine if the data property with the specified name is sensitive data
     *
     * @param configFields The configuration fields of the service's configuration type.
     * @param propertyName The name of the property to inspect
     * @return boolean - true if the data is sensitive
     */
    private boolean isSensitiveData(final ObjectType configFields, final String propertyName) {
        // A property is sensitive when its name is in the type's sensitive set; callers check that
        // set for null first.
        final Set<String> sensitiveProperties = configFields.getSensitive();
        return sensitiveProperties.contains(propertyName);
    }

    /**
     * Returns a copy with each sensitive property replaced by StringData holding its text
     * encrypted with the service's certificate. Other properties and all metadata carry over
     * unchanged. If the type declares no sensitive set (null), the input itself is returned. A
     * non-null set, even an empty one, requires a registered certificate, and a missing
     * certificate yields null, which callers map to "configuration.internal.error".
     */
    private ServiceConfiguration encryptSensitiveValues(final ServiceConfiguration plaintextConfiguration) throws ServiceException {
        final String serviceName = plaintextConfiguration.getServiceName();
        final ConfigurationType configType = Objects.requireNonNull(
                m_serviceConfigurationTypeRegistry.getDefaultConfigurationType(serviceName),
                "No configuration type for service " + serviceName + " was ever advertised");
        final ObjectType configFields = configType.getConfigFields();
        if (configFields.getSensitive() == null) {
            return plaintextConfiguration;
        }
        // The service's single certificate goes into a one-element array, which is the form
        // CryptographyUtil.encrypt takes.
        final Certificate[] certificates = new Certificate[] {m_serviceCertificateRegistry.getCertificate(serviceName)};
        if (certificates[0] == null) {
            LOGGER.error("Cannot find a certificate for service {}", serviceName);
            return null;
        }

        final Map<String, IDataValue> properties = new HashMap<>();
        final ObjectData plaintextConfigurationAttributes = plaintextConfiguration.getConfigurationAttributes();
        for (Map.Entry<String, IDataValue> property : plaintextConfigurationAttributes.getAllProperties().entrySet()) {
            String key = property.getKey();
            IDataValue value = property.getValue();
            if (isSensitiveData(configFields, key)) {
                try {
                    value = new StringData(CryptographyUtil.encrypt(certificates, value.toString()));
                } catch (GeneralSecurityException e) {
                    LOGGER.error("Failed to encrypt sensitive data.", e);
                    // An encryption failure aborts the whole operation with a ServiceException
                    // instead of returning null.
                    throw new ServiceException("Failed to encrypt sensitive data, ", e);
                }
            }
            properties.put(key, value);
        }
        final ObjectData configAttributes = new ObjectData(plaintextConfigurationAttributes.getObjectType(), properties);
        return new ServiceConfiguration(
                serviceName,
                plaintextConfiguration.getConfigID(),
                plaintextConfiguration.getConfigName(),
                configAttributes,
                plaintextConfiguration.isEnabled(),
                plaintextConfiguration.isValid(),
                plaintextConfiguration.getStateMessage());
    }

    /**
     * Returns false when the service never registered an integration service; otherwise it returns
     * the service's own test result.
     */
    private boolean testConnection(final ServiceConfiguration serviceConfiguration) {
        final IIntegrationService integrationService = m_integrationServiceRegistry.getService(serviceConfiguration.getServiceName());
        if (integrationService == null) {
            LOGGER.error("Service {} has never advertised itself", serviceConfiguration.getServiceName());
            return false;
        }
        return integrationService.testConnection(serviceConfiguration.getConfigurationAttributes());
    }

    /**
     * Wraps the configuration in a singleton collection and returns the only element of the
     * stripped result.
     */
    private ServiceConfiguration removeSensitiveFields(final ServiceConfiguration configuration) {
        final Collection<ServiceConfiguration> noSensitiveFields = removeSensitiveFields(Collections.singleton(configuration));
        return noSensitiveFields.iterator().next();
    }

    /**
     * Looks up each service's configuration type once per call and caches it by service name. A
     * configuration whose type has a null or empty sensitive set is added as the same instance.
     * Any other configuration is rebuilt with its sensitive attributes removed. The result is a
     * HashSet, so the input order is not kept.
     */
    private Collection<ServiceConfiguration> removeSensitiveFields(final Collection<ServiceConfiguration> configurations) {
        final Collection<ServiceConfiguration> noSensitiveFields = new HashSet<>(configurations.size());
        final Map<String, ConfigurationType> configurationTypes = new HashMap<>();
        for (final ServiceConfiguration configuration : configurations) {
            ConfigurationType configurationType = configurationTypes.get(configuration.getServiceName());
            if (configurationType == null) {
                configurationType = getConfigurationType(configuration.getServiceName(), Locale.getDefault());
                configurationTypes.put(configuration.getServiceName(), configurationType);
            }
            final Set<String> sensitiveFields = configurationType.getConfigFields().getSensitive();
            if (sensitiveFields != null && !sensitiveFields.isEmpty()) {
                final ObjectData fields = getNonSensitiveFields(configuration.getConfigurationAttributes(), sensitiveFields);
                final ServiceConfiguration sensitiveFieldsGone = new ServiceConfiguration(
                        configuration.getServiceName(),
                        configuration.getConfigID(),
                        configuration.getConfigName(),
                        fields,
                        configuration.isEnabled(),
                        configuration.isValid(),
                        configuration.getStateMessage());
                noSensitiveFields.add(sensitiveFieldsGone);
            } else {
                noSensitiveFields.add(configuration);
            }
        }
        return noSensitiveFields;
    }

    /**
     * Copies every property except the sensitive ones into new data of the same object type. For
     * example, {host, user, password} with sensitive set {password} gives {host, user}.
     */
    private ObjectData getNonSensitiveFields(final ObjectData allFields, final Set<String> sensitiveFieldNames) {
        final ObjectData.Builder builder = new ObjectData.Builder(allFields.getObjectType());
        for (Map.Entry<String, IDataValue> propertyEntry : allFields.getAllProperties().entrySet()) {
            final String propertyName = propertyEntry.getKey();
            if (!sensitiveFieldNames.contains(propertyName)) {
                builder.withProperty(propertyName, propertyEntry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Prefixed to the silo ID to form each tenant's configuration schema name.
     */
    private static final String SCHEMA_PREFIX = "config_";

    /**
     * Field-injected source of the request-bound silo. It picks the tenant schema and also decides
     * whether non-multitenant services are listed.
     */
    @Autowired
    @Qualifier("siloIDProvider")
    private ISiloIDProvider m_siloIdProvider;

    private DataSource m_dataSource;

    private IServiceCertificateRegistry m_serviceCertificateRegistry;

    private IServiceConfigurationTypeRegistry m_serviceConfigurationTypeRegistry;

    private IServiceRegistry<IIntegrationService> m_integrationServiceRegistry;

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManagerService.class);
}
