package com.minetra.util.interfaces;

import java.io.OutputStream;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Formats XSL-FO, or XML transformed to XSL-FO by a stylesheet, to PDF.
 */
public interface MinetraFormatterIf {

    /**
     * Formats the XSL-FO to PDF on the stream.
     */
    public void formatAsPDFToStream(Node foSource, OutputStream stream);

    /**
     * Transforms the XML source with the stylesheet and formats the result to PDF on the stream.
     */
    public void formatAsPDFToStream(Node xmlSource, Document xslSource, OutputStream out);

    /**
     * Formats the XSL-FO to PDF, returned as a string.
     */
    @Deprecated
    public String formatAsPDF(Document foSource);

    /**
     * Transforms the XML source with the stylesheet and formats the result to PDF, returned as a
     * string.
     */
    @Deprecated
    public String formatAsPDF(DOMImplementation docCreator, Document xmlSource, Document xslSource);

    /**
     * Transforms the XML source with the stylesheet and formats the result to PDF on the stream.
     */
    @Deprecated
    public void formatAsPDFToStream(DOMImplementation docCreator, Node xmlSource, Document xslSource, OutputStream out);
}
