/*
 * Forms a shared base for DXL workflow actions that holds collaborators Spring injects through
 * setter methods: a configuration retrieval proxy, a silo mapping service, a certificate provider,
 * a message source and a configuration type. Subclasses reach them through protected getters and
 * through decryptConfiguration. That method unlocks a stored configuration using the private key
 * and certificate the provider returns for this action's service name. Setter injection runs after
 * construction, so these helpers depend on injection having finished before they are used.
 */
package com.belbeno.eso.service.dxl.action;

import com.belbeno.configuration.api.IConfigurationRetrievalService;
import com.belbeno.configuration.utils.CryptographyUtil;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.persistence.WorkflowSiloMappingService;
import com.belbeno.eso.workflow.WorkflowAction;
import com.belbeno.integration.certificate.ICertificateProvider;
import com.belbeno.integration.service.api.ConfigurationType;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

/**
 * A parent class for all DXL workflow action categories.
 */
public abstract class DxlWorkflowAction extends WorkflowAction {

    private IConfigurationRetrievalService m_configurationRetrievalServiceProxy;
    private WorkflowSiloMappingService m_siloMappingService;
    private ICertificateProvider m_certificateProvider;
    /**
     * Protected key string shared with subclasses; this class never reads it.
     */
    protected static final String SERVICE_CONFIG_ID = "discoveryConfigID";
    private ConfigurationType m_configurationType;

    @Autowired
    public void setCertificateProvider(final ICertificateProvider certificateProvider) {
        m_certificateProvider = Objects.requireNonNull(certificateProvider, "The certificate provider cannot be null");
    }

    @Autowired
    public void setConfigurationRetrievalServiceProxy(
            final IConfigurationRetrievalService configurationRetrievalServiceProxy) {
        m_configurationRetrievalServiceProxy = Objects.requireNonNull(configurationRetrievalServiceProxy,
                "The configuration retrieval service proxy must not be null");
    }

    @Autowired
    public void setSiloMappingService(final WorkflowSiloMappingService siloMappingService) {
        m_siloMappingService = Objects.requireNonNull(siloMappingService, "The silo mapping service cannot be null");
    }

    /**
     * The qualifier picks the bean named DxlServiceMessageSource when several MessageSource beans
     * exist.
     */
    @Autowired
    @Qualifier("DxlServiceMessageSource")
    public void setMessageSource(final MessageSource messageSource) {
        // Stored in the message source field inherited from WorkflowAction.
        m_messageSource = Objects.requireNonNull(messageSource, "Message source cannot be null");
    }

    @Autowired
    public void setConfigurationType(final ConfigurationType configurationType) {
        // Unlike the other setters this one has no null check, so a null type reaches
        // CryptographyUtil unchanged.
        m_configurationType = configurationType;
    }

    protected IConfigurationRetrievalService getConfigurationRetrievalService() {
        return m_configurationRetrievalServiceProxy;
    }

    protected ObjectData decryptConfiguration(final ObjectData encryptedConfig) {
        // The key and certificate are both fetched by getServiceName() on every call, so they
        // always belong to the same service.
        return CryptographyUtil.decryptConfiguration(encryptedConfig,
                m_certificateProvider.getPrivateKey(getServiceName()),
                m_certificateProvider.getCertificate(getServiceName()), m_configurationType);
    }

    protected WorkflowSiloMappingService getSiloMappingService() {
        return m_siloMappingService;
    }
}
