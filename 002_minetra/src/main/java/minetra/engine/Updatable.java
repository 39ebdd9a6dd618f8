package minetra.engine;

import java.util.Collection;

public interface Updatable
{

    /**
     * @return The nodes of this update.
     */
    Collection<? extends PersistentNode> getNodes();

    /**
     * Applies the update to the nodes returned by getNodes.
     */
    void apply();

}
