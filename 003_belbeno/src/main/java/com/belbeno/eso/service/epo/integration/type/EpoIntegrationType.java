/*
 * Base class for ePO integration types that turns a step configuration into a connected ePO client
 * and describes the configuration the step needs. Spring injects the collaborators through the
 * setters before any helper runs. The helpers chain by type: getEncryptedServiceConfiguration
 * fetches the stored attributes, createEpoConfiguration maps them, decryptServiceConfiguration
 * swaps in the plaintext password, and getEpoClientInstance asks the factory for a Client. Other
 * helpers validate step parameters against metadata and build metadata with a hidden, required
 * configuration-ID property. Retrieval and validation failures are reported through
 * handleServiceException, logged, then rethrown as ServiceException.
 */
package com.belbeno.eso.service.epo.integration.type;

import com.belbeno.configuration.api.IConfigurationRetrievalService;
import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.configuration.utils.CryptographyUtil;
import com.belbeno.epo.Client;
import com.belbeno.epo.ClientCommandException;
import com.belbeno.epo.EPOConfiguration;
import com.belbeno.eso.domain.model.data.BooleanData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.DataValidationException;
import com.belbeno.eso.domain.model.type.IntegerType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.epo.action.EpoClientFactory;
import com.belbeno.eso.service.epo.action.exception.EpoServiceMetadataActionException;
import com.belbeno.integration.certificate.ICertificateProvider;
import com.belbeno.integration.dto.Status;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.integration.exception.StatusBearingException;
import com.belbeno.integration.integration.type.IntegrationType;
import com.belbeno.integration.persistence.IntegrationSiloMappingService;
import com.belbeno.integration.service.api.ConfigurationType;
import com.belbeno.integration.type.IntegrationTypeMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

/**
 * A shared base class for all type in the EPO service
 *
 */

public abstract class EpoIntegrationType extends IntegrationType {

    /**
     * Used to load a stored service configuration by ID and silo in
     * getEncryptedServiceConfiguration.
     */
    private IConfigurationRetrievalService m_configurationRetrievalServiceProxy;

    /**
     * Passed unchanged to CryptographyUtil when decrypting the password.
     */
    private ConfigurationType m_configurationType;
    
    /**
     * Supplies the private key and certificate, looked up by this service's name, for password
     * decryption.
     */
    private ICertificateProvider m_certificateProvider;

    /**
     * Maps an integration option ID to the silo ID that configuration lookups are scoped to.
     */
    private IntegrationSiloMappingService m_siloMappingService;
    
    private EpoClientFactory m_epoClientFactory;
    
    /**
     * Key shared by the step's configuration parameters, each metadata detail entry and the
     * metadata property, so all three must use the same name.
     */
    protected static final String SERVICE_CONFIG_ID = "discoveryConfigID";
    
    /**
     * Attribute key whose value is copied from each stored configuration into the metadata
     * details.
     */
    private static final String CONFIG_NAME = "configName";
    
    private static final String PASSWORD = "password";

    /**
     * Sets the configurationRetrievalServiceProxy property.
     * 
     * @param p_configurationRetrievalServiceProxy
     */
    @Autowired
    public void setConfigurationRetrievalServiceProxy(IConfigurationRetrievalService p_configurationRetrievalServiceProxy) {
        m_configurationRetrievalServiceProxy = Objects.requireNonNull(p_configurationRetrievalServiceProxy, "The configuration retrieval service proxy must not be null");
    }
    /**
     * Sets the certificateProvider property.
     *
     * @param p_certificateProvider
     */
    @Autowired
    public void setCertificateProvider(ICertificateProvider p_certificateProvider) {
        LOGGER.debug("The certificate provider is being set");
        m_certificateProvider = Objects.requireNonNull(p_certificateProvider, "The certificate provider cannot be null");
    }
    
    /**
     * Sets the epoClientFactory property.
     *
     * @param p_epoClientFactory
     */
    @Autowired
    public void setEpoClientFactory(EpoClientFactory p_epoClientFactory) {
        m_epoClientFactory = Objects.requireNonNull(p_epoClientFactory, "The ePO client factory cannot be null");
    }

    /**
     * setter for IntegrationSiloMappingService 
     * @param p_siloMappingService to set
     */
    @Autowired
    public void setIntegrationSiloMappingService(IntegrationSiloMappingService p_siloMappingService) {
        m_siloMappingService = Objects.requireNonNull(p_siloMappingService, "The silo mapping service cannot be null");
    }
    
    /**
     * setter to set the  configurationType
     * @param p_configurationType
     */
    @Autowired
    public void setConfigurationType(ConfigurationType p_configurationType){
        // Stored as given, without the null check the other setters apply.
        m_configurationType = p_configurationType;
    }
    
    /**
     * Fills the message source field declared in the superclass with the ePO-specific bean,
     * replacing whatever was set before.
     */
    @Autowired
    @Qualifier("EpoServiceMessageSource")
    public void setMessageSource(MessageSource p_messageSource) {
        m_messageSource =Objects.requireNonNull(p_messageSource, "Message source cannot be null") ;
    }
    

