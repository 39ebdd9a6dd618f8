package minetra.engine;

import com.minetra.dom.interfaces.MinetraFunctionIf;

import org.w3c.dom.Node;

/**
 * Base for filters that override only what they need. By default it accepts every node and never
 * stops the traversal.
 */
public abstract class NodeFunctionAdapter implements MinetraFunctionIf {
    /**
     * By default the filter never asks the traversal to stop early.
     */
    public boolean isDone(final Node node) {
        return false;
    }

    /**
     * Test whether a specified node is accepted by this filter.
     * Every node is accepted by default.
     *
     * @param node The node to check.
     * @return A boolean value reflecting whether the specified node is accepted by this filter.
     */
    public boolean test(final Node node) {
        return true;
    }
}
