package com.minetra.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import minetra.engine.BehindTheCheck;

/** XPath 1.0 and XPointer on stored nodes, behind the licence check. */
public class StoredXPathTest extends BehindTheCheck {

    MinetraDocumentIf books;
    MinetraDocumentIf people;

    @Before
    public void storeBooksAndPeople() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        store(root, "people.xml", StoredDomTest.PEOPLE);
        store(root, "books.xml", StoredDomTest.BOOKS);
        session.commit();
        session.begin();
        books = (MinetraDocumentIf) session.getDatabase().getRoot().get("books.xml");
        people = (MinetraDocumentIf) session.getDatabase().getRoot().get("people.xml");
    }

    /** The result as text: the nodes' names and string values, or the atomic value. */
    static String show(MinetraQueryResultIf r) {
        switch (r.getType()) {
        case MinetraQueryResultIf.LOCATIONSET:
            StringBuilder sb = new StringBuilder();
            for (MinetraLocationIteratorIf it = r.getLocationSetValue(); it.hasNext();) {
                Node n = (Node) it.next();
                sb.append(n.getNodeName()).append('=').append(n.getTextContent()).append(' ');
            }
            return sb.toString().trim();
        case MinetraQueryResultIf.BOOLEAN:
            return String.valueOf(r.getBooleanValue());
        case MinetraQueryResultIf.NUMBER:
            return String.valueOf(r.getNumberValue());
        default:
            return r.getStringValue();
        }
    }

    String xpath(MinetraNodeIf node, String expression) {
        MinetraXPathContextIf context = node.createXPathContext();
        context.addNamespaceBinding("urn:lib", "lib");
        context.addNamespaceBinding("urn:x", "x");
        context.addNamespaceBinding("urn:p", "p");
        return show(node.executeXPathQuery(expression, context));
    }

    static int errorOf(Runnable run) {
        try {
            run.run();
        } catch (MinetraException e) {
            return e.getErrorCode();
        }
        fail("no error");
        return 0;
    }

    @Test
    public void xpathOnStoredNodes() {
        assertEquals("lib:library=DunesfFaustEmma", xpath(books, "/*"));
        assertEquals("2026", xpath(books, "string(/*/@year)"));
        assertEquals("10.0", xpath(books, "count(//*)"));
        assertEquals("title=Dune title=Emma", xpath(books, "//lib:book[@lang='en']/title"));
        assertEquals("title=Faust title=Emma", xpath(books, "//lib:book[last()]/title"));
        assertEquals("lang=de", xpath(books, "//lib:book[title='Faust']/@lang"));
        assertEquals("id=s2", xpath(books, "/lib:library/lib:shelf[1]/following-sibling::lib:shelf/@id"));
        assertEquals("6.0", xpath(books, "count(//title/ancestor::*)"));
        assertEquals("true", xpath(books, "/*/*[1]/@id = 's1' and count(//x:*) = 1"));
        assertEquals("x:note title urn:lib", xpath(books, "concat(name(//x:note), ' ', local-name(//title), ' ', namespace-uri(/*))"));
        MinetraNodeIf shelf2 = (MinetraNodeIf) books.getElementsByTagNameNS("urn:lib", "shelf").item(1);
        assertEquals("title=Emma", xpath(shelf2, "lib:book/title"));
        assertEquals("3.0", xpath(shelf2, "count(/*/lib:shelf/lib:book)"));
        assertEquals(MinetraException.QUERY_PARSE_ERROR, errorOf(() -> xpath(books, "//lib:book[")));
        assertEquals(MinetraException.PREFIX_ERROR, errorOf(() -> books.executeXPathQuery("//lib:book")));
    }

    @Test
    public void xpointersOnStoredNodes() {
        assertEquals("lib:shelf=Emma", show(books.executeXPointerQuery("xpointer(/*/*[2])")));
        assertEquals("lib:book=Faust", show(books.executeXPointerQuery("xmlns(l=urn:lib)xpointer(//l:book[2])")));
        assertEquals("title=Faust", show(books.executeXPointerQuery("xpointer(//nothing)xpointer(//title[.='Faust'])")));
        assertEquals("title=Dune", show(books.executeXPointerQuery("/1/1/1/1")));
        assertEquals(MinetraException.SUB_RESOURCE_ERROR, errorOf(() -> books.executeXPointerQuery("xpointer(//nothing)")));
        assertEquals(MinetraException.QUERY_PARSE_ERROR, errorOf(() -> books.executeXPointerQuery("/1/a")));
    }

    /** Name steps, name functions and sibling axes on a document in a default namespace. */
    @Test
    public void defaultNamespaceNamesAndSiblings() {
        assertEquals("person=Bob person=Cy", xpath(people, "/p:people/p:person[1]/following-sibling::p:person"));
        assertEquals("3.0", xpath(people, "count(/p:people/p:person)"));
        assertEquals("people|people|urn:p", xpath(people, "concat(name(/*), '|', local-name(/*), '|', namespace-uri(/*))"));
        assertEquals("69.0", xpath(people, "sum(//@age)"));
        assertEquals("person=Ann", xpath(people, "//p:person[@age > 19][1]"));
    }

    /** A node set or a boolean on the left of a relational or != comparison is compared with that operator. */
    @Test
    public void nodeSetOrBooleanOnTheLeftOfAComparison() {
        assertEquals("person=Bob", xpath(people, "//p:person[@age < 20]"));
        assertEquals("person=Ann person=Cy", xpath(people, "//p:person[@age != 18]"));
        assertEquals("person=Ann person=Bob", xpath(people, "//p:person[@age <= 20]"));
        assertEquals("person=Ann person=Cy", xpath(people, "//p:person[(@age > 19) != false()]"));
        assertEquals("true", xpath(people, "true() >= 1 and not(true() < 1)"));
    }

    /** The namespace axis of an element gives the binding of its own declaration, not the outer one it shadows. */
    @Test
    public void namespaceAxisGivesTheInScopeBinding() throws Exception {
        store(session.getDatabase().getRoot(), "nested.xml", "<a xmlns:n='urn:1'><b xmlns:n='urn:2'/></a>");
        MinetraDocumentIf nested = (MinetraDocumentIf) session.getDatabase().getRoot().get("nested.xml");
        assertEquals("urn:2", xpath(nested, "string(/a/b/namespace::*)"));
    }

    /** lang() is decided by the nearest xml:lang: an inner 'de' is no 'en' even inside an 'en' element. */
    @Test
    public void langIsDecidedByTheNearestXmlLang() throws Exception {
        store(session.getDatabase().getRoot(), "langs.xml", "<a xml:lang='en'><b xml:lang='de'/></a>");
        MinetraDocumentIf langs = (MinetraDocumentIf) session.getDatabase().getRoot().get("langs.xml");
        MinetraNodeIf b = (MinetraNodeIf) langs.getDocumentElement().getFirstChild();
        assertEquals("true false", xpath(b, "lang('de')") + " " + xpath(b, "lang('en')"));
    }

    /** count() of a self step that does not match is 0. */
    @Test
    public void countOfANonMatchingSelfStepIsZero() {
        assertEquals("0.0", xpath(books, "count(self::lib:library)"));
    }

    /** A self:: node-type test that matches nothing counts 0 nodes. */
    @Test
    public void selfNodeTypeTestWithoutMatchCountsZero() {
        MinetraNodeIf shelf2 = (MinetraNodeIf) books.getElementsByTagNameNS("urn:lib", "shelf").item(1);
        assertEquals("0.0", xpath(shelf2, "count(self::text())"));
    }

    /** A computed position that is not a whole number matches no node, in the nodes and in their count. */
    @Test
    public void fractionalPositionMatchesNoNode() {
        assertEquals("", xpath(books, "//lib:book[last() - 0.5]/title"));
        assertEquals("0.0", xpath(books, "count(//lib:book[last() - 0.5])"));
    }

    /** A string-range whose match ends with the element's text ends there. */
    @Test
    public void stringRangeMatchAtTheEndOfTheText() {
        assertEquals("ne", books.executeXPointerQuery("xpointer(string-range(//title,'ne'))").getStringValue());
    }

    /** An empty string-range just past the element's text is a point there; one further on is no point of the text. */
    @Test
    public void emptyStringRangeAtAndPastTheEndOfTheText() {
        MinetraQueryResultIf atEnd = books.executeXPointerQuery("xpointer(string-range(//title,'ne',3,0))");
        assertEquals("1 ", atEnd.getLocationSetValue().size() + " " + atEnd.getStringValue());
        try {
            books.executeXPointerQuery("xpointer(string-range(//title,'ne',4,0))");
            fail("no error");
        } catch (MinetraException e) {
            assertEquals(MinetraException.SUB_RESOURCE_ERROR, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("INVALID POINT"));
        }
    }

    /** The following axis of an attribute starts with its element's children. */
    @Test
    public void followingOfAnAttributeStartsWithItsElementsChildren() {
        assertEquals("Dune", xpath(books, "string(//lib:book[1]/@lang/following::text())"));
        assertEquals("title", xpath(books, "name(//lib:book[1]/@lang/following::node())"));
    }

    /** A character no token starts with, such as a stray hyphen, ends the lexing instead of hanging it. */
    @Test(timeout = 60000)
    public void strayCharacterInAPointerDoesNotHang() {
        assertEquals(MinetraException.QUERY_PARSE_ERROR, errorOf(() -> books.executeXPointerQuery("-")));
    }
}
