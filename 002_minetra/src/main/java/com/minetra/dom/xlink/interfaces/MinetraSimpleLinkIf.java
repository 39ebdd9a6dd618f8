package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import org.w3c.dom.Element;

/**
 * Interface to interact with simple links.<br>
 * A simple link uses the xlink:href attribute to describe a 'single file'
 * link representation.
 */
public interface MinetraSimpleLinkIf extends MinetraLinkBehaviourIf, MinetraLinkReferenceIf,
        MinetraXLinkIf, Element, MinetraNodeIf {

    /**
     * The xlink:role as found on this element. This can be used by
     * the calling application to determine the aim of the link,
     * e.g. "parent", "next page", "disclaimer" etc.
     * @return The xlink:role
     */
    public String getRole();

    /**
     * <code>xlink:arcrole</code>: if not specified, simple links
     * behave like an arc with starting resource this element, and
     * ending resources the value of the xlink:href attribute.
     * @return The xlink:arcrole
     */
    public String getArcRole();
}
