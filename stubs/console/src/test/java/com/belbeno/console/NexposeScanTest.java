package com.belbeno.console;

import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.workflow.Workflow;

import java.util.Collections;

import org.junit.Test;

/**
 * scan and scan-in-site through the conductor API: the console starts a scan of the right site and assets; a scan the
 * console refuses because the site's engine is offline is reported and tried again.
 */
public class NexposeScanTest extends NexposeJobTest {

    private static final String SILO = "nx6_scan";

    @Test
    public void scanStartsAScanOfTheKnownAssetsInTheirSite() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final Workflow workflow = start(client, "scan", step("discover-known-assets", null,
                params("discoveryConfigID", new IntegerData(5))), step("scan", "discover-known-assets", noParams()));

        final ConsoleDiscoveryService discovery = RunningConsole.bean(ConsoleDiscoveryService.class);
        await("the scan", 30, () -> {
            discovery.seeAsset(SILO, 5, "app.example.com", "10.0.0.31");
            return console(SILO).scans.stream().anyMatch(scan -> scan.targets.contains("app.example.com"));
        });
        final ConsoleData.Scan scan = console(SILO).scans.stream().filter(started -> started.targets.contains("app.example.com"))
                .findFirst().get();
        assertEquals(1, scan.siteId);
        assertEquals(Collections.singleton("app.example.com"), scan.targets);
        await("the scan's status", 10, () -> "READY".equals(state(client, workflow).path("workflow_state").asText()));
    }

    @Test
    public void scanInSiteAddsTheAssetsToTheSiteAndScansThem() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        start(client, "scan-in-site", step("discover-new-assets", null, sites(1)),
                step("scan-in-site", "discover-new-assets", params("siteID", new IntegerData(1))));

        RunningConsole.bean(ConsoleAssetService.class).discoverAsset(SILO, 1, "fresh.example.com", "10.0.0.88");
        await("the scan", 10, () -> console(SILO).scans.stream().anyMatch(scan -> scan.targets.contains("fresh.example.com")));
        assertTrue(console(SILO).site(1).addresses.contains("fresh.example.com"));
    }

    @Test
    public void aScanTheEngineRefusesIsReportedAndTriedAgain() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final Workflow workflow = start(client, "offline", step("discover-new-assets", null, sites(1)),
                step("scan-in-site", "discover-new-assets", params("siteID", new IntegerData(2))));

        RunningConsole.bean(ConsoleAssetService.class).discoverAsset(SILO, 1, "late.example.com", "10.0.0.89");
        await("the retry status", 10, () -> "RETRY".equals(state(client, workflow).path("workflow_state").asText()));
        assertEquals("The scan engine of Scan assets in a site is offline in Nexpose; the scan will be retried.",
                state(client, workflow).path("localized_message").asText());
        assertTrue(console(SILO).scans.stream().noneMatch(scan -> scan.siteId == 2));

        console(SILO).site(2).engineOffline = false;
        await("the scan once the engine is back", 90, () -> console(SILO).scans.stream().anyMatch(scan -> scan.siteId == 2
                && scan.targets.contains("late.example.com")));
        await("the scan's status", 10, () -> "READY".equals(state(client, workflow).path("workflow_state").asText()));
    }
}
