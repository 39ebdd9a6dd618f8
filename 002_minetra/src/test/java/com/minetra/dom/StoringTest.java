package com.minetra.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import minetra.engine.BehindTheCheck;
import minetra.engine.StoredLibrary;

/** Storing documents in libraries, as the database's Administrator behind the licence check. */
public class StoringTest extends BehindTheCheck {

    /**
     * The prolog comment, the processing instruction and the inner comment check that these node
     * kinds are stored as well.
     */
    static final String ORDERS = "<?xml version=\"1.0\"?>\n<!-- orders of the day -->\n"
            + "<o:orders xmlns:o=\"urn:orders\" day=\"2026-12-12\"><?sort by-date?>"
            + "<o:order id=\"1\" qty=\"3\">pen<!-- blue --></o:order><o:order id=\"2\">ink</o:order></o:orders>";
    static final String PEOPLE = "<people><person age=\"20\">Ann</person><person age=\"18\">Bob</person></people>";

    @Test
    public void storeFindRemoveInRootAndChildLibrary() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        store(root, "orders.xml", ORDERS);
        MinetraLibraryIf sales = root.createLibrary();
        sales.setName("sales");
        root.appendChild(sales);
        // The library is named and appended to root before a document is stored in it.
        store(sales, "people.xml", PEOPLE);
        session.commit();

        session.begin();
        // Root is fetched again in the new transaction rather than reused from the committed one.
        root = session.getDatabase().getRoot();
        MinetraDocumentIf orders = (MinetraDocumentIf) root.get("orders.xml");
        Element top = orders.getDocumentElement();
        assertEquals("urn:orders", top.getNamespaceURI());
        assertEquals("2026-12-12", top.getAttribute("day"));
        // getTextContent skips comments, so "blue" does not appear here.
        assertEquals("penink", top.getTextContent());
        MinetraDocumentIf people = (MinetraDocumentIf) root.getByPath("sales/people.xml");
        // The last person is Bob, whose age is 18.
        assertEquals("18", ((Element) people.getDocumentElement().getLastChild()).getAttribute("age"));
        assertTrue(root.nameExists("sales"));
        MinetraLibraryIf salesLib = (MinetraLibraryIf) root.get("sales");
        salesLib.removeChild(people);
        session.commit();

        session.begin();
        salesLib = (MinetraLibraryIf) session.getDatabase().getRoot().get("sales");
        assertFalse(salesLib.nameExists("people.xml"));
        assertEquals(0, salesLib.getNumChildren());
    }

    @Test
    public void documentsAndLibrariesReadBackTheSameAfterReopening() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        // Serialised before the reopen, so the comparison covers the whole stored form.
        String before = store(root, "orders.xml", ORDERS).toXml();
        MinetraLibraryIf sales = library(root, "sales");
        store(sales, "people.xml", PEOPLE);

        root = reopen();
        MinetraDocumentIf orders = (MinetraDocumentIf) root.get("orders.xml");
        assertEquals(before, orders.toXml());
        // The serialised text is the failure message.
        assertTrue(before, before.contains("<!-- blue -->") && before.contains("<?sort by-date?>"));
        // The comment before the root element stays the document's first child.
        assertEquals(Node.COMMENT_NODE, orders.getFirstChild().getNodeType());
        assertEquals("Bob", root.getByPath("sales/people.xml").getLastChild().getLastChild().getTextContent());
    }

    @Test
    public void nestedLibrariesAreNamedRenamedAndRemoved() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        // Library names may be numeric strings.
        MinetraLibraryIf year = library(root, "2026");
        MinetraLibraryIf month = library(year, "12");
        store(month, "people.xml", PEOPLE);
        MinetraLibraryIf other = library(year, "11");
        session.commit();

        session.begin();
        root = session.getDatabase().getRoot();
        year = (MinetraLibraryIf) root.get("2026");
        assertEquals(2, year.getNumChildren());
        // A full path starts with "/" and names every library from root down.
        assertEquals("/2026/12/people.xml", ((MinetraLibraryChildIf) root.getByPath("2026/12/people.xml")).getFullPath());
        ((MinetraLibraryIf) year.get("12")).setName("december");
        year.removeChild(year.get("11"));
        session.commit();

        session.begin();
        year = (MinetraLibraryIf) session.getDatabase().getRoot().get("2026");
        assertEquals(1, year.getNumChildren());
        assertEquals("december", ((MinetraLibraryChildIf) year.getFirstChild()).getName());
        assertNull(year.get("11"));
        assertEquals("people.xml", ((MinetraLibraryChildIf) year.getFirstChild().getFirstChild()).getName());
    }

    @Test
    public void rollbackLeavesNothingStored() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        store(root, "people.xml", PEOPLE);
        // Everything stored since begin is discarded, including the document.
        session.rollback();
        session.begin();
        root = session.getDatabase().getRoot();
        assertFalse(root.nameExists("people.xml"));
        assertNull(root.getFirstChild());
    }

    /** A library used as a queue: a timed poll below one millisecond on an empty library gives up at once. */
    @Test
    public void timedPollOfAnEmptyLibraryReturnsNull() throws Exception {
        MinetraLibraryIf sales = library(session.getDatabase().getRoot(), "sales");
        // the session is joined to this thread, so a watchdog ends a poll that waits instead of a test timeout
        final Thread test = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(20000);
                test.interrupt();
            } catch (InterruptedException e) {
                // the poll returned in time
            }
        });
        watchdog.start();
        long start = System.nanoTime();
        try {
            // 500 microseconds is below one millisecond, so the poll must return null without
            // waiting.
            assertNull(sales.asBlockingQueue().poll(500, TimeUnit.MICROSECONDS));
        } finally {
            watchdog.interrupt();
            watchdog.join();
            // Clears any interrupt the watchdog set, so it cannot leak into later code on this
            // thread.
            Thread.interrupted();
        }
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }

    @Test
    public void clearingALongDescriptionFreesItsPages() throws Exception {
        StoredLibrary catalog = (StoredLibrary) session.getDatabase().getRoot().getCatalog();
        String text = "x".repeat(10000);
        catalog.setDescription(text);
        catalog.setDescription(null);
        // The baseline is taken after one set and clear, so any one-time allocation is already
        // counted.
        long pages = catalog.getStoragePages();
        for (int i = 0; i < 5; i++) {
            catalog.setDescription(text);
            catalog.setDescription(null);
        }
        assertNull(catalog.getDescription());
        // Five more cycles must leave the page count exactly where it was.
        assertEquals(pages, catalog.getStoragePages());
    }
}
