/*
 * Tests FileBasedStatisticsService, which is configured through a Spring environment built in
 * memory. The first test writes twice into a drop folder that does not exist yet and checks that
 * the file holds exactly the second, shorter write. The second test switches gathering off and
 * checks that no file appears after the scheduled delay has passed.
 */
package com.belbeno.eso.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belbeno.eso.statistics.api.IStatistic;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class FileBasedStatisticsServiceTest {

    /**
     * Every instance reports a count of 1, so the statistics differ only by their keys.
     */
    public static class Count implements IStatistic {
        public int getCount() {
            return 1;
        }
    }

    /**
     * The map source is added first, so its properties take precedence over system properties and
     * environment variables of the same name.
     */
    private static StandardEnvironment environment(final Path location, final boolean off) {
        final Map<String, Object> properties = new HashMap<>();
        // The off flag is passed as the string "true" or "false", the form a properties file would
        // give.
        properties.put("eso.statistics.gather.statistics.off", String.valueOf(off));
        properties.put("eso.statistics.drop.location", location.toString());
        properties.put("eso.statistics.file.name", "statistics.json");
        // A delay of one second, which the second test waits past.
        properties.put("eso.statistics.schedule.delay", "1");
        properties.put("eso.statistics.schedule.delay.timeunit", "seconds");
        final StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", properties));
        return environment;
    }

    private static ProductStatistic statistic(final String key) {
        return new ProductStatistic(new ProductStatisticKey(key), new ProductStatisticValue(new Count()));
    }

    @Test
    public void shorterRewriteLeavesValidJson() throws Exception {
        // The "eso" folder under the new temporary folder is not created, so the service must
        // create the drop location itself.
        final Path location = Files.createTempDirectory("statistics").resolve("eso");
        final FileBasedStatisticsService service = new FileBasedStatisticsService(Collections.emptyList());
        service.setEnvironment(environment(location, false));

        // The first write holds a long key and a second entry, and the next write holds one short
        // key. A write that only overwrote the start of the old file would leave trailing bytes,
        // so the parse below would fail or count more than one entry.
        service.sendStatistics(Arrays.asList(statistic("first.statistic.with.a.long.key"), statistic("second")));
        service.sendStatistics(Collections.singletonList(statistic("third")));

        assertEquals(1, new ObjectMapper().readTree(location.resolve("statistics.json").toFile()).size());
    }

    @Test
    public void statisticsOffWritesNothing() throws Exception {
        final Path location = Files.createTempDirectory("statistics");
        // Only setEnvironment is called. With the off flag true, the provider's statistic must
        // never be written, even though the schedule delay is one second.
        new FileBasedStatisticsService(Collections.singletonList(() -> Collections.singletonList(statistic("any"))))
                .setEnvironment(environment(location, true));

        // 1.5 seconds is past the one-second delay, so any scheduled write would already have
        // happened.
        Thread.sleep(1500);
        assertFalse(Files.exists(location.resolve("statistics.json")));
    }
}
