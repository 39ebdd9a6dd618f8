package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Element;

/**
 * Interface to interact with xlink:locator elements.<br>
 * A locator element specifies a specific URI of a linked resource.
 * The locator is used to refer to a part of an extended link. If you need
 * to describe a 'single file' link, you probably want to use a SimpleLink
 * instead.
 */
public interface MinetraLocatorIf extends MinetraLinkReferenceIf, MinetraXLinkIf, Element, MinetraNodeIf {

    /**
     * The xlink:label as found on this element. It can be used by arcs to
     * find (groups of) locators.
     * @return The xlink:label
     */
    public String getLabel();

    /**
     * The xlink:role as found on this element. This can be used by
     * the calling application to determine various semantic typings
     * for the locator, e.g. "auditor", "general ledger" etc.
     * @return The xlink:role
     */
    public String getRole();
}
