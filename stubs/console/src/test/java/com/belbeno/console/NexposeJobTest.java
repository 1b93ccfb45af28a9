package com.belbeno.console;

import static org.junit.Assert.assertEquals;

import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.eso.domain.model.data.ArrayData;
import com.belbeno.eso.domain.model.data.IDataValue;
import com.belbeno.eso.domain.model.data.IntegerData;
import com.belbeno.eso.domain.model.data.ObjectData;
import com.belbeno.eso.workflow.Workflow;
import com.belbeno.integration.communication.api.Event;
import com.belbeno.integration.dto.Step;
import com.belbeno.integration.dto.StepConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.camel.impl.DefaultCamelContext;

/**
 * What the Nexpose job tests share: the console's data of nexpose-console.json, short delays for the discovery poll,
 * the batching of discovered assets and the first try of a re-queued job, and workflows through the conductor API.
 */
public abstract class NexposeJobTest {

    static final String WORKFLOWS = "/conductor-service/api/workflows/";

    static {
        System.setProperty(ConsoleData.SETTING, NexposeJobTest.class.getResource("/nexpose-console.json").getPath());
        System.setProperty("discover.asset.poll.rate.ms", "1000");
        System.setProperty("com.belbeno.eso.service.nexpose.event.delay", "1");
        System.setProperty("service.requeue.initial.delay.minutes", "0");
    }

    static ConsoleData.Silo console(final String silo) throws Exception {
        return RunningConsole.bean(ConsoleData.class).silo(silo);
    }

    static Step step(final String action, final String previous, final ObjectData params) {
        return new Step("nexpose", new StepConfiguration(action, previous, params));
    }

    static ObjectData params(final String name, final IDataValue value) {
        return new ObjectData.Builder("params").withProperty(name, value).build();
    }

    static ObjectData noParams() {
        return new ObjectData("params", Collections.emptyMap());
    }

    static ObjectData sites(final int... siteIDs) {
        return params("siteID", new ArrayData(Arrays.stream(siteIDs).mapToObj(IntegerData::new).collect(Collectors.toList())));
    }

    /**
     * Creates the workflow and starts it; both must succeed.
     */
    static Workflow start(final Client client, final String name, final Step... steps) throws Exception {
        final Workflow workflow = new Workflow(name, Arrays.asList(steps), null);
        final Response created = client.send("POST", WORKFLOWS, workflow);
        assertEquals(created.toString(), 200, created.status);
        final Response started = client.send("POST", WORKFLOWS + workflow.getID() + "/state", null);
        assertEquals(started.toString(), 200, started.status);
        return workflow;
    }

    /**
     * Creates the workflow, whose start is refused; the workflow then shows the error status with the message.
     */
    static void startFails(final Client client, final String name, final String message, final Step... steps)
            throws Exception {
        final Workflow workflow = new Workflow(name, Arrays.asList(steps), null);
        assertEquals(200, client.send("POST", WORKFLOWS, workflow).status);

        final Response started = client.send("POST", WORKFLOWS + workflow.getID() + "/state", null);
        assertEquals(started.toString(), 400, started.status);
        await("the error status", 10, () -> "ERROR".equals(state(client, workflow).path("workflow_state").asText()));
        assertEquals(message, state(client, workflow).path("localized_message").asText());
    }

    static JsonNode state(final Client client, final Workflow workflow) throws Exception {
        return client.get(WORKFLOWS + workflow.getID() + "/state").json();
    }

    /**
     * Polls until the condition holds, for at most the given seconds.
     */
    static void await(final String what, final int seconds, final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /**
     * Sends the data to the steps that follow the given step, as a service producing that kind of entity would.
     */
    static void produce(final String entityType, final Step producer, final Collection<ObjectData> data) throws Exception {
        final DefaultCamelContext camel = new DefaultCamelContext();
        camel.start();
        try {
            camel.createProducerTemplate().sendBody("direct-vm://localhost/" + entityType + "/"
                    + producer.getStepConfiguration().getTypeName(),
                    RunningConsole.JSON.writeValueAsString(new Event(data, Collections.singleton(producer.getUUID()))));
        } finally {
            camel.stop();
        }
    }
}
