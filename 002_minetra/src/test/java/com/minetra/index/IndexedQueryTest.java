package com.minetra.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import minetra.engine.BehindTheCheck;

/** Queries answered through a path index give what they give without it, as the Administrator behind the licence check. */
public class IndexedQueryTest extends BehindTheCheck {

    static final String PEOPLE = "<people><person age=\"20\">Ann Lee</person><person age=\"18\">Bob</person></people>";

    String debug;

    /** Library "plain" without indexes and "indexed" with a path-value and a full-text path index, each with PEOPLE. */
    @Before
    public void storeInTwoLibraries() throws Exception {
        for (String name : new String[] {"plain", "indexed"}) {
            MinetraLibraryIf root = session.getDatabase().getRoot();
            MinetraLibraryIf lib = library(root, name);
            if (name.equals("indexed")) {
                lib.getIndexList().addPathValueIndex("ages", "/people/person[@age]", 0);
                lib.getIndexList().addPathValueIndex("words", "/people/person<FULL_TEXT::SA_ADJUST_TO_LOWERCASE>", 0);
            }
            store(lib, "people.xml", PEOPLE);
        }
        session.commit();
        session.begin();
    }

    /** The query's items on the named library; its query plan and index debug output in {@link #debug}. */
    List<String> query(String library, String xquery) {
        MinetraPreparedQueryIf prepared = session.getXQueryCompiler().prepareQuery(xquery);
        prepared.setOption(MinetraPreparedQueryIf.MINETRA_QUERYPLAN_DEBUG, "true");
        prepared.setOption(MinetraPreparedQueryIf.MINETRA_INDEX_DEBUG, "true");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        prepared.setDebugStream(new PrintStream(out, true));
        List<String> items = new ArrayList<>();
        for (MinetraXQueryValueIf v : prepared.createQuery((MinetraLibraryIf) session.getDatabase().getRoot().get(library)).execute())
            items.add(v.asNode().toXml());
        debug = out.toString();
        return items;
    }

    @Test
    public void valuePredicateIsAnsweredThroughThePathValueIndex() {
        String query = "/people/person[@age = '18']";
        List<String> plain = query("plain", query);
        assertFalse(debug, debug.contains("index("));
        assertEquals("[<person age=\"18\">Bob</person>]", plain.toString());
        assertEquals(plain, query("indexed", query));
        assertTrue(debug, debug.contains("Using query plan:") && debug.contains("index(ages)")
                && debug.contains("Looking up \"18\" in index \"ages\""));
    }

    @Test
    public void fullTextQueryIsAnsweredThroughTheFullTextPathIndex() {
        String query = "/people/person[minetra:fts(., 'lee')]";
        List<String> plain = query("plain", query);
        assertFalse(debug, debug.contains("index("));
        assertEquals("[<person age=\"20\">Ann Lee</person>]", plain.toString());
        assertEquals(plain, query("indexed", query));
        assertTrue(debug, debug.contains("Using query plan:") && debug.contains("index(words)")
                && debug.contains("Looking up \"lee\" in index \"words\""));
    }
}
