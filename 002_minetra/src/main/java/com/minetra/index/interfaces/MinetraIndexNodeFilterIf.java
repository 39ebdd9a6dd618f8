package com.minetra.index.interfaces;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Like {@link org.w3c.dom.traversal.NodeFilter NodeFilter}, but also provides a way
 * to return a {@link java.util.List list} of string keys to insert into
 * a {@link MinetraCCIndexIf Cross Collection} index.
 */
public interface MinetraIndexNodeFilterIf extends NodeFilter {

    /**
     * Given an accepted node, provides the list of index keys that should be
     * associated with the given node in an index.
     *
     * @param node the node to provide index keys for.
     * @return the set of index keys that should be associated with the given node in the index.
     */
    List<String> getKeys(Node node);
}