    /**
     * Get a new EPO Client instance.
     * 
     * @param p_epoConfig
     *            The EPO Configuration information.
     * @return The EPO Client.
     */
    protected Client getEpoClientInstance(EPOConfiguration p_epoConfig) {
        // Rejects null here so the factory always receives a configuration; the factory itself
        // must already have been injected.
        Objects.requireNonNull(p_epoConfig, "The epo configuration must not be null");
        return m_epoClientFactory.getEpoClientInstance(p_epoConfig);
    }

    protected IConfigurationRetrievalService getConfigurationRetrievalService() {
        return m_configurationRetrievalServiceProxy;
    }

    protected IntegrationSiloMappingService getSiloMappingService() {
        return  m_siloMappingService;
    }

    protected EPOConfiguration decryptServiceConfiguration(EPOConfiguration p_encryptedConfig) {

        // Only the password is wrapped, as a one-property ObjectData, because decryptConfiguration
        // works on ObjectData rather than on a bare string.
        ObjectData encryptedData = new ObjectData.Builder("password").withProperty("password", new StringData(p_encryptedConfig.getPassword())).build();
        // Key and certificate are fetched per call by getServiceName(), so a subclass with a
        // different service name decrypts with different credentials.
        ObjectData plaintextPassword = CryptographyUtil.decryptConfiguration(encryptedData, m_certificateProvider.getPrivateKey(this.getServiceName()), m_certificateProvider.getCertificate(this.getServiceName()), m_configurationType);
        
        // Builds a new configuration that copies every other field from the input and replaces
        // only the password; the input object is left as it was.
        return new EPOConfiguration(p_encryptedConfig.getUsername(), plaintextPassword.getPropertyValue("password").getStringValue(), p_encryptedConfig.getHostname(), p_encryptedConfig.getPort(), p_encryptedConfig.allowUntrusted());
    }


    protected boolean isCredentialBad(ClientCommandException p_exception) {
        String exceptionMessage = p_exception.getMessage();

        // Both fragments must appear; a message containing "Request Status: 401" without "Error
        // Unknown error occurred" returns false.
        return exceptionMessage.contains("Error Unknown error occurred") && exceptionMessage.contains("Message: Request Status: 401");
    }

    protected ObjectData getEncryptedServiceConfiguration(StepConfiguration p_stepConfiguration) throws ServiceException {

        // The step's discoveryConfigID parameter selects which stored configuration to load;
        // validateConfigurationParams is the helper that enforces it as required.
        int configID = p_stepConfiguration.getConfigurationParams().getPropertyValue(SERVICE_CONFIG_ID).getIntegerValue();

        UUID integrationOptionID = p_stepConfiguration.getIntegrationOptionID();

        ServiceConfiguration serviceConfig;

        try {
            // The lookup is scoped to the silo mapped from the step's integration option, so the
            // same config ID can resolve differently per option.
            serviceConfig = m_configurationRetrievalServiceProxy.getConfiguration(configID, m_siloMappingService.lookupSiloId(integrationOptionID), true);
        } catch (ServiceException e) {

            // The status is reported against the integration option first, so it is recorded even
            // though the caller only receives the rethrown exception.
            handleServiceException(new StatusBearingException(getServiceName(), "Failed to retrieve the service configuration", e, Status.StatusCode.INTERNAL_ERROR, "default.error.message"), integrationOptionID);

            LOGGER.error("Could not retrieve the service configuration for integration option {}", integrationOptionID, e);
            // Rethrown with the original as cause so callers still see why the lookup failed.
            throw new ServiceException("Failed to retrieve the service configuration", e);
        }

        // Returns the attributes as stored; no decryption happens here, the password is handled
        // later by decryptServiceConfiguration.
        return serviceConfig.getConfigurationAttributes();
    }

    protected EPOConfiguration createEpoConfiguration(ObjectData p_configValues) {
        // Each value is cast to its expected data type, so a stored attribute of another type
        // fails here with ClassCastException.
        StringData username = (StringData) p_configValues.getPropertyValue("username");
        StringData password = (StringData) p_configValues.getPropertyValue("password");
        StringData server = (StringData) p_configValues.getPropertyValue("server");
        IntegerData port = (IntegerData) p_configValues.getPropertyValue("port");
        BooleanData untrustedCertificatePermitted = (BooleanData) p_configValues.getPropertyValue("untrustedCertificatePermitted");
        
        // For example, attributes username "admin", server "host", port 8443 and
        // untrustedCertificatePermitted true map directly to those constructor arguments in that
        // order.
        return new EPOConfiguration(username.getStringValue(), password.getStringValue(), server.getStringValue(), port.getIntegerValue(), untrustedCertificatePermitted.getBooleanValue());
    }

