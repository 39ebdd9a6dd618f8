package minetra.engine;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSSerializerFilter;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Writes a DOM node as XML to a Writer, following the parameters of a serializer configuration:
 * xml-declaration, format-pretty-print, discard-default-content, comments, cdata-sections,
 * split-cdata-sections, entities, namespace-declarations and element-content-whitespace. Errors go
 * to the configured error-handler; when it asks to stop, serialize returns false.
 */
public class DomSerializer {
    private final Writer writer;
    private final DomConfiguration config;
    private String encoding;
    private CharsetEncoder encoder;
    private LSSerializerFilter filter;
    /**
     * Line break used between document children and before indented lines; setNewLine maps null
     * back to "\n".
     */
    private String newLine = "\n";
    /**
     * Set by report when an error must end the run; the child loops test it, so writing stops
     * before the next sibling.
     */
    private boolean stopped;

    public DomSerializer(Writer writer, DomConfiguration config) {
        this.writer = writer;
        this.config = config;
    }

    /** A serializer with a default configuration, pretty-printing or not. */
    public DomSerializer(Writer writer, boolean prettyPrint) {
        this(writer, new DomConfiguration());
        config.setParameter("format-pretty-print", Boolean.valueOf(prettyPrint));
    }

    /** The encoding written in the XML declaration; characters it cannot hold become references. */
    public void setEncoding(String encoding) {
        // encoder stays null when the name is null or unknown, or the charset cannot encode; then
        // no character becomes a reference, though the declaration still names the given encoding.
        // Charset.isSupported throws IllegalCharsetNameException on a malformed name.
        this.encoding = encoding;
        encoder = null;
        if (encoding != null && Charset.isSupported(encoding)) {
            Charset charset = Charset.forName(encoding);
            if (charset.canEncode()) {
                encoder = charset.newEncoder();
            }
        }
    }

    public void setFilter(LSSerializerFilter filter) {
        this.filter = filter;
    }

    public void setNewLine(String newLine) {
        this.newLine = newLine != null ? newLine : "\n";
    }

