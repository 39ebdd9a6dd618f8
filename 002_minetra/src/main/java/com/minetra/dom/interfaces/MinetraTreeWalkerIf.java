package com.minetra.dom.interfaces;

/**
 * Tree walker for traversal of starting child.
 */

public interface MinetraTreeWalkerIf {
    
    /**
     * The node the walk is rooted at. Traversal stays inside its subtree.
     */
    MinetraNodeIf getRoot();

    /**
     * Moves to the next matching node in document order and returns it, or null at the end.
     */
    MinetraNodeIf nextNode();

    /**
     * Moves to the previous matching node in document order and returns it, or null at the start.
     */
    MinetraNodeIf previousNode();

    /**
     * Moves to the last matching node of the walk and returns it.
     */
    MinetraNodeIf lastNode();

    /**
     * Moves to the first matching node of the walk and returns it.
     */
    MinetraNodeIf firstNode();

    /**
     * Returns the node the walker is on, without moving it.
     */
    MinetraNodeIf currentNode();
}
