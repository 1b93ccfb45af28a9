// The console services that a plain stand-in of the console hands to the back end: assets, asset groups, discovery,
// scans, sites and tags, all over one in-memory console data.
package com.belbeno.console;

import com.belbeno.multitenant.silo.ISiloIDProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConsoleServicesConfiguration {

    @Bean
    public ConsoleData consoleData(final ISiloIDProvider siloIDProvider) {
        return new ConsoleData(siloIDProvider);
    }

    @Bean
    public ConsoleAssetService assetService(final ConsoleData data) {
        return new ConsoleAssetService(data);
    }

    @Bean
    public ConsoleAssetGroupService assetGroupService(final ConsoleData data) {
        return new ConsoleAssetGroupService(data);
    }

    @Bean
    public ConsoleDiscoveryService discoveryService(final ConsoleData data) {
        return new ConsoleDiscoveryService(data);
    }

    @Bean
    public ConsoleScanService scanService(final ConsoleData data) {
        return new ConsoleScanService(data);
    }

    @Bean
    public ConsoleSiteService siteService(final ConsoleData data) {
        return new ConsoleSiteService(data);
    }

    @Bean
    public ConsoleTagService tagService(final ConsoleData data) {
        return new ConsoleTagService(data);
    }
}
