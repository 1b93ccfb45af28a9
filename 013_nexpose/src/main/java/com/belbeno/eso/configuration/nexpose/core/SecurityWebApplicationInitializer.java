/*
 * Registers the Spring Security filter chain with the servlet container when the application
 * starts.
 */
package com.belbeno.eso.configuration.nexpose.core;

import org.springframework.security.web.context.AbstractSecurityWebApplicationInitializer;

public class SecurityWebApplicationInitializer extends AbstractSecurityWebApplicationInitializer {

}
