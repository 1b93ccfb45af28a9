/*
 * Turns a ServiceProperties bag into NexposeClientConnectionDetails by copying the silo, network
 * address, port, locale and basic authentication tokens into the details builder. The silo is
 * always copied as returned, while every other value is applied only when non-empty, so absent
 * properties leave the builder's own defaults in place. The class holds no state and cannot be
 * instantiated, so parseFrom is its single entry point.
 */
package com.belbeno.eso.service.nexpose;

import com.google.common.base.Strings;
import com.belbeno.eso.domain.model.data.ServiceProperties;
import com.belbeno.eso.nexpose.client.api.connection.Authentication;
import com.belbeno.eso.nexpose.client.api.connection.AuthenticationTokens;
import com.belbeno.eso.nexpose.client.api.connection.AuthenticationType;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;
import com.belbeno.integration.type.ServiceProperty;

import java.util.Objects;

import org.apache.commons.lang3.LocaleUtils;

/**
 * Builds {@link NexposeClientConnectionDetails} from the information in the ServiceProperties
 */
public final class NexposeClientConnectionDetailsParser {

    public static NexposeClientConnectionDetails parseFrom(ServiceProperties serviceProperties) {
        Objects.requireNonNull(serviceProperties, "The service properties cannot be null");
        NexposeClientConnectionDetails.Builder builder = NexposeClientConnectionDetails.builder();
        // The silo is passed through even when the property is missing or empty, unlike the values
        // below.
        builder.silo(serviceProperties.getProperty(ServiceProperty.SILO_ID.toString()));

        String networkAddress = serviceProperties.getProperty(ServiceProperty.NETWORK_ADDRESS.toString());
        if (!Strings.isNullOrEmpty(networkAddress)) {
            builder.networkAddress(networkAddress);
        }
        String port = serviceProperties.getProperty(ServiceProperty.PORT.toString());
        if (!Strings.isNullOrEmpty(port)) {
            // The port is trimmed before parsing, so " 3780 " becomes 3780; non-numeric text
            // throws NumberFormatException out of parseFrom.
            builder.port(Integer.parseInt(port.trim()));
        }
        String locale = serviceProperties.getProperty(ServiceProperty.LOCALE.toString());
        if (!Strings.isNullOrEmpty(locale)) {
            // LocaleUtils parses text such as "en_US" into a Locale and throws
            // IllegalArgumentException on malformed input.
            builder.locale(LocaleUtils.toLocale(locale));
        }
        // basic authentication is only set when a user name or a password is given
        String user = serviceProperties.getProperty(ServiceProperty.BASIC_AUTHENTICATION_USER_NAME.toString());
        String pass = serviceProperties.getProperty(ServiceProperty.BASIC_AUTHENTICATION_PASSWORD.toString());
        if (!Strings.isNullOrEmpty(user) || !Strings.isNullOrEmpty(pass)) {
            // When only one of the two is given, the other token is still added, with a null
            // value.
            builder.authentication(new Authentication(AuthenticationType.BASIC, AuthenticationTokens.builder()
                    .addToken("nxUsername", user)
                    .addToken("nxPassword", pass)
                    .build()));
        }
        return builder.build();
    }

    /**
     * Private so the class is used only through its static method.
     */
    private NexposeClientConnectionDetailsParser() {

    }
}
