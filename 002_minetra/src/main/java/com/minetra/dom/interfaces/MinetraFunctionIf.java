package com.minetra.dom.interfaces;

import org.w3c.dom.Node;

/**
 * A function that can be applied to a tree of nodes.
 */
public interface MinetraFunctionIf {
    /**
     * 
     * @param node
     * @return true if node matches the function
     */
    boolean isDone(Node node);
    
    /**
     * 
     * @param node
     * @return true if node satisfied the test
     */
    boolean test(Node node);
    
    /**
     * 
     * @param node
     */
    void process(Node node);
}
