// Stands in for the maker's model library class com.belbeno.model.asset.context.AssetCollectorContext (the context of an
// asset import): which source collected the assets and which of their facts it can tell.
package com.belbeno.model.asset.context;

import java.util.Objects;

public class AssetCollectorContext {

    public AssetCollectorContext(final String source, final boolean hasHostName, final boolean hasIPAddress,
            final boolean hasOperatingSystem) {
        m_source = Objects.requireNonNull(source, "The source must not be null");
        m_hasHostName = hasHostName;
        m_hasIPAddress = hasIPAddress;
        m_hasOperatingSystem = hasOperatingSystem;
    }

    public String getSource() {
        return m_source;
    }

    public boolean hasHostName() {
        return m_hasHostName;
    }

    public boolean hasIPAddress() {
        return m_hasIPAddress;
    }

    public boolean hasOperatingSystem() {
        return m_hasOperatingSystem;
    }

    private final String m_source;
    private final boolean m_hasHostName;
    private final boolean m_hasIPAddress;
    private final boolean m_hasOperatingSystem;
}
