/*
 * Federated settings for a remote federation set whose federation id is 2.
 */
package minetra.engine;

public final class FederationSetReference extends FederatedSettings {

    public FederationSetReference(RemoteConnection federationSet) {
        super(federationSet);
    }

    @Override
    public byte getFederationId() {
        return 2;
    }

}
