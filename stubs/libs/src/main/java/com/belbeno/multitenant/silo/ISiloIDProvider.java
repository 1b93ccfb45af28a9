// Stands in for the maker's multi-tenancy library interface com.belbeno.multitenant.silo.ISiloIDProvider (the host's
// "siloIDProvider" bean implements it).
package com.belbeno.multitenant.silo;

public interface ISiloIDProvider {

    /**
     * @return the silo of the current request, or null when there is none
     */
    SiloID getID();
}
