package com.minetra.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import minetra.engine.BehindTheCheck;

/** Indexes on a library, as the database's Administrator behind the licence check. */
public class IndexTest extends BehindTheCheck {

    static final String PEOPLE = "<!DOCTYPE people [<!ATTLIST person id ID #IMPLIED>]>"
            + "<people><person id=\"p1\" age=\"20\">Ann Lee</person><person id=\"p2\" age=\"18\">Bob</person></people>";

    static String keys(MinetraIndexIf index) {
        List<String> all = new ArrayList<>();
        for (MinetraIndexKeyIteratorIf k = index.getKeys(); k.hasNext();)
            all.add(String.valueOf(k.next()));
        return all.toString();
    }

    static String nodes(MinetraIndexIf index, Object key) {
        List<String> all = new ArrayList<>();
        for (MinetraNodeIteratorIf n = index.getNodesByKey(key); n.hasNext();) {
            Node node = n.next();
            all.add(node.getNodeName() + "=" + node.getTextContent());
        }
        return all.toString();
    }

    /** The keys of each named index, in the order given. */
    static void assertKeys(MinetraLibraryIf lib, String... expected) {
        for (int i = 0; i < expected.length; i += 2)
            assertEquals(expected[i], expected[i + 1], keys(lib.getIndexList().getIndex(expected[i])));
    }

    @Test
    public void eachKindIsLookedUpKeptCurrentAndRemoved() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraLibraryIf lib = library(root, "people");
        MinetraIndexListIf list = lib.getIndexList();
        list.addValueIndex("age", null, "person", null, "age");
        list.addValueIndex("ageInt", null, "person", null, "age", MinetraIndexIf.TYPE_INT | MinetraIndexIf.KEY_SORTED);
        list.addValueIndex("name", null, "person", null, null);
        list.addElementNameIndex("elements", new String[] {"person"});
        list.addIdAttributeIndex("ids");
        list.addFullTextIndex("words", null, "person", null, null, null, 0);
        list.addPathValueIndex("path", "/people/person[@age]", 0);
        store(lib, "a.xml", PEOPLE);
        session.commit();

        session.begin();
        lib = (MinetraLibraryIf) session.getDatabase().getRoot().get("people");
        list = lib.getIndexList();
        assertEquals("[person=Bob]", nodes(list.getIndex("age"), "18"));
        assertEquals("[person=Ann Lee]", nodes(list.getIndex("ageInt"), 20));
        assertEquals("[person=Ann Lee]", nodes(list.getIndex("name"), "Ann Lee"));
        assertEquals("[person=Ann Lee, person=Bob]", nodes(list.getIndex("elements"), "person"));
        assertEquals("[person=Bob]", nodes(list.getIndex("ids"), "p2"));
        assertEquals("[person=Ann Lee]", nodes(list.getIndex("words"), "Lee"));
        assertEquals("[person=Bob]", nodes(list.getIndex("path"), "18"));

        Document a = (Document) lib.get("a.xml");
        Element cy = a.createElement("person");
        cy.setAttribute("age", "30");
        cy.appendChild(a.createTextNode("Cy"));
        a.getDocumentElement().appendChild(cy);
        Element ann = (Element) a.getDocumentElement().getFirstChild();
        ((Element) ann.getNextSibling()).setAttribute("age", "19");
        a.getDocumentElement().removeChild(ann);
        assertKeys(lib, "age", "[19, 30]", "ageInt", "[19, 30]", "name", "[Bob, Cy]", "ids", "[p2]",
                "words", "[Bob, Cy]", "path", "[19, 30]");
        assertEquals("[person=Bob, person=Cy]", nodes(list.getIndex("elements"), "person"));
        session.commit();

        session.begin();
        lib = (MinetraLibraryIf) session.getDatabase().getRoot().get("people");
        store(lib, "b.xml", "<people><person age=\"7\">Di</person></people>");
        lib.removeChild(lib.get("a.xml"));
        assertKeys(lib, "age", "[7]", "ageInt", "[7]", "name", "[Di]", "ids", "[]", "words", "[Di]", "path", "[7]");
        for (MinetraIndexIf index : lib.getIndexList().iterator())
            lib.getIndexList().removeIndex(index);
        session.commit();

        session.begin();
        lib = (MinetraLibraryIf) session.getDatabase().getRoot().get("people");
        assertEquals(0, lib.getIndexList().size());
        assertEquals("Di", lib.get("b.xml").getTextContent());
    }

    static DocumentFragment personInFragment(Document doc, String name) {
        DocumentFragment fragment = doc.createDocumentFragment();
        fragment.appendChild(doc.createElement("person")).appendChild(doc.createTextNode(name));
        return fragment;
    }

    /** New text content, and the children of a fragment appended, inserted or put in a node's place, are indexed. */
    @Test
    public void textContentAndFragmentChildrenKeepTheIndexCurrent() throws Exception {
        MinetraLibraryIf lib = library(session.getDatabase().getRoot(), "people");
        lib.getIndexList().addValueIndex("name", null, "person", null, null);
        Document a = store(lib, "a.xml", "<people><person>Ann</person><person>Bob</person></people>");
        Element people = a.getDocumentElement();
        people.getFirstChild().setTextContent("Zed");
        assertKeys(lib, "name", "[Bob, Zed]");
        people.setTextContent(null);
        assertKeys(lib, "name", "[]");
        people.appendChild(personInFragment(a, "Cy"));
        people.insertBefore(personInFragment(a, "Di"), people.getFirstChild());
        people.replaceChild(personInFragment(a, "Ed"), people.getFirstChild());
        assertKeys(lib, "name", "[Cy, Ed]");
    }

    @Test
    public void aRefusedPathSpecificationLeavesTheTransactionUsable() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        try {
            root.getIndexList().addPathValueIndex("bad", "/people/person/@age", 0);
            fail("an attribute inside the indexed path");
        } catch (MinetraException e) {
            assertEquals(MinetraException.INVALID_PARAMETER, e.getErrorCode());
        }
        root.getIndexList().addPathValueIndex("path", "/people/person[@age]", 0);
        store(root, "a.xml", PEOPLE);
        session.commit();
        session.begin();
        assertEquals("[18, 20]", keys(session.getDatabase().getRoot().getIndexList().getIndex("path")));
    }

    /** An adder's queued indexes are of the kinds that the list holds once they are added. */
    @Test
    public void indexesQueuedInAnAdderAreOfTheirKind() throws Exception {
        MinetraLibraryIf lib = library(session.getDatabase().getRoot(), "people");
        MinetraIndexAdderIf adder = lib.getIndexAdder();
        adder.addValueIndex("age", null, "person", null, "age");
        adder.addFullTextIndex("words", null, "person", null, null, null, 0);
        List<String> queued = new ArrayList<>();
        for (MinetraIndexIf index : adder.iterator())
            queued.add(index.getName() + " " + index.getType());
        adder.doAddIndexes();
        List<String> added = new ArrayList<>();
        for (MinetraIndexIf index : adder.iterator())
            added.add(index.getName() + " " + lib.getIndexList().getIndex(index.getName()).getType());
        assertEquals("[age 4, words 7]", added.toString());
        assertEquals(added, queued);
    }
}
