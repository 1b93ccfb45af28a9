// Stands in for the host container's enum com.belbeno.nex.container.GrantedAuthorities (authorities the console grants).
package com.belbeno.nex.container;

import org.springframework.security.core.GrantedAuthority;

public enum GrantedAuthorities implements GrantedAuthority {

    /**
     * Granted to console users allowed to use the ESO web application.
     */
    ESO_AUTHORITY;

    @Override
    public String getAuthority() {
        return name();
    }
}
