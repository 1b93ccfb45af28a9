/*
 * Reports one statistic for each service name the type registry returns, telling whether
 * configurations for that service exist in any silo. gather() derives a key from each name and
 * asks getExternalConfigStatistic for the flag. That method walks every silo ID and stops at the
 * first silo whose configuration list for the service is non-empty. Lookup failures are only
 * logged and count as "not found", so gather() always returns one entry per service name. The
 * boolean is wrapped both as an ExternalConfigStatistic and as its plain JSON text.
 */
package com.belbeno.configuration.manager.impl.statistics;

import com.belbeno.configuration.api.IConfigurationManager;
import com.belbeno.configuration.api.IServiceConfigurationTypeRegistry;
import com.belbeno.eso.api.ISPISiloService;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.statistics.ProductStatistic;
import com.belbeno.eso.statistics.ProductStatisticKey;
import com.belbeno.eso.statistics.ProductStatisticValue;
import com.belbeno.eso.statistics.api.IStatisticsGatherer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ExternalConfigStatisticsGatherer implements IStatisticsGatherer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalConfigStatisticsGatherer.class);

    @Autowired
    private IConfigurationManager m_configurationManager;
    @Autowired
    private IServiceConfigurationTypeRegistry m_typeRegistry;
    @Autowired
    private ISPISiloService m_spiSiloService;

    @Override
    public Collection<ProductStatistic> gather() {
        Collection<String> services = m_typeRegistry.getAllServiceNames();
        // Presized because exactly one statistic is added per service name.
        List<ProductStatistic> productStatistics = new ArrayList<>(services.size());
        for (String service : services) {
            ProductStatistic statistic = getExternalConfigStatistic(service, generateProductStatisticKey(service));
            productStatistics.add(statistic);
        }
        return productStatistics;
    }

    /**
     * Silo IDs are fetched again for every service. The result is true as soon as one silo yields
     * a non-empty list.
     */
    private ProductStatistic getExternalConfigStatistic(String serviceName, ProductStatisticKey statisticKey) {
        boolean found = false;
        try {
            for (String siloID : m_spiSiloService.getSiloIDs()) {
                try {
                    if (!m_configurationManager.getConfigurations(serviceName, siloID, false).isEmpty()) {
                        found = true;
                        break;
                    }
                } catch (ServiceException e) {
                    LOGGER.error("Could not retrieve integration options using {}", serviceName, e);
                } catch (Throwable e) {
                    LOGGER.error("Could not retrieve external config data for service: {}", serviceName, e);
                }
            }
        } catch (SPIServiceException e) {
            LOGGER.error("Failed to determine all silo ids", e);
        }

        return new ProductStatistic(statisticKey, new ExternalConfigStatsValue(found));
    }

    /**
     * Example: "Foo-Bar 1" loses "-" and " " and becomes "FOOBAR1" after the fixed prefix.
     * Underscores survive, because \W keeps them. Names such as "a-b" and "ab" map to the same
     * key.
     */
    private ProductStatisticKey generateProductStatisticKey(String service) {
        // Get rid of all non-word characters
        service = service.replaceAll("\\W", "");
        // Convert service name to upper case
        service = service.toUpperCase();
        String key = String.format("nexpose.usage.uses%s", service);
        return new ProductStatisticKey(key);
    }
    
    /**
     * Carries the flag in two forms: wrapped in an ExternalConfigStatistic for the superclass, and
     * kept locally for getJSONString.
     */
    private static class ExternalConfigStatsValue extends ProductStatisticValue {
        private final Boolean m_exists;

        public ExternalConfigStatsValue(boolean exists) {
            super(new ExternalConfigStatistic(exists));
            m_exists = exists;
        }

        @Override
        public String getJSONString() {
            // This yields "true" or "false". It cannot be null, because the constructor boxes a
            // primitive.
            return m_exists.toString();
        }

    }
}
