package com.belbeno.console;

import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.domain.model.data.StringData;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import org.junit.Test;

/**
 * discover-known-assets through the conductor API: the console's assets scanned long enough ago reach the next step
 * (tag) with their asset id, found by a discovery connection or discovered in the sites listened to.
 */
public class NexposeDiscoverKnownAssetsTest extends NexposeJobTest {

    private static final String SILO = "nx6_discover";

    @Test
    public void assetsADiscoveryConnectionFindsThatWereScannedLongEnoughAgo() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final JsonNode metadata = client.get("/conductor-service/api/services/nexpose/metadata/discover-known-assets").json();
        assertEquals("Hours since the asset was last scanned",
                metadata.path("labels").path("filter").path("HOURS_SINCE_LAST_SCAN").asText());

        final ObjectData params = new ObjectData.Builder("params").withProperty("discoveryConfigID", new IntegerData(3))
                .withProperty("HOURS_SINCE_LAST_SCAN", new ArrayData(Collections.singletonList(new ObjectData.Builder("filter")
                        .withProperty("operator", new StringData("GREATER_THAN")).withProperty("operand1", new StringData("24"))
                        .build()))).build();
        start(client, "known-from-connection", step("discover-known-assets", null, params),
                step("tag", "discover-known-assets", params("tagID", new IntegerData(1))));

        final ConsoleDiscoveryService discovery = RunningConsole.bean(ConsoleDiscoveryService.class);
        await("the tag on the asset scanned 3 days ago", 30, () -> {
            discovery.seeAsset(SILO, 3, "db1.example.com", "10.0.0.6");
            discovery.seeAsset(SILO, 3, "web1.example.com", "10.0.0.5");
            return console(SILO).asset(11).tags.contains(1);
        });
        // scanned 2 hours ago
        assertTrue(console(SILO).asset(12).tags.isEmpty());
    }

    @Test
    public void knownAssetsDiscoveredInTheSites() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        start(client, "known-from-sites", step("discover-known-assets", null, sites(1)),
                step("tag", "discover-known-assets", params("tagID", new IntegerData(1))));

        final ConsoleAssetService assets = RunningConsole.bean(ConsoleAssetService.class);
        final long unscanned = assets.discoverAsset(SILO, 1, "unscanned.example.com", "10.0.0.70");
        assets.discoverAsset(SILO, 1, "app1.example.com", "10.0.0.7");
        await("the tag on the known asset", 10, () -> console(SILO).asset(13).tags.contains(1));
        assertTrue(console(SILO).asset(unscanned).tags.isEmpty());
    }
}
