/*
 * Serves localized information about workflow services and their actions under
 * /conductor-service/api/services. Each endpoint replaces a null locale with the JVM default,
 * delegates to the conductor service and returns its result with status 200. Exceptions that
 * escape an endpoint go to the handlers inherited from ControllerExceptionHandler, which turn them
 * into a map under the key message. That base class receives its message source and service
 * communicator through setter injection, while the conductor service arrives through this
 * constructor.
 */
package com.belbeno.eso.service.conductor.controller.external;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.conductor.controller.ControllerExceptionHandler;
import com.belbeno.eso.workflow.IWorkflowConductorService;
import com.belbeno.eso.workflow.WorkflowActionMetadata;
import com.belbeno.lang.Collections;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controls the data available on expanded actions.
 */
@RestController
@RequestMapping( "/conductor-service/api/services" )
public class ServicesControllerExternal extends ControllerExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger( ServicesControllerExternal.class );

    private final IWorkflowConductorService m_conductorService;

    @Autowired
    public ServicesControllerExternal( final IWorkflowConductorService workflowConductorService ) {
        super();
        // Fails construction with a NullPointerException, so a missing conductor service is caught
        // at startup rather than on the first request.
        m_conductorService = Objects.requireNonNull(workflowConductorService, "The conductor service cannot be null");
    }

    @RequestMapping( value = "/", method = RequestMethod.GET, produces = "application/json")
    public @ResponseBody ResponseEntity<Map<String, Object>> getAllServiceInfo(final Locale locale) throws ServiceException {
        LOGGER.debug( "Retrieving service list" );

        if ( locale == null ) LOGGER.warn( "Locale value was null for retrieving action data, using default" );

        // With no locale, text is produced in the server's default language, not the client's.
        final Locale thisLocale = ( locale == null ) ? Locale.getDefault() : locale;

        // The service info list is wrapped under the single key data, built with the imported
        // com.belbeno.lang.Collections rather than java.util.Collections.
        return new ResponseEntity<>( Collections.mapOf("data", m_conductorService.getAllWorkflowServiceInfo(thisLocale) ),
                                     HttpStatus.OK);
    }

    /**
     * The serviceName and actionName path segments bind by parameter name, so renaming either
     * parameter breaks the binding.
     */
    @RequestMapping( value = "/{serviceName}/metadata/{actionName}", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public ResponseEntity<WorkflowActionMetadata> getActionMetadata( final Locale locale,
                                                                     final @PathVariable String serviceName,
                                                                     final @PathVariable String actionName,
                                                                     final @RequestParam(required = false) String source ) throws ServiceException {
        LOGGER.debug( "Retrieving action data for service: {} action: {}", serviceName, actionName );

        if ( locale == null ) {
            LOGGER.warn( "Locale value was null for retrieving action data, using default" );
        } else if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug( "Locale set for retrieving action data: {}", locale );
        }

        final Locale thisLocale = ( locale == null ) ? Locale.getDefault() : locale;
        final WorkflowActionMetadata metadata;
            // When the request has no source query parameter, source is null and is passed on as
            // null.
            metadata = m_conductorService.getActionMetadata( serviceName, actionName, source, thisLocale);

        return new ResponseEntity<>( metadata, HttpStatus.OK );
    }
}
