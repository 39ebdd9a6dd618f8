package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Element;

/**
 * Interface to interact with extended link arcs.<br>
 * An instance describes the relation between (one or more) starting
 * resources and (one or more) ending resources.
 * A single extended link can contain many arcs, sharing
 * starting and ending nodes.
 */
public interface MinetraArcIf extends MinetraLinkBehaviourIf,
        MinetraXLinkIf, Element, MinetraNodeIf {

    /**
     * The xlink:arcrole as found on this element. This can be used by
     * the calling application to determine the aim of the link,
     * e.g. "parent", "next page", "disclaimer" etc.
     * @return The xlink:arcrole
     */
    public String getArcRole();

    /**
     * The xlink:from as found on this element.
     * @return The xlink:from
     */
    public String getFrom();

    /**
     * The xlink:to as found on this element.
     * @return The xlink:to
     */
    public String getTo();

    /**
     * Get an iterator over all starting resources
     * of the current arc.<br>
     * Simply said, it returns an iterator over all resources that "hold" the link.
     * @return An iterator over references to starting resources
     */
    public IterableIterator<? extends MinetraXLinkIf> getStartingResources();

    /**
     * Get an iterator over all ending resources
     * of the current arc.<br>
     * Simply said, it returns an iterator over all resources that are
     * being linked to.
     * @return An iterator over references to ending resources
     */
    public IterableIterator<? extends MinetraXLinkIf> getEndingResources();
}
