// A plain stand-in of the console's silo (tenant) service: the silos come from a setting, and creating or deleting one
// runs the hooks the back end added, as the console does.
package com.belbeno.console;

import com.belbeno.eso.api.ISPISiloService;
import com.belbeno.eso.api.ISiloPostDeleteHook;
import com.belbeno.eso.api.ISiloPostSaveHook;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsoleSiloService implements ISPISiloService {

    private final List<String> m_siloIDs;
    private final List<ISiloPostSaveHook> m_createHooks = new CopyOnWriteArrayList<>();
    private final List<ISiloPostDeleteHook> m_deleteHooks = new CopyOnWriteArrayList<>();

    public ConsoleSiloService(final String... siloIDs) {
        m_siloIDs = new CopyOnWriteArrayList<>(Arrays.asList(siloIDs));
    }

    @Override
    public Collection<String> getSiloIDs() {
        return m_siloIDs;
    }

    @Override
    public void addSiloDeleteHook(final ISiloPostDeleteHook hook) {
        m_deleteHooks.add(hook);
    }

    @Override
    public void addSiloCreateHook(final ISiloPostSaveHook hook) {
        m_createHooks.add(hook);
    }

    public void createSilo(final String siloID) {
        m_siloIDs.add(siloID);
        m_createHooks.forEach(hook -> hook.siloSaved(() -> siloID));
    }

    public void deleteSilo(final String siloID) {
        m_siloIDs.remove(siloID);
        m_deleteHooks.forEach(hook -> hook.siloDelete(() -> siloID));
    }
}
