package com.minetra.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import minetra.engine.BehindTheCheck;

/** Stored documents read, changed, walked and serialized through the DOM, behind the licence check. */
public class StoredDomTest extends BehindTheCheck {

    static final String BOOKS = "<?xml version=\"1.0\"?>\n<!-- shelves -->\n"
            + "<lib:library xmlns:lib=\"urn:lib\" xmlns:x=\"urn:x\" year=\"2026\">"
            + "<lib:shelf id=\"s1\"><lib:book lang=\"en\"><title>Dune</title><x:note>sf</x:note></lib:book>"
            + "<lib:book lang=\"de\"><title>Faust</title></lib:book></lib:shelf>\n"
            + "<lib:shelf id=\"s2\"><lib:book lang=\"en\"><title>Emma</title></lib:book></lib:shelf><?pi data?></lib:library>";
    static final String PEOPLE = "<people xmlns=\"urn:p\"><person age=\"20\">Ann</person>"
            + "<person age=\"18\">Bob</person><person age=\"31\">Cy</person></people>";

    /** Stores both documents in the root library, commits, and returns the books as read back. */
    MinetraDocumentIf storeBooksAndPeople() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        store(root, "people.xml", PEOPLE);
        store(root, "books.xml", BOOKS);
        session.commit();
        session.begin();
        return (MinetraDocumentIf) session.getDatabase().getRoot().get("books.xml");
    }

    static String names(NodeIterator it) {
        StringBuilder sb = new StringBuilder();
        for (Node n = it.nextNode(); n != null; n = it.nextNode())
            sb.append(n.getNodeName()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void readStoredDocumentWithLookupsByTagName() throws Exception {
        MinetraDocumentIf books = storeBooksAndPeople();
        Element top = books.getDocumentElement();
        assertEquals("urn:lib", top.getNamespaceURI());
        assertEquals("2026", top.getAttribute("year"));
        assertEquals(3, books.getElementsByTagName("title").getLength());
        assertEquals("Faust", books.getElementsByTagName("title").item(1).getTextContent());
        assertEquals(3, books.getElementsByTagName("lib:book").getLength());
        assertEquals(10, books.getElementsByTagName("*").getLength());
        assertEquals(3, books.getElementsByTagNameNS("urn:lib", "book").getLength());
        assertEquals(6, books.getElementsByTagNameNS("urn:lib", "*").getLength());
        assertEquals("sf", books.getElementsByTagNameNS("*", "note").item(0).getTextContent());
        assertEquals(3, books.getElementsByTagNameNS(null, "title").getLength());
        assertEquals(0, books.getElementsByTagNameNS("urn:x", "book").getLength());
        Element shelf2 = (Element) books.getElementsByTagNameNS("urn:lib", "shelf").item(1);
        assertEquals("s2", shelf2.getAttribute("id"));
        assertEquals(1, shelf2.getElementsByTagNameNS("urn:lib", "book").getLength());
        MinetraDocumentIf people = (MinetraDocumentIf) session.getDatabase().getRoot().get("people.xml");
        assertEquals(3, people.getElementsByTagNameNS("urn:p", "person").getLength());
        assertEquals("Cy", people.getElementsByTagName("person").item(2).getTextContent());
    }

    @Test
    public void changesSurviveCommitAndReopen() throws Exception {
        MinetraDocumentIf books = storeBooksAndPeople();
        Element dune = (Element) books.getElementsByTagNameNS("urn:lib", "book").item(0);
        Element shelf1 = (Element) dune.getParentNode();
        shelf1.removeChild(dune.getNextSibling());
        dune.getFirstChild().setTextContent("Dune II");
        dune.removeAttribute("lang");
        Element candide = books.createElementNS("urn:lib", "lib:book");
        candide.setAttribute("lang", "fr");
        candide.appendChild(books.createElement("title")).setTextContent("Candide");
        books.getElementsByTagNameNS("urn:lib", "shelf").item(1).appendChild(candide);
        books.getDocumentElement().setAttribute("year", "2027");
        books = (MinetraDocumentIf) reopen().get("books.xml");
        String xml = books.toXml();
        assertTrue(xml, xml.contains("<lib:shelf id=\"s1\"><lib:book><title>Dune II</title><x:note>sf</x:note></lib:book></lib:shelf>"));
        assertTrue(xml, xml.contains("<lib:book lang=\"fr\"><title>Candide</title></lib:book></lib:shelf><?pi data?>"));
        assertEquals("2027", books.getDocumentElement().getAttribute("year"));
        assertEquals(3, books.getElementsByTagNameNS("urn:lib", "book").getLength());
        assertEquals(-1, xml.indexOf("Faust"));
    }

    @Test
    public void elementsWithOtherAttributesAreNotEqual() throws Exception {
        Element r = store(session.getDatabase().getRoot(), "r.xml",
                "<r><q a=\"1\"><b/></q><q a=\"2\"><b/></q><q a=\"1\"><b/></q></r>").getDocumentElement();
        Node q1 = r.getFirstChild();
        assertFalse(q1.isEqualNode(q1.getNextSibling()));
        assertTrue(q1.isEqualNode(r.getLastChild()));
    }

    @Test
    public void walkWithNodeIteratorAndTreeWalker() throws Exception {
        MinetraDocumentIf books = storeBooksAndPeople();
        DocumentTraversal traversal = driver.getDocumentTraversal();
        NodeFilter english = n -> "en".equals(((Element) n).getAttribute("lang")) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_SKIP;
        NodeIterator it = traversal.createNodeIterator(books, NodeFilter.SHOW_ELEMENT, english, true);
        assertEquals("lib:book lib:book", names(it));
        assertEquals("Emma", it.previousNode().getTextContent());
        assertEquals("Dune", it.previousNode().getFirstChild().getTextContent());
        assertNull(it.previousNode());
        it = traversal.createNodeIterator(books.getDocumentElement(), NodeFilter.SHOW_COMMENT | NodeFilter.SHOW_PROCESSING_INSTRUCTION, null, true);
        assertEquals("pi", names(it));

        // The walker drops the rejected note with its text; skipped elements leave their text in view.
        NodeFilter noNotes = n -> "note".equals(n.getLocalName()) ? NodeFilter.FILTER_REJECT
                : n.getNodeType() == Node.TEXT_NODE ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_SKIP;
        TreeWalker walker = traversal.createTreeWalker(books, NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, noNotes, true);
        StringBuilder texts = new StringBuilder();
        for (Node n = walker.nextNode(); n != null; n = walker.nextNode())
            texts.append(n.getNodeValue()).append('|');
        assertEquals("Dune|Faust|Emma|", texts.toString());

        MinetraTreeWalkerIf titles = books.getElementsByTagNameWalker("title");
        assertEquals("Dune", titles.nextNode().getTextContent());
        assertEquals("Faust", titles.nextNode().getTextContent());
        assertEquals("Dune", titles.previousNode().getTextContent());
        assertEquals("Emma", titles.lastNode().getTextContent());
        assertEquals("s2", books.getDocumentElement().getElementsByTagNameWalkerNS("shelf", "urn:lib").lastNode().getAttributes().item(0).getNodeValue());
    }

    @Test
    public void serializeStoredDocumentAndSubtree() throws Exception {
        MinetraDocumentIf books = storeBooksAndPeople();
        Node shelf1 = books.getDocumentElement().getFirstChild();
        String shelf = "<lib:shelf id=\"s1\"><lib:book lang=\"en\"><title>Dune</title><x:note>sf</x:note></lib:book>"
                + "<lib:book lang=\"de\"><title>Faust</title></lib:book></lib:shelf>";
        String doc = books.toXml();
        assertTrue(doc, doc.contains("<!-- shelves -->") && doc.contains(shelf) && doc.endsWith("<?pi data?></lib:library>"));
        StringWriter out = new StringWriter();
        books.getDocumentElement().toXml(out, true);
        assertTrue(out.toString(), out.toString().startsWith("<lib:library") && out.toString().contains(shelf));

        // DOM walkers outside the engine: the JDK's own transformer and LSSerializer.
        StringWriter jdk = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(shelf1), new StreamResult(jdk));
        assertTrue(jdk.toString(), jdk.toString().endsWith("<x:note xmlns:x=\"urn:x\">sf</x:note></lib:book>"
                + "<lib:book lang=\"de\"><title>Faust</title></lib:book></lib:shelf>"));
        DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().getDOMImplementation();
        String whole = ls.createLSSerializer().writeToString(books);
        assertTrue(whole, whole.contains("<!-- shelves --><lib:library") && whole.contains("<title>Emma</title>"));
    }

    @Test
    public void splitTextOfTextNodeWithoutParent() throws Exception {
        Text head = storeBooksAndPeople().createTextNode("abcd");
        Text tail = head.splitText(2);
        assertEquals("ab", head.getData());
        assertEquals("cd", tail.getData());
    }

    @Test
    public void treeWalkerLastChildBeforeRejectedLastChild() throws Exception {
        Node dune = storeBooksAndPeople().getElementsByTagName("lib:book").item(0);
        NodeFilter noNotes = n -> "note".equals(n.getLocalName()) ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
        TreeWalker walker = driver.getDocumentTraversal().createTreeWalker(dune, NodeFilter.SHOW_ALL, noNotes, true);
        assertEquals("title", walker.lastChild().getNodeName());
    }

    @Test
    public void serializeToFileUriWithEscapedSpace() throws Exception {
        MinetraDocumentIf books = storeBooksAndPeople();
        assertTrue(session.getDatabase().getRoot().createLSSerializer().writeToURI(books, tmp.getRoot().toURI() + "my%20books.xml"));
        assertTrue(new File(tmp.getRoot(), "my books.xml").exists());
    }

    @Test
    public void storedStylesheetIncludesSiblingByRelativeHref() throws Exception {
        MinetraDocumentIf books = storeBooksAndPeople();
        String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
        MinetraLibraryIf lib = library(session.getDatabase().getRoot(), "xsl");
        store(lib, "a.xsl", xsl + "<xsl:include href=\"b.xsl\"/></xsl:stylesheet>");
        store(lib, "b.xsl", xsl + "<xsl:output method=\"text\"/><xsl:template match=\"/\">found</xsl:template></xsl:stylesheet>");
        MinetraDocumentIf main = store(lib, "main.xsl", xsl + "<xsl:include href=\"minetra:/xsl/a.xsl\"/></xsl:stylesheet>");
        assertEquals("found", driver.getTransformer().transformToString(books, main));
    }
}
