// The beans that the console hands to the back end (a plain stand-in of the console's part): sign-in, the silo of the
// request, the silo and user services, the host's properties and the admin data source.
package com.belbeno.console;

import com.belbeno.eso.api.ISPISiloService;
import com.belbeno.eso.api.ISPIUserService;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.eso.nexpose.client.impl.SPISiloTask;
import com.belbeno.eso.nexpose.spi.IHostPropertiesProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.container.GrantedAuthorities;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configurers.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Configuration
@org.springframework.context.annotation.Import(ConsoleServicesConfiguration.class)
public class HostConfiguration {

    @Bean
    public AuthenticationProvider authenticationProvider() {
        final InMemoryUserDetailsManager users = new InMemoryUserDetailsManager(Collections.singletonList(
                new User(System.getProperty("console.user", "admin"), System.getProperty("console.password", "admin"),
                        Collections.singletonList(GrantedAuthorities.ESO_AUTHORITY))));
        final DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(users);
        return provider;
    }

    /**
     * The same sign-in serves the back end's method security.
     */
    @Bean
    public GlobalAuthenticationConfigurerAdapter hostAuthentication(final AuthenticationProvider authenticationProvider) {
        return new GlobalAuthenticationConfigurerAdapter() {
            @Override
            public void configure(final AuthenticationManagerBuilder auth) {
                auth.authenticationProvider(authenticationProvider);
            }
        };
    }

    @Bean
    public ConsoleSiloService siloService() {
        return new ConsoleSiloService(System.getProperty("console.silos", SiloID.DEFAULT_SILO_ID).split(","));
    }

    /**
     * The silo of the console call running on this thread; else the silo chosen at sign-in for requests of that
     * session; the console's first silo otherwise.
     */
    @Bean
    public ISiloIDProvider siloIDProvider(final ConsoleSiloService siloService) {
        return () -> {
            if (SPISiloTask.getBoundSiloID() != null) {
                return SPISiloTask.getBoundSiloID();
            }
            final ServletRequestAttributes request = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            final HttpSession session = request == null ? null : request.getRequest().getSession(false);
            final Object silo = session == null ? null : session.getAttribute(SignInFilter.SILO_ATTRIBUTE);
            return new SiloID(silo != null ? (String) silo : siloService.getSiloIDs().iterator().next());
        };
    }

    @Bean
    public ISPIUserService userService() {
        return new ISPIUserService() {
            @Override
            public void validateRequestUserIsAdmin() throws SPIServiceException {
                if (SecurityContextHolder.getContext().getAuthentication() == null) {
                    throw new SPIServiceException("No user is signed in");
                }
            }

            @Override
            public Locale getSystemLocale() {
                return Locale.getDefault();
            }
        };
    }

    @Bean
    public IHostPropertiesProvider hostPropertiesProvider() {
        return () -> Paths.get(System.getProperty("console.statistics.root", "statistics")).toAbsolutePath();
    }

    @Bean
    public DataSource adminDataSource() {
        final DriverManagerDataSource dataSource = new DriverManagerDataSource();
        dataSource.setDriverClassName(System.getProperty("jdbc.driverClass", "org.postgresql.Driver"));
        dataSource.setUrl(System.getProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:55432/eso"));
        dataSource.setUsername(System.getProperty("jdbc.username", "eso"));
        dataSource.setPassword(System.getProperty("jdbc.password", "eso"));
        return dataSource;
    }
}
