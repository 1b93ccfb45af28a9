/*
 * Installs the DXL integration in two independent steps. initialize builds a child Spring context
 * of the application context from the DXL config package. It then advertises the integration
 * service, with its configuration type and certificate, to the configuration manager, and the
 * workflow service to the conductor. A failure in either step is logged and does not stop the
 * other.
 */
package com.belbeno.integration.dxl.install;

import com.belbeno.configuration.advertisement.api.IServiceAdvertisementPublisher;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.dxl.DxlWorkflowService;
import com.belbeno.eso.workflow.IESOIntegration;
import com.belbeno.integration.certificate.ICertificateProvider;
import com.belbeno.integration.dxl.DxlIntegrationService;
import com.belbeno.integration.service.DirectProxyIntegrationService;
import com.belbeno.integration.service.api.ConfigurationType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Install the services and actions required to interact with DXL.
 */
@Component
public class DxlIntegrationInstaller implements IESOIntegration {

  private static final Logger LOGGER = LoggerFactory.getLogger(DxlIntegrationInstaller.class);

  @Autowired
  private IServiceAdvertisementPublisher m_serviceAdvertisementPublisher;

  @Autowired
  private ApplicationContext m_parentApplicationContext;

  @Override
  public String getIntegrationName() {
    return "DXL";
  }

  /**
   * Initialize the DXL integration: the workflow service is advertised to the conductor, and the
   * configuration type, certificate and integration service to the configuration manager.
   *
   * @param parentContext The context passed in on integration initialization.
   */
  @Override
  public void initialize(final IESOContextBundle parentContext) {
    LOGGER.info("{} is being initialized with this context: {}", getIntegrationName(), parentContext);

    // The parent lets the DXL beans be injected with the application's beans; refresh creates the
    // singletons, so the connection watch starts here.
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.setParent(m_parentApplicationContext);
    context.scan("com.belbeno.integration.dxl.config");
    context.refresh();

    // Publish the configuration type, certificate and service with the advertisement publisher
    try {
      // The certificate is looked up by the service name the integration service reports, and the
      // service is advertised wrapped in a DirectProxyIntegrationService.
      final DxlIntegrationService dxlIntegrationService = context.getBean(DxlIntegrationService.class);
      final ICertificateProvider certificateProvider = context.getBean(ICertificateProvider.class);
      final String serviceName = dxlIntegrationService.getIntegrationServiceInfo().getServiceName();
      final ConfigurationType configurationType = context.getBean(ConfigurationType.class);
      m_serviceAdvertisementPublisher.advertise(serviceName, configurationType, certificateProvider.getCertificate(serviceName), new DirectProxyIntegrationService(dxlIntegrationService));
    } catch (Exception e) {
      // Any failure here, including a missing bean, is only logged, so the workflow service below
      // is still advertised.
      LOGGER.error("{} was unable to advertise its data to configuration manager. ",
              getIntegrationName(),
              e);
    }

    // Now advertise the workflow service with the conductor
    try {
      // Only a ServiceException is caught; the workflow service then stays unadvertised and
      // initialization still completes.
      parentContext.getConductorCommunicator().advertise(context.getBean(DxlWorkflowService.class));
    } catch (ServiceException e) {
      LOGGER.error(getIntegrationName() + " was unable to advertise itself to eso.  Service is unavailable.", e);
    }

    LOGGER.info("{} Workflow Service initialization complete.", getIntegrationName());
  }
}
