package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Element;

/**
 * Interface to interact with xlink:resource elements.<br>
 * A resource represents a resource participating in the link.
 * This resource is an internalized resource, in contrast to most other
 * link constructs. It is an XML element (the resource element)
 * that exists in the same document as all other parts of the extended link.
 * The resource resides in the link itself. A resource element does not
 * reference an external resource.<br>
 * If you need to describe a 'single file' link, you probably want to use
 * a SimpleLink instead.
 */
public interface MinetraResourceIf extends MinetraXLinkIf, Element, MinetraNodeIf {

    /**
     * The xlink:label of the resource. It is used by arcs to
     * refer to this resource.
     * @return The xlink:label
     */
    public String getLabel();

    /**
     * The xlink:role of the resource. This can be used by
     * the calling application to determine various semantic typings
     * for the resource, e.g. "auditor", "general ledger" etc.
     * @return The xlink:role
     */
    public String getRole();

}
