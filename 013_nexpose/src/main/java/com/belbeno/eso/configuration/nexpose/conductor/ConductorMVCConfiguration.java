package com.belbeno.eso.configuration.nexpose.conductor;

import com.belbeno.eso.configuration.nexpose.common.ESOWebMvcConfigurerAdapter;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Enables Spring MVC and registers only the controllers in the external conductor package.
 */
@Component
@EnableWebMvc
@ComponentScan({"com.belbeno.eso.service.conductor.controller.external"})
public class ConductorMVCConfiguration extends ESOWebMvcConfigurerAdapter {

}
