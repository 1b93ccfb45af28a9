/*
 * Spring service that reads its settings from the Environment and, once every setting is present,
 * starts the scheduled gathering from the base class. Each run writes the pooled statistics as a
 * JSON array into one file, replacing the previous content. Spring calls the constructor, then
 * setEnvironment, which calls start. The scheduler then calls sendStatistics periodically, and
 * cleanup stops it when the context is destroyed. If any property is missing, is off or fails to
 * parse, a warning is logged and the service never starts.
 */
package com.belbeno.eso.statistics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.belbeno.eso.statistics.api.IStatisticsGatherer;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Writes the gathered statistics to a file
 */
@Service
public class FileBasedStatisticsService extends AbstractScheduledStatisticsGenerationService
{
    @Autowired
    public FileBasedStatisticsService(final Collection<IStatisticsGatherer> statisticsGatherers)
    {
        super(statisticsGatherers);
    }

    /**
     * Spring calls this autowired method after construction. It is synchronized so the
     * configuration fields are not changed while sendStatistics reads them.
     */
    @Autowired
    public synchronized void setEnvironment(final Environment environment)
    {
        try
        {
            //If statistics are turned off then leave
            final Boolean statisticsOffStatus = environment.getProperty("eso.statistics.gather.statistics.off", Boolean.class);
            // An unset property gives null and leaves statistics on. Only an explicit true turns
            // them off.
            if (statisticsOffStatus != null && statisticsOffStatus)
            {
                LOGGER.warn("Statistics gathering is turned off");
                return;
            }

            m_location = environment.getProperty("eso.statistics.drop.location");
            if (Strings.isNullOrEmpty(m_location))
            {
                LOGGER.warn("eso.statistics.drop.location not configured");
                return;
            }
            LOGGER.trace("Statistics drop location: {}", m_location);

            m_fileName = environment.getProperty("eso.statistics.file.name");
            if (Strings.isNullOrEmpty(m_fileName))
            {
                LOGGER.warn("eso.statistics.file.name not configured");
                return;
            }
            LOGGER.trace("Statistics file name: {}", m_fileName);

            // A value that cannot convert to Integer throws and is caught below. Zero or negative
            // values pass here, but canStart then refuses to schedule.
            m_timeDelay = environment.getProperty("eso.statistics.schedule.delay", Integer.class);
            if (m_timeDelay == null)
            {
                LOGGER.warn("eso.statistics.schedule.delay not configured");
                return;
            }

            final String timeUnitStringValue = environment.getProperty("eso.statistics.schedule.delay.timeunit");
            if (Strings.isNullOrEmpty(timeUnitStringValue))
            {
                LOGGER.warn("eso.statistics.schedule.delay.timeunit not configured");
                return;
            }
            // Matching ignores case, and an unknown unit throws into the catch below, so
            // m_timeUnit stays null and start is never reached.
            m_timeUnit = parseTimeUnit(timeUnitStringValue);
            LOGGER.trace("Statistics generation time delay: {} {}", m_timeDelay, m_timeUnit);
        } catch (Exception e)
        {
            // Only the message is logged. Because of the return, start is skipped.
            LOGGER.warn("There was a problem setting up file statistics properties: {}", e.getMessage());
            return;
        }

        LOGGER.debug("Starting file based statistics service to poll every {} {}", m_timeDelay, m_timeUnit);
        start();
        LOGGER.debug("File based statistics service started");
    }

    @Override
    protected synchronized void sendStatistics(final Collection<ProductStatistic> productStatistics)
    {
        try
        {
            // The path is built once, on the first send, from the location and file name. For
            // example, "a" and "b.json" give a/b.json.
            if (m_filePath == null)
            {
                m_filePath = Paths.get(m_location, m_fileName);
            }

            // createDirectories succeeds when the directories already exist, so only the missing
            // parent levels are created before the empty file.
            if (!Files.exists(m_filePath))
            {
                Files.createDirectories(m_filePath.getParent());
                Files.createFile(m_filePath);
            }

            // Each write replaces the previous content, once the lock is held.
            try (final FileChannel fileChannel = FileChannel.open(m_filePath, StandardOpenOption.WRITE))
            {
                // tryLock returns null when another process holds a lock on the file. That run's
                // statistics are then dropped, and the next scheduled run tries again with fresh
                // data.
                final FileLock lock = fileChannel.tryLock();

                if (lock == null || !lock.isValid())
                {
                    LOGGER.trace("Unable to create a lock on statistics file: {}. aborting", m_filePath);
                    return;
                }

                // Truncating first stops stale bytes from remaining. For example, new 60-byte
                // content over an old 100-byte file would otherwise leave 40 old bytes at the end.
                fileChannel.truncate(0);
                fileChannel.write(getByteBuffer(productStatistics));
                //No need to remove the lock before closing the channel since it'll be automatically removed
            }
        }
        catch (Exception e)
        {
            LOGGER.error("There was a problem creating statistics package", e);
        }
    }

    private TimeUnit parseTimeUnit(String timeUnit)
    {
        // Only these four units are accepted. For example, "Minutes" maps to MINUTES, while
        // "milliseconds" throws.
        switch (timeUnit.toLowerCase())
        {
        case "seconds":
            return TimeUnit.SECONDS;

        case "minutes":
            return TimeUnit.MINUTES;

        case "hours":
            return TimeUnit.HOURS;

        case "days":
            return TimeUnit.DAYS;

        default:
            {
                throw new IllegalArgumentException("The time unit specified is invalid :" + timeUnit);
            }
        }
    }

    private ByteBuffer getByteBuffer(final Collection<ProductStatistic> productStatistics) throws JsonProcessingException
    {
        LOGGER.debug("Creating JSON statistic");

        // Each ProductStatistic becomes an object with "statistic-key" and "statistic-value"
        // properties. Because the value is already a JSON string, it appears as an escaped string
        // inside the array.
        final String jsonBlob = new ObjectMapper().writeValueAsString(productStatistics);
        LOGGER.debug("Created statistic: \n {}", jsonBlob);

        // getBytes with US-ASCII replaces any non-ASCII character with a replacement byte.
        return ByteBuffer.wrap(jsonBlob.getBytes(Charset.forName("US-ASCII")));
    }

    /**
     * When the Spring context closes, this shuts down the scheduler so no further writes begin.
     */
    @PreDestroy
    private void cleanup()
    {
        LOGGER.trace("Shutting down file based statistics service");
        stop();
    }

    private Path m_filePath;

    private String m_location;
    private String m_fileName;
}
