package com.belbeno.integration.dxl;

import com.belbeno.configuration.utils.CryptographyUtil;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.integration.communication.api.IIntegrationCommunicator;
import com.belbeno.integration.service.ExternalProductIntegrationService;
import com.belbeno.integration.type.IIntegrationType;

import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Integration service for DXL whose connection test decrypts the configuration and connects to the
 * fabric with the client kept for it, or with a client made for the test alone.
 */
public class DxlIntegrationService extends ExternalProductIntegrationService {

  private DxlConnectionService m_connectionService;

  /**
   * Constructs a new DXL integration service.
   *
   * @param serviceName                  The name of this service.
   * @param displayName                  The display name for the service.
   * @param integrationTypes             The integration types that are installed for this service.
   * @param integrationCommunicator      The integration communicator.
   */
  public DxlIntegrationService(final String serviceName,
                               final String displayName,
                               final Collection<IIntegrationType> integrationTypes,
                               final IIntegrationCommunicator integrationCommunicator) {
    super(serviceName, displayName, integrationTypes, true, integrationCommunicator);
    m_messageSource.setBasename("classpath:com/belbeno/integration/dxl/i18n/dxlMessages");
  }

  @Autowired
  public void setConnectionService(final DxlConnectionService connectionService) {
    m_connectionService = Objects.requireNonNull(connectionService, "The connection service cannot be null");
  }

  @Override
  public boolean testConnection(final ObjectData objectData) {
    Objects.requireNonNull(objectData, "The dxl configuration must not be null");

    // Sensitive fields arrive encrypted; a failed decryption is a failed test.
    ObjectData plaintextConfiguration = CryptographyUtil.decryptConfiguration(objectData, getPrivateKey(), getCertificate(), getConfigurationType());
    if (plaintextConfiguration == null) {
      LOGGER.error("Could not decrypt sensitive fields");
      return false;
    }

    return m_connectionService.testConnection(plaintextConfiguration);
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(DxlIntegrationService.class);
}
