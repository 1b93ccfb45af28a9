/*
 * Base for Nexpose workflow actions. It holds shared type and property identifiers, builds Nexpose
 * clients either from explicit service properties or from the silo mapped to a workflow, and gives
 * subclasses the injected message source, workflow persistence and JSON persistence wrapper. Both
 * client paths parse connection details with NexposeClientConnectionDetailsParser and hand them to
 * the injected client factory.
 */
package com.belbeno.eso.service.nexpose.action;

import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.client.api.INexposeClientFactory;
import com.belbeno.eso.service.nexpose.NexposeClientConnectionDetailsParser;
import com.belbeno.eso.workflow.IWorkflowServicePersistence;
import com.belbeno.eso.workflow.WorkflowAction;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.integration.type.ServiceProperty;

import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

/**
 * Abstract action for the Nexpose service
 */
public abstract class NexposeWorkflowAction extends WorkflowAction {

    public static final String ASSET_TYPE_ID = "asset";
    public static final String SITE_TYPE_ID = "site";
    public static final String HOSTNAME = "hostname";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String SITE_ID = "siteID";
    public static final String VULNERABILITY_ID = "vulnID";
    public static final String STEP_RUNNING = "step-running";

    /**
     * Setter injection with the qualifier selects the bean named "ServiceMessageSource"; a null
     * source is rejected at wiring time.
     */
    @Autowired
    @Qualifier("ServiceMessageSource")
    public void setMessageSource(MessageSource messageSource) {
        m_messageSource = Objects.requireNonNull(messageSource, "Message source cannot be null");
    }

    /**
     * Builds a client from whatever address, port, locale and credentials the given properties
     * hold.
     */
    protected INexposeClient getNexposeClient(ServiceProperties serviceProperties) {
        Objects.requireNonNull(serviceProperties, "The service properties object cannot be null");
        return m_nexposeClientFactory.getNexposeClient(NexposeClientConnectionDetailsParser.parseFrom(serviceProperties));
    }

    protected INexposeClient getNexposeClient(UUID workflowId) throws ServiceException {
        Objects.requireNonNull(workflowId, "The workflow ID object cannot be null");
        // Only the silo id is filled in, so the parsed details carry no address, port, locale or
        // authentication and rely on the builder's defaults.
        ServiceProperties serviceProperties = ServiceProperties.builder().addProperty(ServiceProperty.SILO_ID.toString(), m_workflowServicePersistence.getMappedSiloId(workflowId)).build();
        return m_nexposeClientFactory.getNexposeClient(NexposeClientConnectionDetailsParser.parseFrom(serviceProperties));
    }

    /**
     * Gets the silo mapped to the given workflow.
     *
     * @param workflowID The workflow ID.
     * @return The silo ID mapped to the workflow.
     */
    protected String getSilo(UUID workflowID) {
        // The lookup result is returned as is, without checking whether a silo is actually mapped.
        Objects.requireNonNull(workflowID, "The workflow ID cannot be null");
        return m_workflowServicePersistence.getMappedSiloId(workflowID);
    }

    /**
     * The builder an action's metadata starts from, named after the action. Actions whose metadata
     * depends on what the console holds override this.
     */
    protected WorkflowActionMetadata.Builder getActionMetadataBuilder(INexposeClient nexposeClient) throws ServiceException {
        return new WorkflowActionMetadata.Builder(getActionInfo().getActionName());
    }

    protected MessageSource getMessageSource() {
        return m_messageSource;
    }

    protected IWorkflowServicePersistence getWorkflowServicePersistence() {
        return m_workflowServicePersistence;
    }

    protected ActionPersistenceWrapperService getPersistenceWrapperService() {
        return m_persistenceWrapperService;
    }

    /**
     * The factory receives parsed connection details and returns the client; both getNexposeClient
     * overloads depend on it.
     */
    @Autowired
    private INexposeClientFactory m_nexposeClientFactory;
    @Autowired
    private IWorkflowServicePersistence m_workflowServicePersistence;

    @Autowired
    private ActionPersistenceWrapperService m_persistenceWrapperService;
}
