package com.minetra.index;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import minetra.engine.DatabaseUserSession;

/** Indexes on a library, as the database's Administrator behind the licence check. */
public class IndexTest {

    static final String PEOPLE = "<people><person age=\"20\">Ann</person><person age=\"18\">Bob</person></people>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MinetraDriverIf driver;
    MinetraSessionIf session;

    @Before
    public void start() throws Exception {
        driver = DatabaseUserSession.federation(tmp.getRoot());
        session = DatabaseUserSession.join(driver, "united");
        session.begin();
    }

    @After
    public void close() {
        if (session.isOpen())
            session.rollback();
        driver.close();
    }

    MinetraDocumentIf store(MinetraLibraryIf lib, String name, String xml) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Document doc = lib.createLSParser().parseURI(f.toURI().toString());
        lib.appendChild(doc);
        ((MinetraDocumentIf) doc).setName(name);
        return (MinetraDocumentIf) doc;
    }

    @Test
    public void valueIndex() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        store(root, "people.xml", PEOPLE);
        MinetraIndexListIf list = root.getIndexList();
        MinetraIndexIf age = list.addValueIndex("age", null, "person", null, "age");
        session.commit();
        session.begin();
        root = session.getDatabase().getRoot();
        age = root.getIndexList().getIndex("age");
        assertEquals("18", age.getKeys().next().toString());
        assertEquals("Bob", age.getNodeByKey("18").getTextContent());
    }
}
