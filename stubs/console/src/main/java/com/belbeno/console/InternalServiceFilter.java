// Stand-in for the console's trust of calls between the back end's own programs: a request that carries the header
// is-internal-service: true (an advertisement to the conductor, a conductor's call to a workflow service) is signed in
// with the ESO authority for that request alone. The back end's security chain reads the SecurityContext only from the
// HTTP session, so the filter keeps it in the request's session and ends a session it opened once the request is done.
package com.belbeno.console;

import com.belbeno.nex.container.GrantedAuthorities;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

public class InternalServiceFilter implements Filter {

    public static final String HEADER = "is-internal-service";

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        if (!"true".equals(request.getHeader(HEADER))) {
            chain.doFilter(req, res);
            return;
        }
        final boolean opened = request.getSession(false) == null;
        final SecurityContext securityContext = new SecurityContextImpl();
        securityContext.setAuthentication(new UsernamePasswordAuthenticationToken(HEADER, null,
                Collections.singletonList(GrantedAuthorities.ESO_AUTHORITY)));
        request.getSession(true).setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, securityContext);
        try {
            chain.doFilter(req, res);
        } finally {
            final HttpSession session = request.getSession(false);
            if (opened && session != null) {
                session.invalidate();
            }
        }
    }

    @Override
    public void init(final FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
