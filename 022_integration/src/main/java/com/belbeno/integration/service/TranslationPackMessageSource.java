/*
 * Turns the merged properties that Spring's reloadable resource-bundle source resolves for a
 * locale into a plain key-to-message map, which IntegrationService.getMessagesForLocale returns.
 */
package com.belbeno.integration.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;

public class TranslationPackMessageSource extends ReloadableResourceBundleMessageSource
{
    public Map<String, String> getMessages(final Locale locale)
    {
        PropertiesHolder propertiesHolder = this.getMergedProperties(locale);
        Properties properties = propertiesHolder.getProperties();
        Set<String> propertyNames = properties.stringPropertyNames();
        Map<String, String> messages = new HashMap<>();

        // Only string keys with string values are copied, because stringPropertyNames skips any
        // other entries. Each call builds a new map.
        for (String propertyName : propertyNames)
        {
            messages.put(propertyName, properties.getProperty(propertyName));
        }

        return messages;
    }
}
