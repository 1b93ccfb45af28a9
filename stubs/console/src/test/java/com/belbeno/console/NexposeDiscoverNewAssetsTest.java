package com.belbeno.console;

import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.workflow.Workflow;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/**
 * discover-new-assets through the conductor API: the console's assets that were never scanned reach the next step
 * (add-to-site), found by a discovery connection or discovered in the sites listened to.
 */
public class NexposeDiscoverNewAssetsTest extends NexposeJobTest {

    private static final String SILO = "nx6_discover";

    @Test
    public void servicesListAndMetadataComeFromTheConsole() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final JsonNode actions = client.get("/conductor-service/api/services/").json().path("data").path("nexpose").path("actionInfos");
        assertEquals(8, actions.size());

        final JsonNode metadata = client.get("/conductor-service/api/services/nexpose/metadata/discover-new-assets").json();
        assertEquals("[3]", metadata.path("properties").path("discoveryConfigID").path("enumeration").toString());
        assertEquals("[1,2]", metadata.path("properties").path("siteID").path("itemType").path("enumeration").toString());
        assertTrue(metadata.path("properties").has("HOURS_SINCE_LAST_DISCOVERY"));
        // the time last seen is the action's own criterion, and the site has its own property
        assertFalse(metadata.path("properties").has("TIME_LAST_SEEN"));
        assertFalse(metadata.path("properties").has("SITE_ID"));
        assertEquals("Select a discovery connection", metadata.path("labels").path("properties").path("discoveryConfigID").asText());
    }

    @Test
    public void assetsADiscoveryConnectionFindsThatWereNeverScanned() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        start(client, "from-connection", step("discover-new-assets", null, params("discoveryConfigID", new IntegerData(3))),
                step("add-to-site", "discover-new-assets", params("siteID", new IntegerData(2))));

        final ConsoleDiscoveryService discovery = RunningConsole.bean(ConsoleDiscoveryService.class);
        await("the new asset in site 2", 30, () -> {
            discovery.seeAsset(SILO, 3, "web1.example.com", "10.0.0.5");
            discovery.seeAsset(SILO, 3, "new1.example.com", "10.9.9.1");
            return console(SILO).site(2).addresses.contains("new1.example.com");
        });
        assertFalse(console(SILO).site(2).addresses.contains("web1.example.com"));
    }

    @Test
    public void assetsDiscoveredInTheSitesUntilTheWorkflowStops() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final Workflow workflow = start(client, "from-sites", step("discover-new-assets", null, sites(1)),
                step("add-to-site", "discover-new-assets", params("siteID", new IntegerData(2))));

        final ConsoleAssetService assets = RunningConsole.bean(ConsoleAssetService.class);
        assets.discoverAsset(SILO, 1, "web1.example.com", "10.0.0.5");
        assets.discoverAsset(SILO, 1, "new2.example.com", "10.0.0.99");
        await("the new asset in site 2", 10, () -> console(SILO).site(2).addresses.contains("new2.example.com"));
        assertFalse(console(SILO).site(2).addresses.contains("web1.example.com"));

        assertEquals(200, client.delete(WORKFLOWS + workflow.getID() + "/state").status);
        assertEquals("STOPPED", state(client, workflow).path("workflow_state").asText());
        assets.discoverAsset(SILO, 1, "new3.example.com", "10.0.0.98");
        Thread.sleep(3000);
        assertFalse(console(SILO).site(2).addresses.contains("new3.example.com"));
    }
}
