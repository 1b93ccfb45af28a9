package com.belbeno.console;

import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.stubs.epo.EpoServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Integration options between ePO and Nexpose through the integration options API, with the ePO stand-in and the
 * console seeded from integration-options-console.json: ePO's computers are imported into a console site and the
 * console's risk score changes of assets ePO knows are pushed to ePO.
 */
public class IntegrationOptionEpoNexposeTest {

    private static final String OPTIONS = "/integration-manager-service/api/integration-options/";
    private static final String PASSWORD = "epo-s3cret";
    private static HttpsServer ms_epo;
    private static Path ms_computers;
    private static Path ms_record;

    @BeforeClass
    public static void startEpo() throws Exception {
        System.setProperty(ConsoleData.SETTING, Paths.get(IntegrationOptionEpoNexposeTest.class
                .getResource("/integration-options-console.json").toURI()).toString());
        // The time between two successful polls of an ePO server; the poller looks every minute whether one is due
        System.setProperty("com.belbeno.eso.epo.poll.interval.in.ms", "1000");
        ms_computers = Files.createTempFile("epo-computers", ".json");
        Files.copy(Paths.get(IntegrationOptionEpoNexposeTest.class.getResource("/epo-computers.json").toURI()), ms_computers,
                StandardCopyOption.REPLACE_EXISTING);
        ms_record = Files.createTempFile("epo-risk-scores", ".jsonl");
        System.setProperty("epo.user", "epo-admin");
        System.setProperty("epo.computers", ms_computers.toString());
        System.setProperty("epo.record", ms_record.toString());
        ms_epo = startEpo(0, PASSWORD);
    }

    @AfterClass
    public static void stopEpo() {
        ms_epo.stop(0);
    }

    @Test
    public void metadataListsTheTypesEachSideOffersLocalized() throws Exception {
        final Client client = signIn("io8_metadata");
        final JsonNode epoToNexpose = client.get(OPTIONS + "epo/nexpose/metadata").json();
        assertEquals(Arrays.asList("Import assets into a Nexpose site: discover-epo-assets -> import-assets",
                "Push risk scores to ePO: publish-risk-scores -> push-risk-score"), pairs(epoToNexpose));
        assertEquals("ePO server", epoToNexpose.path("0").path("metadata").path(0).path("labels").path("properties")
                .path("discoveryConfigID").asText());
        assertEquals("Select a site", epoToNexpose.path("0").path("metadata").path(1).path("labels").path("properties")
                .path("siteID").asText());

        assertEquals(Arrays.asList("Push risk scores to ePO: publish-risk-scores -> push-risk-score",
                "Import assets into a Nexpose site: discover-epo-assets -> import-assets"),
                pairs(client.get(OPTIONS + "nexpose/epo/metadata").json()));
    }

    @Test
    public void testAcceptsAValidOptionAndRefusesABadStepParameter() throws Exception {
        final Client client = signIn("io8_metadata");
        final Response valid = client.send("POST", OPTIONS + "test", discovery(1, 3));
        assertEquals(valid.toString(), 200, valid.status);
        assertTrue(valid.json().path("data").asBoolean());

        final Response badSite = client.send("POST", OPTIONS + "test", discovery(1, 0));
        assertEquals(badSite.toString(), 400, badSite.status);
        assertEquals(false, badSite.json().path("data").asBoolean(true));
    }

    @Test
    public void discoveryImportsEposComputersIntoTheSiteAndLaterOnesOnALaterPoll() throws Exception {
        final String silo = freshSilo("io8_import");
        final Client client = signIn(silo);
        start(client, discovery(epoConfiguration(client, ms_epo), 3));

        await("ePO's computers in site 3", 30, () -> asset(silo, "web-1") != null && asset(silo, "db-1") != null);
        final ConsoleData.Asset imported = asset(silo, "web-1");
        assertEquals("10.0.0.5", imported.ipAddress);
        assertEquals(Integer.valueOf(3), imported.siteId);
        assertEquals("epo", imported.uniqueIds.iterator().next().source);
        assertEquals("G-1", imported.uniqueIds.iterator().next().id);

        final ArrayNode computers = (ArrayNode) RunningConsole.JSON.readTree(ms_computers.toFile());
        computers.addObject().put("nodeID", 3).put("ipaddress", "10.0.0.7").put("hostname", "app-1").put("tenantID", 1)
                .put("agentGUID", "G-3").put("lastUpdatedTimeStamp", 1700001200000L).put("macAddress", "00:11:22:33:44:77");
        RunningConsole.JSON.writeValue(ms_computers.toFile(), computers);
        await("the later computer on the next poll", 90, () -> asset(silo, "app-1") != null);
        assertEquals("G-3", asset(silo, "app-1").uniqueIds.iterator().next().id);
        assertEquals(Integer.valueOf(3), asset(silo, "app-1").siteId);
    }

    @Test
    public void riskScoreChangesOfAssetsEpoKnowsArePushedToEpo() throws Exception {
        final String silo = freshSilo("io8_risk");
        final Client client = signIn(silo);
        start(client, riskScores(epoConfiguration(client, ms_epo)));

        final ConsoleAssetService assets = RunningConsole.bean(ConsoleAssetService.class);
        assets.changeRiskScore(silo, 52, 300);
        assets.changeRiskScore(silo, 51, 812.5);
        await("the risk score in ePO", 30, () -> !pushed("G-5").isEmpty());
        assertEquals(Collections.singletonList("G-51=812.5"), pushed("G-5"));
    }

