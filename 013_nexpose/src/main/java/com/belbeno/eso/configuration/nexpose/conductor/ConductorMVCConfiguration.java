package com.belbeno.eso.configuration.nexpose.conductor;

import com.belbeno.eso.configuration.nexpose.common.ESOWebMvcConfigurerAdapter;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Enables Spring MVC and registers the controllers of the conductor: the external API and the internal one that
 * workflow services in other programs advertise to.
 */
@Component
@EnableWebMvc
@ComponentScan({"com.belbeno.eso.service.conductor.controller.external", "com.belbeno.eso.service.conductor.controller.internal"})
public class ConductorMVCConfiguration extends ESOWebMvcConfigurerAdapter {

}
