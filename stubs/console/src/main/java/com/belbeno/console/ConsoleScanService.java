// A plain stand-in of the console's scan service: starts scans of the calling silo's sites in the console data, or
// tells why it cannot (no such site, the site's engine offline or out of date, nothing to scan); a scan of assets takes
// the assets the site does not cover yet into its address ranges. Scan event handlers are kept per scan.
package com.belbeno.console;

import com.belbeno.eso.nexpose.domain.AssetCollection;
import com.belbeno.eso.nexpose.domain.ScanStartStatus;
import com.belbeno.eso.nexpose.domain.ScanStartStatus.NoStartReason;
import com.belbeno.eso.nexpose.domain.VulnerabilityCollection;
import com.belbeno.eso.nexpose.spi.IScanEventHandler;
import com.belbeno.eso.nexpose.spi.ISPIScanService;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public class ConsoleScanService implements ISPIScanService {

    private final ConsoleData m_data;
    private final AtomicLong m_nextScanID = new AtomicLong(1);
    private final Map<Long, Set<IScanEventHandler>> m_scanEventHandlers = new ConcurrentHashMap<>();

    public ConsoleScanService(final ConsoleData data) {
        m_data = data;
    }

    @Override
    public ScanStartStatus startScan(final int siteID, final AssetCollection assetCollection) {
        return start(siteID, assetCollection.getCollection(), null);
    }

    @Override
    public ScanStartStatus startScan(final int siteID, final VulnerabilityCollection vulnerabilityCollection) {
        return start(siteID, null, vulnerabilityCollection.getCollection());
    }

    private ScanStartStatus start(final int siteID, final Set<String> targets, final Set<String> vulnerabilityIDs) {
        final ConsoleData.Silo silo = m_data.current();
        synchronized (silo) {
            final ConsoleData.Site site = silo.site(siteID);
            final Set<NoStartReason> reasons = EnumSet.noneOf(NoStartReason.class);
            if (site == null) {
                reasons.add(NoStartReason.SITE_DOES_NOT_EXIST);
            } else if (site.engineOffline) {
                reasons.add(NoStartReason.ENGINE_OFFLINE);
            } else if (site.engineOutOfDate) {
                reasons.add(NoStartReason.ENGINE_NOT_UPDATED);
            } else if (isEmpty(targets) && isEmpty(vulnerabilityIDs)) {
                reasons.add(NoStartReason.NOTHING_TO_SCAN);
            }
            if (!reasons.isEmpty()) {
                return new ScanStartStatus(0, reasons);
            }

            if (targets != null) {
                targets.stream().filter(target -> !ConsoleFilters.covers(site.addresses, target)).forEach(site.addresses::add);
            }
            final ConsoleData.Scan scan = new ConsoleData.Scan();
            scan.id = m_nextScanID.getAndIncrement();
            scan.siteId = siteID;
            scan.targets = targets == null ? null : new LinkedHashSet<>(targets);
            scan.vulnerabilityIds = vulnerabilityIDs == null ? null : new LinkedHashSet<>(vulnerabilityIDs);
            scan.startTime = System.currentTimeMillis();
            silo.scans.add(scan);
            return new ScanStartStatus(scan.id, Collections.emptySet());
        }
    }

    private static boolean isEmpty(final Collection<String> collection) {
        return collection == null || collection.isEmpty();
    }

    @Override
    public void registerScanEventHandler(final long scanID, final IScanEventHandler scanEventHandler) {
        m_scanEventHandlers.computeIfAbsent(scanID, id -> new CopyOnWriteArraySet<>()).add(scanEventHandler);
    }

    @Override
    public void unregisterScanEventHandler(final long scanID, final IScanEventHandler scanEventHandler) {
        m_scanEventHandlers.getOrDefault(scanID, Collections.emptySet()).remove(scanEventHandler);
    }
}