    @Test
    public void statusShowsTheStateAndAWrongEpoPasswordMovesTheOptionToError() throws Exception {
        final String silo = freshSilo("io8_status");
        final Client client = signIn(silo);
        final HttpsServer epo = startEpo(0, PASSWORD);
        final int port = epo.getAddress().getPort();
        final int configuration = epoConfiguration(client, epo);
        epo.stop(0);
        final HttpsServer changedPassword = startEpo(port, "changed");
        try {
            final IntegrationOption option = start(client, riskScores(configuration));
            JsonNode status = client.get(OPTIONS + option.getID() + "/status").json();
            assertEquals("READY", status.path("state").asText());
            assertTrue(status.path("localized_message").isNull());

            RunningConsole.bean(ConsoleAssetService.class).changeRiskScore(silo, 61, 90);
            await("the option in error", 30,
                    () -> "ERROR".equals(client.get(OPTIONS + option.getID() + "/status").json().path("state").asText()));
            status = client.get(OPTIONS + option.getID() + "/status").json();
            assertEquals("The ePO server refused the user name or password.", status.path("localized_message").asText());
        } finally {
            changedPassword.stop(0);
        }
    }

    @Test
    public void deleteStopsAndRemovesTheOptionWhichCanBeCreatedAndStartedAgain() throws Exception {
        final String silo = freshSilo("io8_restart");
        final Client client = signIn(silo);
        final IntegrationOption option = start(client, riskScores(epoConfiguration(client, ms_epo)));

        final Response deleted = client.delete(OPTIONS + option.getID() + "/state");
        assertEquals(deleted.toString(), "The integration option was stopped.", deleted.json().path("data").asText());
        assertEquals(0, client.get(OPTIONS).json().size());
        final ConsoleAssetService assets = RunningConsole.bean(ConsoleAssetService.class);
        assets.changeRiskScore(silo, 71, 10);

        start(client, option);
        assets.changeRiskScore(silo, 72, 20);
        await("the risk score in ePO", 30, () -> !pushed("G-7").isEmpty());
        assertEquals(Collections.singletonList("G-72=20.0"), pushed("G-7"));
    }

    private static IntegrationOption discovery(final int epoConfiguration, final int siteID) {
        return new IntegrationOption("epo-to-nexpose", Arrays.asList(
                new Step("epo", new StepConfiguration("discover-epo-assets", null, params("discoveryConfigID", new IntegerData(epoConfiguration)))),
                new Step("nexpose", new StepConfiguration("import-assets", "discover-epo-assets", params("siteID", new IntegerData(siteID))))));
    }

    private static IntegrationOption riskScores(final int epoConfiguration) {
        return new IntegrationOption("nexpose-to-epo", Arrays.asList(
                new Step("nexpose", new StepConfiguration("publish-risk-scores", null, new ObjectData("params", Collections.emptyMap()))),
                new Step("epo", new StepConfiguration("push-risk-score", "publish-risk-scores", params("discoveryConfigID", new IntegerData(epoConfiguration))))));
    }

    private static ObjectData params(final String name, final IDataValue value) {
        return new ObjectData.Builder("params").withProperty(name, value).build();
    }

    /**
     * Creates the option and starts it; both must succeed.
     */
    private static IntegrationOption start(final Client client, final IntegrationOption option) throws Exception {
        final Response created = client.send("POST", OPTIONS, option);
        assertEquals(created.toString(), 200, created.status);
        final Response started = client.send("POST", OPTIONS + option.getID() + "/state", null);
        assertEquals(started.toString(), 200, started.status);
        return option;
    }

    /**
     * Saves an ePO configuration of the given ePO stand-in in the client's silo.
     */
    private static int epoConfiguration(final Client client, final HttpsServer epo) throws Exception {
        final Response saved = client.send("POST", "/configuration-manager/api/service/configuration",
                EpoConfigurationTest.configuration(0, "main", "127.0.0.1", PASSWORD, epo.getAddress().getPort()));
        assertEquals(saved.toString(), 200, saved.status);
        return saved.json().get("data").asInt();
    }

    private static HttpsServer startEpo(final int port, final String password) throws Exception {
        System.setProperty("epo.port", Integer.toString(port));
        System.setProperty("epo.password", password);
        return EpoServer.start();
    }

    /**
     * "<display name>: <trigger type> -> <action type>" of each entry, by key.
     */
    private static List<String> pairs(final JsonNode metadata) {
        final List<String> pairs = new ArrayList<>();
        for (int i = 0; i < metadata.size(); i++) {
            final JsonNode entry = metadata.path(Integer.toString(i));
            pairs.add(entry.path("displayName").asText() + ": " + entry.path("metadata").path(0).path("typeName").asText()
                    + " -> " + entry.path("metadata").path(1).path("typeName").asText());
        }
        return pairs;
    }

    /**
     * "<agent GUID>=<risk score>" of each risk score ePO recorded for the agents whose GUID starts with the prefix.
     */
    private static List<String> pushed(final String agentPrefix) throws Exception {
        final List<String> pushed = new ArrayList<>();
        for (final String line : Files.readAllLines(ms_record)) {
            final JsonNode score = RunningConsole.JSON.readTree(line);
            if (score.path("agentGUID").asText().startsWith(agentPrefix)) {
                pushed.add(score.path("agentGUID").asText() + "=" + score.path("riskScore").asDouble());
            }
        }
        return pushed;
    }

    private static ConsoleData.Asset asset(final String silo, final String hostName) throws Exception {
        final ConsoleData.Silo data = RunningConsole.bean(ConsoleData.class).silo(silo);
        synchronized (data) {
            return data.assetNamed(hostName);
        }
    }

    private static void await(final String what, final int seconds, final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }
}
