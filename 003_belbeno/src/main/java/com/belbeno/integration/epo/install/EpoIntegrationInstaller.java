package com.belbeno.integration.epo.install;

import com.belbeno.configuration.advertisement.api.IServiceAdvertisementPublisher;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.IESOIntegration;
import com.belbeno.integration.certificate.ICertificateProvider;
import com.belbeno.integration.epo.EpoIntegrationService;
import com.belbeno.integration.service.DirectProxyIntegrationService;
import com.belbeno.integration.service.api.ConfigurationType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Install the various services and actions required to interact with ePO.
 */
@Component
public class EpoIntegrationInstaller implements IESOIntegration {

  private static final Logger LOGGER = LoggerFactory.getLogger(EpoIntegrationInstaller.class);

  @Autowired
  private IServiceAdvertisementPublisher m_serviceAdvertisementPublisher;

  @Autowired
  private ApplicationContext m_parentApplicationContext;

  /**
   * Provide the integration name for this installer.
   *
   * @return The integration name.
   */
  @Override
  public String getIntegrationName() {
    return "ePO";
  }

  /**
   * Initialize the ePO integration:
   *  There are two services, the integration service, and the workflow service.
   *
   *  The workflow service gets advertised to the configuration manager, and the
   *  integration service gets advertised to the eso manager.
   *
   * @param parentContext The context passed in on integration initialization.
   */
  @Override
  public void initialize(final IESOContextBundle parentContext) {
    LOGGER.info("{} is being initialized with this context: {}", getIntegrationName(), parentContext);

    // This child context holds the ePO configuration beans, apart from the host context.
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // The parent must be set before refresh so that the scanned beans can be wired with beans from
    // the host context.
    context.setParent(m_parentApplicationContext);
    context.scan("com.belbeno.integration.epo.config");
    // Beans are created only here, so setParent and scan have to come first.
    context.refresh();

    // Publish the service with the advertisement publisher
    try {
      final EpoIntegrationService epoIntegrationService = context.getBean(EpoIntegrationService.class);
      final ICertificateProvider certificateProvider = context.getBean(ICertificateProvider.class);
      final String serviceName = epoIntegrationService.getIntegrationServiceInfo().getServiceName();
      final ConfigurationType configurationType = context.getBean(ConfigurationType.class);
      m_serviceAdvertisementPublisher.advertise(serviceName, configurationType, certificateProvider.getCertificate(serviceName), new DirectProxyIntegrationService(epoIntegrationService));
    } catch (Exception e) {
      LOGGER.error("{} was unable to advertise its data to configuration manager. ",
              getIntegrationName(),
              e);
    }

    // Now advertise the integration service with eso
    try {
      // This runs even if the first advertisement failed. A ServiceException is logged and
      // initialize still returns normally, but other exceptions propagate.
      parentContext.getIntegrationManagerServiceCommunicator().advertise(context.getBean(EpoIntegrationService.class));
    } catch (ServiceException e) {
      LOGGER.error(getIntegrationName() + " integration service was unable to advertise itself to eso.  Service is unavailable.", e);
    }

    LOGGER.info("{} Workflow Service and Integration Service initialization complete.", getIntegrationName());
  }
}
