package com.belbeno.eso.service.conductor.controller;

import com.belbeno.eso.exception.MetadataActionException;
import com.belbeno.eso.exception.ServiceException;
import com.belbeno.eso.service.conductor.service.api.IWorkflowServiceCommunicator;
import com.belbeno.integration.exception.StatusBearingException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Extendible controller exception handler. To be used by any controllers that want to handle anything thrown by the controller.
 */
public abstract class ControllerExceptionHandler {
    /**
     * Lives on the abstract base so every subclass's handler output goes to one logger, whichever
     * controller threw.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( ControllerExceptionHandler.class );

    private MessageSource m_messageSource;

    private IWorkflowServiceCommunicator m_serviceCommunicator;

    /**
     * Setter injection is used so subclasses can keep their own constructors and call only
     * super(). Until this runs the field is null, and every handler below depends on it.
     */
    @Autowired
    @Qualifier("ConductorMessageSource")
    public void setMessageSource( MessageSource conductorMessageSource ) {
        m_messageSource = Objects.requireNonNull(conductorMessageSource, "The message source cannot be null.");
    }

    @Autowired
    public void setServiceCommunicator( IWorkflowServiceCommunicator serviceCommunicator ) {
        // Only the MetadataActionException and StatusBearingException handlers use this, for
        // messages the local source cannot resolve.
        m_serviceCommunicator = Objects.requireNonNull(serviceCommunicator, "The service communicator cannot be null.");
    }

    private static final String MESSAGE = "message";

    /**
     * Exception handler for the {@link com.belbeno.eso.exception.MetadataActionException} class.
     *
     * @param locale The locale requested by the client.
     * @param request The request that caused the exception.
     * @param exception The exception to be handled.
     * @param response The response to be passed to the client.
     * @return The response JSON entity.
     */
    @ExceptionHandler( MetadataActionException.class )
    @ResponseBody
    public ResponseEntity<Map<String, Object>> handleMetadataActionException( final Locale locale,
                                                                              final HttpServletRequest request,
                                                                              final HttpServletResponse response,
                                                                              final MetadataActionException exception ) {
        // The exception is passed after the placeholder argument, so SLF4J logs it as the
        // throwable with its stack trace rather than formatting it into the message.
        LOGGER.debug( "There was a problem with the service request {}", request.getRequestURI(), exception );
        // The empty-string default marks a key the local source cannot resolve. A key that
        // legitimately resolves to an empty message also takes the remote lookup below.
        String message = m_messageSource.getMessage(exception.getKey(), exception.getArguments(), "", locale);

        // Means the exception could not pull from the conductor service so will try the service
        if ( message.equals("") ) {
            // The remote lookup may yield null. That case falls through to the default error
            // message when the body is built.
            message = m_serviceCommunicator.getMessage(exception.getWorkflowServiceName(), null, exception.getKey(), locale);
        }

        // The same code is set on the servlet response and on the returned entity.
        // HttpStatus.valueOf throws for a code that is not a standard HTTP status.
        response.setStatus( exception.getHTTPErrorCode() );

        final Map<String, Object> messages = new HashMap<>();
        messages.put( MESSAGE,
                (message == null) ? m_messageSource.getMessage( "default.error.message", null, locale ) : message);
        return new ResponseEntity<>(messages, HttpStatus.valueOf( exception.getHTTPErrorCode() ) );
    }

    /**
     * Exception handler for the {@link StatusBearingException} class.
     *
     * @param locale The locale requested by the client.
     * @param request The request that caused the exception.
     * @param exception The exception to be handled.
     * @param response The response to be passed to the client.
     * @return The response JSON entity.
     */
    @ExceptionHandler( StatusBearingException.class )
    @ResponseBody
    public ResponseEntity<Map<String, Object>> handleWorkflowStatusException( final Locale locale,
                                                                              final HttpServletRequest request,
                                                                              final HttpServletResponse response,
                                                                              final StatusBearingException exception ) {
        LOGGER.debug( "There was a problem with the service request {}", request.getRequestURI(), exception );
        String message = m_messageSource.getMessage(exception.getKey(), exception.getArguments(), "", locale);

        // Means the exception could not pull from the conductor service so will try the service
        if ( message.equals("") ) {
            // Same two-step lookup as the metadata handler, keyed by the service name the
            // exception carries.
            message = m_serviceCommunicator.getMessage(exception.getServiceName(), null, exception.getKey(), locale);
        }

        response.setStatus( exception.getHTTPErrorCode() );

        final Map<String, Object> messages = new HashMap<>();
        messages.put( MESSAGE,
                (message == null) ? m_messageSource.getMessage( "default.error.message", null, locale ) : message);
        return new ResponseEntity<>(messages, HttpStatus.valueOf( exception.getHTTPErrorCode() ) );
    }

    /**
     * Exception handler for the {@link ServiceException} class.
     *
     * @param locale The locale requested by the client.
     * @param request The request that caused the exception.
     * @param serviceException The exception to be handled.
     * @param response The response to be passed to the client.
     * @return The response JSON entity.
     */
    @ExceptionHandler( ServiceException.class )
    @ResponseBody
    public ResponseEntity<Map<String, Object>> handleServiceException( final Locale locale,
                                                                        final HttpServletRequest request,
                                                                        final HttpServletResponse response,
                                                                        final ServiceException serviceException ) {
        LOGGER.debug( "There was a problem with the service request {}", request.getRequestURI(), serviceException );
        // Only the local source is consulted here. An unresolved key yields the empty default as
        // the message body.
        final String message = m_messageSource.getMessage( serviceException.getKey(), serviceException.getArguments(), "", locale );

        response.setStatus( serviceException.getHTTPErrorCode() );

        final Map<String, Object> messages = new HashMap<>();
        messages.put( MESSAGE, (message == null) ? m_messageSource.getMessage( "default.error.message", null, locale ) : message );
        return new ResponseEntity<>(messages, HttpStatus.valueOf( serviceException.getHTTPErrorCode() ) );
    }

    /**
     * The exception handler for the {@link java.lang.Exception} class.
     *
     * @param locale The locale requested by the client.
     * @param request The request that caused the exception.
     * @param exception The exception to be handled.
     * @return The response JSON entity.
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> handleException( final Locale locale,
                                                                final HttpServletRequest request,
                                                                final Exception exception ) {
        // Logged at error and answered with a generic message and 500. Spring prefers the more
        // specific handlers above, so only exceptions they do not match land here.
        LOGGER.error( "There was a problem with the service {}", request.getRequestURI(), exception );
        final Map<String, Object> messages = new HashMap<>();
        messages.put( MESSAGE, m_messageSource.getMessage( "default.error.message", null, locale ) );
        return new ResponseEntity<>(messages, HttpStatus.INTERNAL_SERVER_ERROR );
    }

    /**
     * Will get the message source.
     *
     * @return The message source for the service.
     */
    public MessageSource getMessageSource() {
        // Subclasses use this to render their own success and error messages. It is null until
        // setter injection has run.
        return m_messageSource;
    }
}
