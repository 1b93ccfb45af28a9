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
import com.belbeno.integration.dto.Step;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * tag and tag-external-assets through the conductor API: the tag lands on the console's assets, named by their asset
 * id or by the identifiers outside sources gave them; a tag the console does not have stops the workflow.
 */
public class NexposeTagTest extends NexposeJobTest {

    private static final String SILO = "nx6_tag";

    @Test
    public void tagPutsTheTagOnTheKnownAssets() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        start(client, "tag", step("discover-known-assets", null, sites(1)), step("tag", "discover-known-assets",
                params("tagID", new IntegerData(7))));

        RunningConsole.bean(ConsoleAssetService.class).discoverAsset(SILO, 1, "mail.example.com", null);
        await("the tag on asset 21", 10, () -> console(SILO).asset(21).tags.contains(7));
        assertTrue(console(SILO).asset(23).tags.isEmpty());
    }

    @Test
    public void anUnknownTagGivesItsErrorStatus() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        startFails(client, "missing-tag", "The tag does not exist.", step("discover-known-assets", null, sites(1)),
                step("tag", "discover-known-assets", params("tagID", new IntegerData(99))));
    }

    @Test
    public void tagExternalAssetsTagsTheAssetsOfTheirIdentifiers() throws Exception {
        final Client client = signIn(freshSilo(SILO));
        final Step trigger = step("discover-known-assets", null, sites(1));
        start(client, "tag-external", trigger, step("tag-external-assets", "discover-known-assets",
                params("tagID", new IntegerData(7))));

        produce("external-assets", trigger, Collections.singleton(new ObjectData.Builder("asset")
                .withProperty("hostname", new StringData("laptop"))
                .withProperty("uniqueIdentifiers", new ArrayData(Arrays.asList(identifier("epo", "guid-22"), identifier("epo", "guid-none"))))
                .build()));
        await("the tag on asset 22", 10, () -> console(SILO).asset(22).tags.contains(7));
        assertTrue(console(SILO).asset(23).tags.isEmpty());
    }

    private static ObjectData identifier(final String source, final String id) {
        return new ObjectData.Builder("uniqueIdentifier").withProperty("source", new StringData(source))
                .withProperty("ID", new StringData(id)).build();
    }
}
