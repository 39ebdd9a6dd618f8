package com.minetra.util.interfaces;

import java.io.Writer;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Applies an XSL stylesheet to XML data that is represented by a DOM. A null stylesheet copies
 * the input.
 */
public interface MinetraTransformerIf {

    /**
     * The result is supplied as a new document made with docCreator.
     */
    public Document transformToDocument(DOMImplementation docCreator, Node xmlSource, Document xslSource);

    /**
     * The result is written to the writer.
     */
    public void transformToStream(Node xmlSource, Document xslSource, Writer writer);

    /**
     * The result is supplied as a String.
     */
    public String transformToString(Node xmlSource, Document xslSource);
}
