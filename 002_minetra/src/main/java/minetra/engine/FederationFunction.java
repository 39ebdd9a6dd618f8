/*
 * Federated settings over a remote connection, whose federation id is always 1.
 */
package minetra.engine;

public final class FederationFunction extends FederatedSettings
{ 
    public FederationFunction(RemoteConnection federationSet)
    {
        super(federationSet);
    }

    @Override
    public byte getFederationId()
    {
        return 1;
    }

}
