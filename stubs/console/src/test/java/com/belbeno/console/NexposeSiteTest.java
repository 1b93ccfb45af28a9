package com.belbeno.console;

import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.NumberData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.integration.dto.Step;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * add-to-site and add-vulnerabilities-to-site-and-scan through the conductor API: the site's address ranges take in
 * the assets, also those kept while the console refused to change the site; the console scans the site for the
 * vulnerabilities; a site the console does not have stops the workflow.
 */
public class NexposeSiteTest extends NexposeJobTest {

    private static final String SILO = "nx6_site";

    @Test
    public void assetsASiteRefusedAreAddedWhenTheWorkflowIsStartedAgain() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final Workflow workflow = start(client, "add-to-site", step("discover-new-assets", null, sites(1)),
                step("add-to-site", "discover-new-assets", params("siteID", new IntegerData(4))));

        console(SILO).site(4).scanning = true;
        RunningConsole.bean(ConsoleAssetService.class).discoverAsset(SILO, 1, "kiosk.example.com", "10.0.0.60");
        Thread.sleep(3000);
        assertFalse(console(SILO).site(4).addresses.contains("kiosk.example.com"));

        console(SILO).site(4).scanning = false;
        assertEquals(200, client.send("POST", WORKFLOWS + workflow.getID() + "/state", null).status);
        await("the kept asset in site 4", 5, () -> console(SILO).site(4).addresses.contains("kiosk.example.com"));
    }

    @Test
    public void anUnknownSiteGivesItsErrorStatus() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        startFails(client, "missing-site", "The site does not exist.", step("discover-new-assets", null, sites(1)),
                step("add-to-site", "discover-new-assets", params("siteID", new IntegerData(99))));
    }

    @Test
    public void addVulnerabilitiesToSiteAndScanScansTheSiteForThem() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final Step trigger = step("discover-known-assets", null, sites(1));
        start(client, "add-vulnerabilities", trigger, step("add-vulnerabilities-to-site-and-scan", "discover-known-assets",
                params("siteID", new IntegerData(1))));

        produce("vulnerability", trigger, Arrays.asList(vulnerability("CVE-2020-0601"), vulnerability("CVE-2021-44228")));
        await("the scan of site 1", 10, () -> console(SILO).scans.stream().anyMatch(scan -> scan.vulnerabilityIds != null));
        final ConsoleData.Scan scan = console(SILO).scans.stream().filter(started -> started.vulnerabilityIds != null).findFirst().get();
        assertEquals(1, scan.siteId);
        assertEquals(new HashSet<>(Arrays.asList("CVE-2020-0601", "CVE-2021-44228")), scan.vulnerabilityIds);
    }

    private static ObjectData vulnerability(final String id) {
        return new ObjectData.Builder("vulnerability").withProperty("vulnID", new StringData(id))
                .withProperty("cvssScore", new NumberData(8.1)).build();
    }
}
