/*
 * Accepts service advertisements over HTTP and passes the conductor service a proxy built from the
 * configured URL prefix. The boolean result becomes a 200 or 500 response. Any ServiceException
 * from a handler here becomes a JSON body with a message, sent with the exception's own HTTP
 * status.
 */
package com.belbeno.eso.service.conductor.controller.internal;

import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.workflow.HTTPProxiedWorkflowService;
import com.belbeno.eso.workflow.IManagedServicePropertiesService;
import com.belbeno.eso.workflow.IWorkflowConductorService;
import com.belbeno.eso.workflow.WorkflowServiceInfo;
import com.belbeno.lang.Collections;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/conductor-service/api/services")
public class ServicesControllerInternal {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServicesControllerInternal.class);

    private final IWorkflowConductorService m_conductorService;
    private final IManagedServicePropertiesService m_propertiesService;

    /**
     * Injected by Spring from the conductor.service.urlPrefix property; each advertisement's proxy
     * is built from this value.
     */
    @Value("${conductor.service.urlPrefix}")
    private String m_urlPrefix;

    @Autowired
    public ServicesControllerInternal(
            IWorkflowConductorService workflowConductorService,
            IManagedServicePropertiesService workflowPropertiesService) {
        // Fails fast with NullPointerException if either dependency is missing, so the handlers
        // never need null checks.
        m_conductorService = Objects.requireNonNull(workflowConductorService);
        m_propertiesService = Objects.requireNonNull(workflowPropertiesService);
    }

    @RequestMapping(value = "/advertisements", method = RequestMethod.POST)
    public ResponseEntity advertiseService(
            final HttpServletRequest request,
            @RequestBody(required = true) final WorkflowServiceInfo workflowServiceInfo) {
        // Because the body is required, Spring rejects a request without one before this method
        // runs.
        LOGGER.info("Received advertisement from service {}", workflowServiceInfo.getServiceName());

        // A false result means some workflows could not be restarted and yields a 500; a thrown
        // ServiceException goes to the handler below.
        final boolean success = m_conductorService.handleAdvertisement(new HTTPProxiedWorkflowService(m_urlPrefix));

        if (success) {
            return new ResponseEntity(HttpStatus.OK);
        }
        else {
            LOGGER.error("There were problems restarting some of the workflows");
            return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @ExceptionHandler({ServiceException.class})
    @ResponseBody
    public ResponseEntity<Map<String,Object>> handleServiceException(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final ServiceException serviceException) {
        LOGGER.error("Exception occurred while handling request: {}", request, serviceException);
        final String message = serviceException.getMessage();
        // Both the raw response and the returned entity take their status from getHTTPErrorCode.
        response.setStatus(serviceException.getHTTPErrorCode());
        // A null message falls back to generic text, so the body always has a message key;
        // HttpStatus.valueOf throws if the code matches no known status.
        return new ResponseEntity(Collections.mapOf("message", message != null ? message : "An error has occurred"), HttpStatus.valueOf(serviceException.getHTTPErrorCode()));
    }
}