    /**
     * This utility method is used to validate configuration params using integration type metadata
     *
     * @param p_metadata
     * @param p_config
     * @throws ServiceException
     */

    protected void validateConfigurationParams(final IntegrationTypeMetadata p_metadata, final StepConfiguration p_config) throws ServiceException {

        try {

            // The schema is rebuilt on each call from the metadata's type name, properties,
            // required list and dependencies.
            ObjectType schema = new ObjectType(p_metadata.getTypeName(), p_metadata.getProperties(), p_metadata.getRequired(), p_metadata.getDependencies());
            schema.validate(null, p_config.getConfigurationParams());
        } catch (DataValidationException dataValidationException) {
            // Reported with key invalid.configuration.params and the integration type name as its
            // only message argument.
            handleServiceException(new StatusBearingException(this.getServiceName(), dataValidationException.getMessage(), dataValidationException, 
            		Status.StatusCode.INTERNAL_ERROR, "invalid.configuration.params", Collections.singletonList(this.getIntegrationTypeInfo().getIntegrationTypeName()).toArray()), p_config.getIntegrationOptionID());

            LOGGER.error("The following configuration parameters {} are invalid ", p_config.getConfigurationParams());
            // Callers get a ServiceException wrapping the validation error after the status has
            // been reported.
            throw new ServiceException("The configuration was invalid", dataValidationException);
        }
    }

    /**
     * This utility method is used to generate IntegrationTypeMetadata builder with configuration related metadata
     *
     * @param p_serviceConfigurations
     * @return
     */
    protected IntegrationTypeMetadata.Builder generateIntegrationTypeMetadata(Collection<ServiceConfiguration> p_serviceConfigurations, String p_integrationTypeName) throws ServiceException{
        // Null and empty are treated alike and rejected with message key
        // no.epo.configurations.found, so the result is never built without choices.
        if (p_serviceConfigurations == null || p_serviceConfigurations.isEmpty()) {
            LOGGER.error("No epo configuration found in the configuration manager, Please configure one and try again");
            throw new EpoServiceMetadataActionException("No epo configuration found in the configuration manager, Please configure one and try again","no.epo.configurations.found");
        }

        // A set, so duplicate configuration IDs collapse into one allowed value.
        Set<Integer> serviceConfigurationIDs = new HashSet<>();
        IntegrationTypeMetadata.Builder integrationTypeMetadata = new IntegrationTypeMetadata.Builder(p_integrationTypeName);
        integrationTypeMetadata.withServiceName(this.getServiceName());
        // One detail is added per configuration, duplicates included. Example: IDs 3 and 7 named
        // "A" and "B" give two details, {A, 3} and {B, 7}, and an allowed-ID set of {3, 7}.
        for (ServiceConfiguration serviceConfiguration : p_serviceConfigurations) {
            serviceConfigurationIDs.add(serviceConfiguration.getConfigID());
            IDataValue configName = serviceConfiguration.getConfigurationAttributes().getPropertyValue(CONFIG_NAME);
            ObjectData.Builder configurationDetailsBuilder = new ObjectData.Builder(p_integrationTypeName);
            configurationDetailsBuilder.withProperty(CONFIG_NAME, configName).withProperty(SERVICE_CONFIG_ID, new IntegerData(serviceConfiguration.getConfigID()));
            ObjectData configurationDetails = configurationDetailsBuilder.build();
            integrationTypeMetadata.withDetail(configurationDetails);
        }
        // The collected IDs are the allowed values for the ID property, which is also required and
        // hidden.
        integrationTypeMetadata.withProperty(SERVICE_CONFIG_ID, new IntegerType(1, false, Integer.MAX_VALUE, false, serviceConfigurationIDs))
                .withRequiredProperty(SERVICE_CONFIG_ID).withHiddenProperty(SERVICE_CONFIG_ID);

        return integrationTypeMetadata;
    }


    /**
     * This utility method is used to generate IntegrationTypeMetadata builder with configuration related metadata when
     * the service configurations to select from are unknown; the ID can still be set and is not restricted to known values.
     *
     * @return
     */
    protected IntegrationTypeMetadata.Builder generateIntegrationTypeMetadata(String p_integrationTypeName){
        // Unlike the overload above, this one sets no details and needs no configurations, so it
        // never throws.
        IntegrationTypeMetadata.Builder integrationTypeMetadata = new IntegrationTypeMetadata.Builder(p_integrationTypeName);

        // Passes null as the allowed-value set and hard-codes the service name "epo" instead of
        // calling getServiceName().
        integrationTypeMetadata
        .withProperty(SERVICE_CONFIG_ID, new IntegerType(1, false, Integer.MAX_VALUE, false, null))
        .withRequiredProperty(SERVICE_CONFIG_ID)
        .withHiddenProperty(SERVICE_CONFIG_ID)
        .withServiceName("epo");
        
        return integrationTypeMetadata;
    }
    
    
    /**
     * Shared by all subclasses because it is static and bound to this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EpoIntegrationType.class);

}
