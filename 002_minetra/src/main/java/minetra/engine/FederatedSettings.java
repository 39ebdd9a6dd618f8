/*
 * Exposes the settings of the federation picked by getFederationId() as a string map, with reads
 * and writes going through the remote connection.
 */
package minetra.engine;

import java.io.IOException;
import java.util.Map;

/**
 * Map view on the key-value pairs that make up the federation settings.
 */
public abstract class FederatedSettings extends StringMapView
{
    private final RemoteConnection federationSet;

    public FederatedSettings(RemoteConnection federationSet)
    {
        this.federationSet = federationSet;
    }

    public abstract byte getFederationId();

    @Override
    public final Map<String, String> getBackingMap() {
        try {
            return this.federationSet.getDocumentMap(getFederationId());
        }
        catch (IOException ioe) {
            // The checked IOException is rethrown unchecked, because the map methods cannot
            // declare it.
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public final String storeValue(String key, String value) {
        try {
            // Returns whatever updateMapping reports for the key.
            return this.federationSet.updateMapping(getFederationId(), key, value);
        }
        catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
}
