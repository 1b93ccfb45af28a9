package com.belbeno.console;

import static com.belbeno.console.RunningConsole.bean;
import static com.belbeno.console.RunningConsole.freshSilo;
import static com.belbeno.console.RunningConsole.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belbeno.configuration.api.ServiceConfiguration;
import com.belbeno.configuration.manager.impl.persistence.ConfigurationRepository;
import com.belbeno.configuration.manager.impl.service.ConfigurationManagerService;
import com.belbeno.configuration.advertisement.api.IConfigurationManagerCommunicator;
import com.belbeno.console.RunningConsole.Client;
import com.belbeno.console.RunningConsole.Response;
import com.belbeno.eso.domain.model.data.StringData;
import com.belbeno.eso.domain.model.type.IDataType;
import com.belbeno.eso.domain.model.type.ObjectType;
import com.belbeno.eso.domain.model.type.StringType;
import com.belbeno.integration.service.api.ConfigurationType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration manager's REST API over HTTP, for configuration types of the test's own advertised to it and
 * configurations stored in the silo.
 */
public class ConfigurationManagerApiTest {

    private static final String SERVICE = "/configuration-manager/api/service/";

    @BeforeClass
    public static void advertiseConfigurationTypes() throws Exception {
        final IConfigurationManagerCommunicator manager = bean(IConfigurationManagerCommunicator.class);
        manager.advertiseConfigurationType("h45-store", type("server", "secret"));
        manager.advertiseConfigurationType("h45-shelf", type("server"));
    }

    @Test
    public void listsServicesAndTheirConfigurationTypes() throws Exception {
        final Client client = signIn("h45_types");
        final JsonNode services = client.get(SERVICE).json();
        assertEquals("h45-store", services.path("h45-store").asText());
        assertEquals("h45-shelf", services.path("h45-shelf").asText());

        final JsonNode type = client.get(SERVICE + "configurationType/h45-store").json();
        assertEquals("secret", type.path("configFields").path("sensitive").path(0).asText());
        assertEquals("Label of secret", type.path("displayNames").path("secret").asText());
    }

    @Test
    public void readsConfigurationsOfAServiceAllAndOneByIDWithoutSensitiveFields() throws Exception {
        final String silo = freshSilo("h45_configurations");
        final ConfigurationRepository repository = bean(ConfigurationManagerService.class).getConfigurationRepository(silo);
        final int store = repository.saveOrUpdateConfiguration(configuration("h45-store", "main"));
        repository.saveOrUpdateConfiguration(configuration("h45-shelf", "spare"));
        repository.updateConfigurationValidity(store, false, "connection.failed");
        final Client client = signIn(silo);

        final JsonNode ofStore = client.get(SERVICE + "configuration/h45-store").json();
        assertEquals(1, ofStore.size());
        assertEquals("s.example", ofStore.path(0).path("configurationAttributes").path("properties").path("server").path("value").asText());
        assertFalse(ofStore.path(0).path("configurationAttributes").path("properties").has("secret"));
        final Set<String> names = new HashSet<>();
        client.get(SERVICE + "configurations").json().forEach(configuration -> names.add(configuration.path("configName").asText()));
        assertEquals(new HashSet<>(Arrays.asList("main", "spare")), names);

        final JsonNode one = client.get(SERVICE + "configuration/id/" + store).json();
        assertEquals("main", one.path("configName").asText());
        assertEquals("The connection failed.", one.path("stateMessage").asText());
        assertFalse(one.path("configurationAttributes").path("properties").has("secret"));
        final Response unknown = client.get(SERVICE + "configuration/id/" + (store + 1000));
        assertEquals(unknown.toString(), 404, unknown.status);
        assertEquals("No configuration was found with id " + (store + 1000) + ".", unknown.json().path("data").asText());
    }

    @Test
    public void deletesAConfiguration() throws Exception {
        final String silo = freshSilo("h45_configuration_delete");
        final int id = bean(ConfigurationManagerService.class).getConfigurationRepository(silo)
                .saveOrUpdateConfiguration(configuration("h45-store", "gone"));
        final Client client = signIn(silo);

        assertEquals("success", client.delete(SERVICE + "configuration/" + id).body);
        assertEquals(404, client.get(SERVICE + "configuration/id/" + id).status);
        assertEquals(0, client.get(SERVICE + "configurations").json().size());
    }

    private static ConfigurationType type(final String... fields) {
        final Map<String, IDataType> properties = new HashMap<>();
        final Map<String, String> labels = new HashMap<>();
        for (final String field : fields) {
            properties.put(field, new StringType());
            labels.put(field, "Label of " + field);
        }
        return new ConfigurationType(new ObjectType("configurationType", properties, properties.keySet(), null,
                properties.containsKey("secret") ? Collections.singleton("secret") : null),
                Collections.<String, String>emptyMap(), Collections.singletonMap(Locale.getDefault(), labels));
    }

    private static ServiceConfiguration configuration(final String service, final String name) {
        return new ServiceConfiguration(service, name, PersistenceJobsTest.params("server", new StringData("s.example"),
                "secret", new StringData("hidden")), true);
    }
}
