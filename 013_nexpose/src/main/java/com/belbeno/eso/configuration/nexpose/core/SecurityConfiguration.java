/*
 * Secures every request to the web application: each path requires the ESO authority checked by
 * the injected authentication provider. CSRF protection is off, and a denied request gets a 401
 * response instead of a redirect. No new sessions are created, but an existing session gets a new
 * id when the user authenticates.
 */
package com.belbeno.eso.configuration.nexpose.core;

import com.belbeno.nex.container.GrantedAuthorities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.session.InvalidSessionAccessDeniedHandler;

@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity
public class SecurityConfiguration extends WebSecurityConfigurerAdapter {

    @Autowired
    private AuthenticationProvider m_authenticationProvider;

    @Bean
    public AccessDeniedHandler accessDeniedHandler() {
        // Spring's InvalidSessionAccessDeniedHandler passes each access-denied event to this
        // strategy, so every denial becomes a 401 response.
        return new InvalidSessionAccessDeniedHandler((request, response) -> {
            // Calling sendError on a response that is already committed throws
            // IllegalStateException, so the error is sent only when nothing has been written yet.
            if(!response.isCommitted()) {
                response.sendError(HttpStatus.UNAUTHORIZED.value(), "Unauthorized");
            }
        });
    }

    @Override
    protected void configure(final HttpSecurity http) throws Exception {
        http.headers().contentTypeOptions().xssProtection().and()
                .csrf().disable().exceptionHandling().accessDeniedHandler(accessDeniedHandler()).and()
                .authenticationProvider(m_authenticationProvider).authorizeRequests()
                .antMatchers("/**").hasAuthority(GrantedAuthorities.ESO_AUTHORITY.getAuthority()).and()
                .sessionManagement().enableSessionUrlRewriting(false).sessionFixation().changeSessionId().sessionCreationPolicy(SessionCreationPolicy.NEVER);
    }

}
