/*
 * Fetches the assets of one asset group for a single silo by delegating to an
 * ISPIAssetGroupService. The connection details arrive through the constructor. The SPI service
 * arrives through a setter that Spring autowires by type because of @Configurable, which also
 * works for instances built with new. getAssets wraps the SPI call in an SPISiloTask keyed by the
 * connection's silo ID and runs it synchronously. It turns any SPIServiceException into a
 * NexposeClientServiceException with INTERNAL_ERROR.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;
import com.belbeno.eso.nexpose.client.api.service.IAssetGroupServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.Asset;
import com.belbeno.eso.nexpose.spi.ISPIAssetGroupService;
import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.multitenant.silo.SiloID;

import java.util.Collection;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(autowire = Autowire.BY_TYPE)
public class DirectAssetGroupServiceClient implements IAssetGroupServiceClient {
    
    public DirectAssetGroupServiceClient(final NexposeClientConnectionDetails nexposeClientConnectionDetails) {
        m_nexposeClientConnectionDetails = 
                Objects.requireNonNull(nexposeClientConnectionDetails, "The connection details cannot be null");
    }
    
    /**
     * Must run before getAssets, because until then the service field is null and the lambda would
     * throw NullPointerException once the task invokes it.
     */
    @Autowired
    public void setAssetGroupService(final ISPIAssetGroupService service) {
        m_assetGroupService = 
                Objects.requireNonNull(service, "The asset group service cannot be null");
    }

    @Override
    public Collection<Asset> getAssets(int assetGroupID) throws NexposeClientServiceException {

        try {
            return
                new SPISiloTask<Collection<Asset>>(
                    "get-assets-for-group", 
                    new SiloID(m_nexposeClientConnectionDetails.getSiloId()), 
                    () -> m_assetGroupService.getAssets(assetGroupID))
                .runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot retrieve asset summary from Nexpose SPI", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        } 
    }
    
    private final NexposeClientConnectionDetails m_nexposeClientConnectionDetails;
    private ISPIAssetGroupService m_assetGroupService;
}
