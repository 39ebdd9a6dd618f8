package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.net.MalformedURLException;

import org.xml.sax.SAXException;

/**
 * Describes how to get the locations the link is pointing to.
 */
public interface MinetraLinkReferenceIf {
    /**
     * The URI as found on this element. You usually want to use
     * getReferencedResources() to get to the referenced data, but if needed,
     * this method returns the URI as it is used in the document.
     * @return the (possibly relative) URI as found on this element
     */
    public String getHRef();

    /**
     * Get an iterator over all resources referenced by this link.
     * @return An iterator over referenced resources.
     * This iterator may be empty if there are no resources found.
     * @throws java.net.MalformedURLException Thrown when resolving the URL (href)
     * fails due to an invalid (unparsable) URL.
     * @throws org.xml.sax.SAXException Thrown when resolving the URL (href)
     * fails during parsing of the document.
     */
    public IterableIterator<? extends MinetraLocationIf> getReferencedResources()
    throws MalformedURLException, SAXException;
}
