package com.belbeno.console;

import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.integration.dto.IntegrationOption;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.belbeno.stubs.epo.EpoServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Nexpose integration types through the integration options API, with the ePO stand-in: ePO's computers are
 * imported into a Nexpose site, and Nexpose's risk score changes of assets ePO knows are pushed to ePO.
 */
public class NexposeIntegrationTest extends NexposeJobTest {

    private static final String SILO = "nx6_integration";
    private static final String OPTIONS = "/integration-manager-service/api/integration-options/";
    private static final String PASSWORD = "epo-s3cret";
    private static HttpsServer ms_epo;
    private static Path ms_record;

    @BeforeClass
    public static void startEpo() throws Exception {
        ms_record = Files.createTempFile("epo-risk-scores", ".jsonl");
        System.setProperty("epo.port", "0");
        System.setProperty("epo.user", "epo-admin");
        System.setProperty("epo.password", PASSWORD);
        System.setProperty("epo.computers", Paths.get(NexposeIntegrationTest.class.getResource("/epo-computers.json").toURI()).toString());
        System.setProperty("epo.record", ms_record.toString());
        ms_epo = EpoServer.start();
    }

    @AfterClass
    public static void stopEpo() {
        ms_epo.stop(0);
    }

    @Test
    public void importAssetsBringsEposComputersIntoTheSite() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final int epo = epoConfiguration(client);
        startOption(client, new IntegrationOption("epo-to-nexpose", Arrays.asList(
                new Step("epo", new StepConfiguration("discover-epo-assets", null, params("discoveryConfigID", new IntegerData(epo)))),
                new Step("nexpose", new StepConfiguration("import-assets", "discover-epo-assets", params("siteID", new IntegerData(1)))))));

        await("ePO's computers in site 1", 30, () -> console(SILO).site(1).addresses.containsAll(Arrays.asList("10.0.0.5", "10.0.0.6")));
        final ConsoleData.Asset imported = console(SILO).assetNamed("web-1");
        assertEquals("10.0.0.5", imported.ipAddress);
        assertEquals("G-1", imported.uniqueIds.iterator().next().id);
        assertEquals(Integer.valueOf(1), imported.siteId);
    }

    @Test
    public void publishRiskScoresPushesTheScoresOfAssetsEpoKnows() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final int epo = epoConfiguration(client);
        startOption(client, new IntegrationOption("nexpose-to-epo", Arrays.asList(
                new Step("nexpose", new StepConfiguration("publish-risk-scores", null, noParams())),
                new Step("epo", new StepConfiguration("push-risk-score", "publish-risk-scores", params("discoveryConfigID", new IntegerData(epo)))))));

        final ConsoleAssetService assets = RunningConsole.bean(ConsoleAssetService.class);
        assets.changeRiskScore(SILO, 52, 300);
        assets.changeRiskScore(SILO, 51, 812.5);
        await("the risk score in ePO", 30, () -> new String(Files.readAllBytes(ms_record)).contains("G-51"));
        final String pushed = new String(Files.readAllBytes(ms_record));
        assertTrue(pushed, pushed.contains("812.5"));
        assertEquals(pushed, 1, pushed.trim().split("\n").length);
    }

    private static void startOption(final Client client, final IntegrationOption option) throws Exception {
        final Response created = client.send("POST", OPTIONS, option);
        assertEquals(created.toString(), 200, created.status);
        final Response started = client.send("POST", OPTIONS + option.getID() + "/state", null);
        assertEquals(started.toString(), 200, started.status);
    }

    private static int epoConfiguration(final Client client) throws Exception {
        final Response saved = client.send("POST", "/configuration-manager/api/service/configuration",
                "{\"serviceName\":\"epo\",\"configID\":0,\"configName\":\"main\",\"enabled\":true,"
                + "\"configurationAttributes\":{\"valueClass\":\"Object\",\"objectType\":\"configurationType\",\"properties\":{"
                + "\"username\":{\"valueClass\":\"String\",\"value\":\"epo-admin\"},"
                + "\"password\":{\"valueClass\":\"String\",\"value\":\"" + PASSWORD + "\"},"
                + "\"server\":{\"valueClass\":\"String\",\"value\":\"127.0.0.1\"},"
                + "\"port\":{\"valueClass\":\"Integer\",\"value\":" + ms_epo.getAddress().getPort() + "},"
                + "\"untrustedCertificatePermitted\":{\"valueClass\":\"Boolean\",\"value\":true}}}}");
        assertEquals(saved.toString(), 200, saved.status);
        return saved.json().get("data").asInt();
    }

}