    /**
     * Writes the node and its subtree.
     *
     * @return false when an error handler asked to stop.
     */
    public boolean serialize(Node node) throws IOException {
        // Reset so that a run which stopped does not mark the next one as stopped.
        stopped = false;
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            writeDocument((Document) node);
        } else {
            writeNode(node, 0, false);
        }
        // Flushed even after a stop, so the part already written reaches the writer.
        writer.flush();
        return !stopped;
    }

    private boolean flag(String name) {
        return config.getBoolean(name);
    }

    private void writeDocument(Document doc) throws IOException {
        boolean wroteDecl = false;
        if (flag("xml-declaration")) {
            // Falls back to 1.0 when the document has no version; with no encoding set, the
            // declaration names UTF-8.
            String version = doc.getXmlVersion() != null ? doc.getXmlVersion() : "1.0";
            writer.write("<?xml version=\"" + version + "\" encoding=\""
                    + (encoding != null ? encoding : "UTF-8") + "\""
                    + (doc.getXmlStandalone() ? " standalone=\"yes\"" : "") + "?>");
            wroteDecl = true;
        }
        // A line break goes before every child except the first, and before the first as well when
        // the declaration was written.
        boolean first = !wroteDecl;
        for (Node child = doc.getFirstChild(); child != null && !stopped; child = child.getNextSibling()) {
            if (!first) {
                writer.write(newLine);
            }
            // first stays true until a child writes something, so leading children that write
            // nothing add no line break.
            first = !writeNode(child, 0, false) && first;
        }
    }

    /** Filter verdict for a node; nodes the filter is not shown are accepted. */
    private short accept(Node node) {
        if (filter == null) {
            return NodeFilter.FILTER_ACCEPT;
        }
        // Node type n maps to bit n-1, as in the NodeFilter SHOW_ masks: element (1) gives 0x1,
        // text (3) gives 0x4.
        int show = 1 << (node.getNodeType() - 1);
        if ((filter.getWhatToShow() & show) == 0) {
            return NodeFilter.FILTER_ACCEPT;
        }
        return filter.acceptNode(node);
    }

    /** @return whether anything was written. */
    private boolean writeNode(Node node, int depth, boolean indent) throws IOException {
        short verdict = accept(node);
        // REJECT drops the node with its subtree; SKIP drops only the node and still writes its
        // children.
        if (verdict == NodeFilter.FILTER_REJECT) {
            return false;
        }
        if (verdict == NodeFilter.FILTER_SKIP) {
            return writeChildren(node, depth, indent);
        }
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            writeIndent(depth, indent);
            writeElement(node, depth);
            return true;
        case Node.TEXT_NODE:
            // Whitespace marked as element content is dropped unless element-content-whitespace is
            // set.
            if (!flag("element-content-whitespace") && ((Text) node).isElementContentWhitespace()) {
                return false;
            }
            writeText(node.getNodeValue(), false);
            return true;
        case Node.CDATA_SECTION_NODE:
            if (flag("cdata-sections")) {
                writeCData(node);
            } else {
                writeText(node.getNodeValue(), false);
            }
            return true;
        case Node.COMMENT_NODE:
            if (!flag("comments")) {
                return false;
            }
            writeIndent(depth, indent);
            // The comment text is written as is, without escaping.
            writer.write("<!--" + node.getNodeValue() + "-->");
            return true;
        case Node.PROCESSING_INSTRUCTION_NODE:
            writeIndent(depth, indent);
            ProcessingInstruction pi = (ProcessingInstruction) node;
            String data = pi.getData();
            writer.write("<?" + pi.getTarget() + (data != null && data.length() > 0 ? " " + data : "") + "?>");
            return true;
        case Node.ENTITY_REFERENCE_NODE:
            if (flag("entities")) {
                writer.write("&" + node.getNodeName() + ";");
                return true;
            }
            // With entities off, the reference is replaced by its children, which are never
            // indented.
            return writeChildren(node, depth, false);
        case Node.DOCUMENT_TYPE_NODE:
            writeDoctype((DocumentType) node);
            return true;
        case Node.DOCUMENT_NODE:
            writeDocument((Document) node);
            return true;
        case Node.DOCUMENT_FRAGMENT_NODE:
            return writeChildren(node, depth, indent);
        case Node.ATTRIBUTE_NODE:
            writeText(node.getNodeValue(), true);
            return true;
        default:
            return false;
        }
    }

    private boolean writeChildren(Node node, int depth, boolean indent) throws IOException {
        boolean wrote = false;
        for (Node child = node.getFirstChild(); child != null && !stopped; child = child.getNextSibling()) {
            // |= rather than ||, so later children are still written after one returns true.
            wrote |= writeNode(child, depth, indent);
        }
        return wrote;
    }

    /**
     * Depth 2 gives the line break followed by four spaces.
     */
    private void writeIndent(int depth, boolean indent) throws IOException {
        if (indent) {
            writer.write(newLine);
            for (int i = 0; i < depth; i++) {
                writer.write("  ");
            }
        }
    }

    /**
     * With format-pretty-print, the children of an element are put on their own indented lines
     * when the element holds no character data.
     */
    private void writeElement(Node element, int depth) throws IOException {
        String name = element.getNodeName();
        writer.write("<" + name);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            if (flag("discard-default-content") && !attr.getSpecified()) {
                continue;
            }
            String attrName = attr.getName();
            if (!flag("namespace-declarations") && (attrName.equals("xmlns") || attrName.startsWith("xmlns:"))) {
                continue;
            }
            // Attributes have no children, so a SKIP verdict drops them just as REJECT does.
            if (accept(attr) != NodeFilter.FILTER_ACCEPT) {
                continue;
            }
            writer.write(" " + attrName + "=\"");
            writeText(attr.getValue(), true);
            writer.write("\"");
        }
        // An element without children is self-closed, e.g. <a/>.
        if (element.getFirstChild() == null) {
            writer.write("/>");
            return;
        }
        writer.write(">");
        boolean indentChildren = flag("format-pretty-print") && !hasCharacterData(element);
        boolean wrote = writeChildren(element, depth + 1, indentChildren);
        // The closing tag gets its own line only when a child wrote something; otherwise it
        // follows the start tag directly.
        if (wrote) {
            writeIndent(depth, indentChildren);
        }
        writer.write("</" + name + ">");
    }

    /**
     * Added line breaks would change mixed content, so any text, CDATA or entity reference child
     * turns indenting off for the element's children.
     */
    private static boolean hasCharacterData(Node element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            short type = child.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.ENTITY_REFERENCE_NODE) {
                return true;
            }
        }
        return false;
    }

    private void writeCData(Node node) throws IOException {
        String data = node.getNodeValue();
        // "a]]>b" becomes "a]]]]><![CDATA[>b": two sections holding "a]]" and ">b".
        int split = data.indexOf("]]>");
        if (split >= 0) {
            // Without splitting, the node is left out entirely and the error is reported.
            if (!flag("split-cdata-sections")) {
                report(DOMError.SEVERITY_ERROR, "A CDATA section contains the end marker ]]>", "wf-invalid-character", node);
                return;
            }
            report(DOMError.SEVERITY_WARNING, "A CDATA section was split", "cdata-sections-splitted", node);
            data = data.replace("]]>", "]]]]><![CDATA[>");
        }
        writer.write("<![CDATA[" + data + "]]>");
    }

    private void writeDoctype(DocumentType doctype) throws IOException {
        writer.write("<!DOCTYPE " + doctype.getName());
        if (doctype.getPublicId() != null) {
            writer.write(" PUBLIC \"" + doctype.getPublicId() + "\"");
            if (doctype.getSystemId() != null) {
                writer.write(" \"" + doctype.getSystemId() + "\"");
            }
        } else if (doctype.getSystemId() != null) {
            writer.write(" SYSTEM \"" + doctype.getSystemId() + "\"");
        }
        String internalSubset = doctype.getInternalSubset();
        if (internalSubset != null && internalSubset.length() > 0) {
            writer.write(" [" + internalSubset + "]");
        }
        writer.write(">");
    }

    /** Escapes markup characters; in attribute values also quotes and whitespace other than space. */
    private void writeText(String text, boolean attribute) throws IOException {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                writer.write("&amp;");
                break;
            case '<':
                writer.write("&lt;");
                break;
            case '>':
                writer.write("&gt;");
                break;
            case '"':
                // Quotes are escaped only inside attribute values, which are always delimited with
                // double quotes here.
                writer.write(attribute ? "&quot;" : "\"");
                break;
            // Carriage returns are always written as references, so end-of-line handling in a
            // parser cannot drop them.
            case '\r':
                writer.write("&#xD;");
                break;
            case '\n':
            case '\t':
                if (attribute) {
                    // A literal line feed or tab in an attribute value is normalized to a space on
                    // parsing; the reference keeps it: "\n" becomes "&#xA;", "\t" becomes "&#x9;".
                    writer.write("&#x" + Integer.toHexString(c).toUpperCase() + ";");
                } else {
                    writer.write(c);
                }
                break;
            default:
                // canEncode is false for a lone surrogate char, so a pair is read as one code
                // point and the low half skipped: U+1F600 becomes "&#x1F600;".
                if (encoder != null && !encoder.canEncode(c)) {
                    int codePoint = text.codePointAt(i);
                    if (Character.isSupplementaryCodePoint(codePoint)) {
                        i++;
                    }
                    writer.write("&#x" + Integer.toHexString(codePoint).toUpperCase() + ";");
                } else {
                    writer.write(c);
                }
            }
        }
    }

    private void report(short severity, String message, String type, Node node) {
        // A warning never stops the run. An error or fatal error stops it when the handler returns
        // false or when no handler is set.
        DOMErrorHandler handler = (DOMErrorHandler) config.getParameter("error-handler");
        if (handler != null) {
            DomError error = new DomError(severity, message, type, null, null, new DomLocator(node));
            if (!handler.handleError(error) && severity != DOMError.SEVERITY_WARNING) {
                stopped = true;
            }
        } else if (severity != DOMError.SEVERITY_WARNING) {
            stopped = true;
        }
    }
}
