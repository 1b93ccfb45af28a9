/*
 * Changes only the default charset of string converters Spring MVC has already registered, leaving
 * the list's contents and order untouched.
 */
package com.belbeno.eso.configuration.nexpose.common;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Common Spring MVC settings of the ESO web APIs. The default converters stay in place: a String
 * that a controller returns, whether ready JSON or plain text, is written as it is by the string
 * converter, and every other return value goes to Jackson as JSON. Applying it twice changes nothing.
 */
public class ESOWebMvcConfigurerAdapter extends WebMvcConfigurerAdapter {

    @Override
    public void extendMessageConverters(final List<HttpMessageConverter<?>> converters) {
        // The defaults are already in the list at this point, so the existing converter is changed
        // in place instead of a new one being added. With no string converter in the list, nothing
        // happens.
        for (HttpMessageConverter<?> converter : converters) {
            // Every matching converter is changed, and setting UTF-8 a second time has no further
            // effect.
            if (converter instanceof StringHttpMessageConverter) {
                // Localized messages inside ready JSON strings are not Latin-1.
                ((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8);
            }
        }
    }
}
