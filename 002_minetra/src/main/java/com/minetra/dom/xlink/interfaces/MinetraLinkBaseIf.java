package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.util.interfaces.IterableIterator;

/** Interface to interact with an xlink:linkbase.<br>
 */
public interface MinetraLinkBaseIf extends MinetraDocumentIf {
    /**
     * Get an iterator over all links in this linkbase.
     *
     * @return An iterator over links in this linkbase
     */
    public IterableIterator<? extends MinetraXLinkIf> getLinks();

    /**
     * Get an iterator over all links with a specific xlink:role
     * in this linkbase.
     *
     * @param    role The xlink:role of the links. Can contain a wildcard:
     *                <code>'*'</code>, which matches zero or more characters
     * @return   An iterator over links in this linkbase
     */
    public IterableIterator<? extends MinetraXLinkIf> getLinksByRole(String role);

    /**
     * Get an iterator over all links with a specific xlink:title
     * in this linkbase.
     *
     * @param    title The xlink:title of the links. Can contain a wildcard:
     *                <code>'*'</code>, which matches zero or more characters
     * @return   An iterator over links in this linkbase
     */
    public IterableIterator<? extends MinetraXLinkIf> getLinksByTitle(String title);

    /**
     * Get an iterator over all links with a specific xlink:role and
     * xlink:title in this linkbase.
     *
     * @param    role The xlink:role of the links. Can contain a wildcard:
     *                <code>'*'</code>, which matches zero or more characters
     * @param    title The xlink:title of the links. Can contain a wildcard:
     *                <code>'*'</code>, which matches zero or more characters
     * @return   An iterator over links in this linkbase
     */
    public IterableIterator<? extends MinetraXLinkIf> getLinksBy(String role, String title);
}
