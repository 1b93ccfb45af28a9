/*
 * Checks that stored connection settings reach a working remote server. The settings are
 * decrypted, their five fields are unpacked into an EPOConfiguration, a client is obtained from
 * the injected factory, and a help command is run. Each failure along the way is logged and
 * reported as false rather than thrown. The client factory is supplied by setter injection after
 * construction, so it must be set before testConnection is called.
 */
package com.belbeno.integration.epo;

import com.belbeno.configuration.utils.CryptographyUtil;
import com.belbeno.epo.Client;
import com.belbeno.epo.ClientCommandException;
import com.belbeno.epo.EPOConfiguration;
import com.belbeno.eso.domain.model.data.BooleanData;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.service.epo.action.EpoClientFactory;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.service.ExternalProductIntegrationService;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EpoIntegrationService extends ExternalProductIntegrationService {

  private EpoClientFactory m_epoClientFactory;

  /**
   * Constructs a new ePO integration service.
   *
   * @param serviceName                  The name of this service.
   * @param displayName                  The display name for the service so that it can be
   *                                     uniquely referred to by external entities.
   * @param integrationTypes             The integration types that are installed for this service.
   * @param integrationCommunicator      The integration communicator to use to send back
   *                                     reports of the actions executed.
   */
  public EpoIntegrationService(final String serviceName,
                               final String displayName,
                               final Collection<IIntegrationType> integrationTypes,
                               final IIntegrationCommunicator integrationCommunicator) {
    super(serviceName, displayName, integrationTypes, true, integrationCommunicator);
    // m_messageSource is inherited from the base service; this points it at the epoMessages
    // bundle, which is separate from the epoLabels and epoConfigMessages bundles set up in
    // EpoWorkflowServiceConfiguration.
    m_messageSource.setBasename("classpath:com/belbeno/integration/epo/i18n/epoMessages");
  }

  @Autowired
  public void setEpoClientFactory(EpoClientFactory epoClientFactory) {
    // Rejects null at injection time, so a missing factory fails at wiring rather than later
    // inside testConnection.
    m_epoClientFactory = Objects.requireNonNull(epoClientFactory, "The ePO client factory cannot be null");
  }

  @Override
  public boolean testConnection(ObjectData objectData) {
    Objects.requireNonNull(objectData, "The epo configuration must not be null");

    // Decryption uses this service's private key and certificate together with its configuration
    // type; a null result is the only decryption failure signal checked here, and it turns into a
    // false test result.
    ObjectData plaintextConfiguration = CryptographyUtil.decryptConfiguration(objectData, getPrivateKey(), getCertificate(), getConfigurationType());
    if (plaintextConfiguration == null) {
      LOGGER.error("Could not decrypt sensitive fields");
      return false;
    }

    // These keys and casts must match the properties declared in
    // EpoWorkflowServiceConfiguration.buildConfigurationType, where all five are required and
    // typed as string, string, string, integer and boolean.
    StringData usernameData = (StringData) plaintextConfiguration.getPropertyValue("username");
    StringData passwordData = (StringData) plaintextConfiguration.getPropertyValue("password");
    StringData serverData = (StringData) plaintextConfiguration.getPropertyValue("server");
    IntegerData portData = (IntegerData) plaintextConfiguration.getPropertyValue("port");
    BooleanData untrustedCertificatePermitted = (BooleanData) plaintextConfiguration.getPropertyValue("untrustedCertificatePermitted");

    EPOConfiguration epoConfiguration = new EPOConfiguration(
        usernameData.getStringValue(),
        passwordData.getStringValue(),
        serverData.getStringValue(),
        portData.getIntegerValue(),
        untrustedCertificatePermitted.getBooleanValue());

    // A new client is requested for every test, built from the freshly decrypted settings, so
    // changed credentials take effect without any cached state here.
    Client epoClient = m_epoClientFactory.getEpoClientInstance(epoConfiguration);

    // The help command takes no arguments, so an empty parameter map is sent.
    Map<String, String> params = new HashMap<>();
    String response;
    try {
      // Any ClientCommandException, such as a connection or authentication failure, ends the test
      // with false instead of propagating to the caller.
      response = epoClient.executeCommand("core.help", params);
    } catch (ClientCommandException e) {
      LOGGER.error("Cannot execute the 'help' command on the epo client", e);
      return false;
    }

    LOGGER.debug("response from ePO is {}", response);

    // Reaching the server is not enough: the help text must also contain this exact lowercase
    // substring. The check is case-sensitive, and a null response counts as failure.
    return response != null && response.contains("nexpose");
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(EpoIntegrationService.class);
}
