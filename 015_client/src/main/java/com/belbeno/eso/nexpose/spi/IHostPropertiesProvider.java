package com.belbeno.eso.nexpose.spi;

import java.nio.file.Path;

/**
 * Places on the console's file system that the console hands to the services it hosts.
 */
public interface IHostPropertiesProvider {

    /**
     * @return The folder under which statistics are dropped
     */
    Path getRootStatisticsPath();

}
