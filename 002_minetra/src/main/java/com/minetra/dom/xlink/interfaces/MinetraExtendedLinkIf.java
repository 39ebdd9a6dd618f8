package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

import org.w3c.dom.Element;

/**
 * Interface to interact with extended links.<br>
 * An extended link is a 'multifile' link. It is an element containing zero or
 * more locator node you are interested in. For each locator listed, all
 * possible relations between it and all other locators can be stored in
 * arcs, as specified in this extended link.
 */
public interface MinetraExtendedLinkIf extends MinetraXLinkIf, Element, MinetraNodeIf {

    /**
     * The xlink:role as found on this element. This can be used by
     * the calling application to determine the standard or authority
     * that has defined the content of the resource of this extended
     * link.
     * @return The xlink:role
     */
    public String getRole();

    /**
     * Get an iterator over all arcs in this extended link.
     *
     * @return An iterator over arcs in this extended link
     */
    public IterableIterator<? extends MinetraArcIf> getArcs();

    /**
     * Get an iterator over all resources in this extended link.
     *
     * @return An iterator over resources in this extended link
     */
    public IterableIterator<? extends MinetraResourceIf> getResources();

    /**
     * Get an iterator over all locators in this extended link.
     *
     * @return An iterator over locators in this extended link
     */
    public IterableIterator<? extends MinetraLocatorIf> getLocators();

    /**
     * Returns the links by attribute ns:name='value' for the extended link.
     * If the value is the empty string "", then every link respecting
     * the namespace and name values will be returned, no matter the
     * value of the attribute.
     * If the namespace is the empty string "", then every link
     * respecting the name and value will be returned.
     * If the name is the empty string "", every link
     * respecting the namespace and value will be returned.
     * If all values are the empty strings "", all locators/resources/arcs
     * are returned.
     * @param namespace The namespace to filter on.
     * @param name The attribute name to filter on.
     * @param value The attribute value to filter on.
     * @return an iterator over the locator/resource/arc elements
     */
    public IterableIterator<? extends MinetraXLinkIf> getLinkElements(String namespace,
            String name, String value);
}
