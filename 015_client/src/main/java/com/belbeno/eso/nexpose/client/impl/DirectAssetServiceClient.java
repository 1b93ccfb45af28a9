/*
 * Gives the Nexpose client API access to the asset operations of an ISPIAssetService for one silo.
 * Each supported method follows the same path. It builds an SPISiloTask from a label, a SiloID
 * made from the connection's silo ID and a lambda that calls the service, then runs it
 * synchronously. Any SPIServiceException is rethrown as a NexposeClientServiceException with
 * INTERNAL_ERROR. The connection details are fixed at construction, while the service is injected
 * later through a by-type autowired setter that has to run before any call reaches it.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;
import com.belbeno.eso.nexpose.client.api.service.IAssetServiceClient;
import com.belbeno.eso.nexpose.client.api.service.NexposeClientServiceException;
import com.belbeno.eso.nexpose.domain.Asset;
import com.belbeno.eso.nexpose.domain.AssetSummary;
import com.belbeno.eso.nexpose.spi.IAssetDiscoveredListener;
import com.belbeno.eso.nexpose.spi.IAssetRiskScoreChangeListener;
import com.belbeno.eso.nexpose.spi.ISPIAssetService;
import com.belbeno.ingestor.Ingestable;
import com.belbeno.integration.dto.Status.StatusCode;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.recog.RecogMatchers;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable(autowire = Autowire.BY_TYPE)
public class DirectAssetServiceClient implements IAssetServiceClient {
    
    /**
     * Rejects null connection details up front, since every method reads the silo ID from them;
     * the silo ID is read again on each call rather than stored.
     */
    public DirectAssetServiceClient(final NexposeClientConnectionDetails nexposeClientConnectionDetails) {
        m_nexposeClientConnectionDetails = Objects.requireNonNull(nexposeClientConnectionDetails);
    }
    
    @Autowired
    public void setAssetService(final ISPIAssetService assetService) {
        m_assetService = Objects.requireNonNull(assetService);
    }
    
    @Override
    public AssetSummary getSiteAssetSummary(final String hostName)
            throws NexposeClientServiceException {
        
        // The lambda only captures hostName, and the try encloses runSynchronously, so SPI
        // failures raised while the task runs are mapped below.
        try {
            return
                new SPISiloTask<AssetSummary>(
                    "get-asset-summary", 
                    new SiloID(m_nexposeClientConnectionDetails.getSiloId()), 
                    () -> m_assetService.getSiteAssetSummary(hostName))
                .runSynchronously();
         } catch (SPIServiceException spi) {
            // The SPI exception stays attached as the cause, so its details are kept when the
            // exception type changes.
            throw 
                new NexposeClientServiceException(
                    "Cannot retrieve asset summary from Nexpose SPI", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
         } 
    }
    
    @Override
    public Set<Asset> getAssetsFoundForScan(long scanID) throws NexposeClientServiceException {
        // Not supported; always returns null
        return null;
    }
    
    @Override
    public void importExternalAssets(int siteID, Collection<Ingestable<com.belbeno.model.asset.Asset>> assets, AssetCollectorContext collectorContext)
        throws NexposeClientServiceException {
        
        // importAssets takes a TypeSafeIntegerID, so the plain int is wrapped in the private
        // SiteID subclass; for example, siteID 7 becomes a SiteID holding 7. It is built outside
        // the lambda, which captures it as an effectively final local.
        final TypeSafeIntegerID siteIDWrapper = new SiteID(siteID);
        
        try {
            new SPISiloTask<Void>(
                "get-asset-summary", 
                new SiloID(m_nexposeClientConnectionDetails.getSiloId()), 
                () -> {
                    m_assetService.importAssets(siteIDWrapper, assets, collectorContext);
                    return null;
                }).runSynchronously();
        } catch (SPIServiceException spi) {
            // Unlike the other failure messages here, this one includes the site ID; site 7 yields
            // "Cannot import external assets to site 7 using the Nexpose SPI".
            throw 
                new NexposeClientServiceException(
                    "Cannot import external assets to site " + siteID + " using the Nexpose SPI", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
         } 
    }
    
    @Override
    public Set<String> getAssetIDs(final Collection<UniqueID> uniqueIDs)
        throws NexposeClientServiceException {
        
        try {
            return
                new SPISiloTask<Set<String>>(
                    "get-asset-ids", 
                    new SiloID(m_nexposeClientConnectionDetails.getSiloId()), 
                    () -> m_assetService.getAssetIDs(uniqueIDs))
                .runSynchronously();
        } catch (SPIServiceException spi) {
            // Reuses the SPI exception's own message instead of a fixed text, so callers see
            // whatever the SPI reported.
            throw 
                new NexposeClientServiceException(
                    spi.getMessage(), 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
         }
    }
    
    @Override
    public void registerRiskScoreChangeListener(final IAssetRiskScoreChangeListener listener)
        throws NexposeClientServiceException {
        
        // The listener object itself is handed to the service, and removeRiskScoreChangeListener
        // later passes that same instance back to undo the registration.
        try {
            new SPISiloTask<Void>(
                "register-risk-score-listener", 
                new SiloID(m_nexposeClientConnectionDetails.getSiloId()),
                () -> {
                    m_assetService.registerChangeEventListener(listener);
                    return null;
                }).runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot register an asset risk score change listener", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        }
    }
    
    @Override
    public void removeRiskScoreChangeListener(final IAssetRiskScoreChangeListener listener)
        throws NexposeClientServiceException {
        
        // Removal is by listener instance, matching registerRiskScoreChangeListener, whereas the
        // asset-discovered listeners are removed by workflow UUID.
        try {
            new SPISiloTask<Void>(
                "remove-risk-score-listener", 
                new SiloID(m_nexposeClientConnectionDetails.getSiloId()),
                () -> {
                    m_assetService.removeChangeEventListener(listener);
                    return null;
                }).runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot remove an asset risk score change listener", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        }
    }
    
    @Override
    public void registerNewUnassessedAssetDiscoveredEventListener(final IAssetDiscoveredListener listener)
        throws NexposeClientServiceException {
        
        // Both asset-discovered registrations take a listener object, but their removals take a
        // workflow UUID, so callers must keep that ID to undo a registration.
        try {
            new SPISiloTask<Void>(
                "register-new-unassessed-asset-discovered-listener", 
                new SiloID(m_nexposeClientConnectionDetails.getSiloId()),
                () -> {
                    m_assetService.registerNewUnassessedAssetDiscoveredEventListener(listener);
                    return null;
                }).runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot register new unassessed asset discovered listener", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        }
    }
    
    @Override
    public void removeNewUnassessedAssetDiscoveredEventListener(final UUID workflowID)
        throws NexposeClientServiceException {
        
        // Removes by workflow UUID rather than by listener; the ID is handed to the service
        // unchanged inside the silo task.
        try {
            new SPISiloTask<Void>(
                "remove-new-unassessed-asset-discovered-listener", 
                new SiloID(m_nexposeClientConnectionDetails.getSiloId()), 
                () -> {
                    m_assetService.removeNewUnassessedAssetDiscoveredEventListener(workflowID);
                    return null;
                }).runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot remove new unassessed asset discovered listener", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        }
    }
    
    @Override
    public void registerKnownAssetDiscoveredEventListener(final IAssetDiscoveredListener listener)
        throws NexposeClientServiceException {
        
        // Mirrors the unassessed-asset registration but calls the known-asset variant of the
        // service; it is undone with removeKnownAssetDiscoveredEventListener.
        try {
            new SPISiloTask<Void>(
                "register-known-asset-discovered-listener", 
                new SiloID(m_nexposeClientConnectionDetails.getSiloId()),
                () -> {
                    m_assetService.registerKnownAssetDiscoveredEventListener(listener);
                    return null;
                }).runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot register known asset discovered listener", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        }
    }
    
    @Override
    public void removeKnownAssetDiscoveredEventListener(final UUID workflowID)
        throws NexposeClientServiceException {
        
        try {
            new SPISiloTask<Void>(
                "remove-known-asset-discovered-listener", 
                new SiloID(m_nexposeClientConnectionDetails.getSiloId()), 
                () -> {
                    m_assetService.removeKnownAssetDiscoveredEventListener(workflowID);
                    return null;
                }).runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot remove known asset discovered listener", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        }
    }
    
    @Override
    public String getAssetFilterOptions() throws NexposeClientServiceException {
        
        // The silo ID is used twice: once to build the task's SiloID, and once as a raw value
        // passed to getAssetFilterOptions together with the connection's locale. Both reads come
        // from the same connection details.
        try {
            return
                new SPISiloTask<String>(
                    "get-asset-filters", 
                    new SiloID(m_nexposeClientConnectionDetails.getSiloId()), 
                    () -> 
                        m_assetService.getAssetFilterOptions(
                            m_nexposeClientConnectionDetails.getSiloId(), 
                            m_nexposeClientConnectionDetails.getLocale()))
                .runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot retrieve asset filter options", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        }
    }
    
    @Override
    public RecogMatchers getOperatingSystemMatcher() throws NexposeClientServiceException {
        
        // Takes no caller input: the service is asked for the matcher inside the silo task, and
        // the result is returned as is.
        try {
            return
                new SPISiloTask<RecogMatchers>(
                    "get-operating-system-matcher", 
                    new SiloID(m_nexposeClientConnectionDetails.getSiloId()), 
                    () -> m_assetService.getOperatingSystemMatcher())
                .runSynchronously();
        } catch (SPIServiceException spi) {
            throw 
                new NexposeClientServiceException(
                    "Cannot retrieve operating system matcher", 
                    spi, 
                    StatusCode.INTERNAL_ERROR);
        }
    }
    
    /**
     * Exists only to turn the int site ID into the TypeSafeIntegerID that importAssets requires,
     * and adds nothing beyond the superclass constructor.
     */
    private static class SiteID extends TypeSafeIntegerID {

        public SiteID(final int siteID) {
            super(siteID);
        }
    }
    
    /**
     * Set once in the constructor and never null, whereas the service field below stays null until
     * the autowired setter runs.
     */
    private final NexposeClientConnectionDetails m_nexposeClientConnectionDetails;
    private ISPIAssetService m_assetService;

}
