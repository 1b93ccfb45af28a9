// Sign-in stand-in of the console: checks a user and password against the host's AuthenticationProvider and keeps the
// SecurityContext in the HTTP session, where the back end's security chain (which never creates sessions) finds it.
package com.belbeno.console;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * POST /console/sign-in with the form parameters username, password and, optionally, silo.
 */
public class SignInFilter implements Filter {

    public static final String PATH = "/console/sign-in";
    public static final String SILO_ATTRIBUTE = "console.silo";

    private final ApplicationContext m_context;

    public SignInFilter(final ApplicationContext context) {
        m_context = context;
    }

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;
        if (!"POST".equals(request.getMethod())) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        try {
            final SecurityContext securityContext = new SecurityContextImpl();
            securityContext.setAuthentication(m_context.getBean(AuthenticationProvider.class).authenticate(
                    new UsernamePasswordAuthenticationToken(request.getParameter("username"), request.getParameter("password"))));
            request.getSession(true).setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, securityContext);
            if (request.getParameter("silo") != null) {
                request.getSession().setAttribute(SILO_ATTRIBUTE, request.getParameter("silo"));
            }
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch (AuthenticationException e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        }
    }

    @Override
    public void init(final FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
