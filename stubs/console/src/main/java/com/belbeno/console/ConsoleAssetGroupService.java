// A plain stand-in of the console's asset group service: the member assets of a group of the calling silo's console data.
package com.belbeno.console;

import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.domain.Asset;
import com.belbeno.eso.nexpose.spi.ISPIAssetGroupService;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class ConsoleAssetGroupService implements ISPIAssetGroupService {

    private final ConsoleData m_data;

    public ConsoleAssetGroupService(final ConsoleData data) {
        m_data = data;
    }

    @Override
    public Collection<Asset> getAssets(final int assetGroupID) throws SPIServiceException {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            final ConsoleData.AssetGroup group = silo.assetGroups.stream().filter(candidate -> candidate.id == assetGroupID)
                    .findFirst().orElseThrow(() -> new SPIServiceException("No asset group " + assetGroupID));
            return group.assetIds.stream().map(silo::asset).filter(Objects::nonNull)
                    .map(asset -> new Asset(asset.id, asset.hostName, asset.ipAddress)).collect(Collectors.toSet());
        }
    }
}
