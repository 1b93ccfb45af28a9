// A plain stand-in of the console that hosts the back end: the console loads the back end as a web application, so this
// starts an embedded Jetty on a loopback port, builds the root context from the host beans, CoreConfiguration and
// SecurityConfiguration, and registers the listener, the security filter and the dispatcher servlet the way a host does.
package com.belbeno.console;

import com.belbeno.eso.configuration.nexpose.core.CoreConfiguration;
import com.belbeno.eso.configuration.nexpose.core.SecurityConfiguration;
import com.belbeno.eso.configuration.nexpose.core.SecurityWebApplicationInitializer;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Settings (system properties): console.port (0 takes a free port), console.user, console.password, console.silos,
 * console.statistics.root, console.data, and jdbc.url, jdbc.username, jdbc.password, jdbc.driverClass. A workflow
 * service's program runs with spring.profiles.active=http-workflow-service (see WorkflowServiceHost).
 */
public class ConsoleHost {

    private final Server m_server;
    private final AnnotationConfigWebApplicationContext m_rootContext = new AnnotationConfigWebApplicationContext();

    public ConsoleHost(final int port) {
        m_server = new Server();
        final ServerConnector connector = new ServerConnector(m_server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        m_server.addConnector(connector);

        m_rootContext.register(HostConfiguration.class, CoreConfiguration.class, SecurityConfiguration.class,
                WorkflowServiceHost.class);

        final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addEventListener(new ContextLoaderListener(m_rootContext));
        handler.addEventListener(new ServletContextListener() {
            @Override
            public void contextInitialized(final ServletContextEvent event) {
                try {
                    // The sign-in goes before the security filter, which has no login of its own.
                    event.getServletContext().addFilter("consoleSignIn", new SignInFilter(m_rootContext))
                            .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, SignInFilter.PATH);
                    event.getServletContext().addFilter("internalServices", new InternalServiceFilter())
                            .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");
                    new SecurityWebApplicationInitializer().onStartup(event.getServletContext());
                } catch (ServletException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void contextDestroyed(final ServletContextEvent event) {
            }
        });
        handler.addServlet(new ServletHolder(new DispatcherServlet(new AnnotationConfigWebApplicationContext())), "/");
        m_server.setHandler(handler);
    }

    public void start() throws Exception {
        m_server.start();
    }

    public void stop() throws Exception {
        m_server.stop();
    }

    public int getPort() {
        return ((ServerConnector) m_server.getConnectors()[0]).getLocalPort();
    }

    public WebApplicationContext getRootContext() {
        return m_rootContext;
    }

    public static void main(final String[] args) throws Exception {
        final ConsoleHost host = new ConsoleHost(Integer.getInteger("console.port", 8080));
        host.start();
        System.out.println("Console stand-in listening on http://127.0.0.1:" + host.getPort());
        host.m_server.join();
    }
}
