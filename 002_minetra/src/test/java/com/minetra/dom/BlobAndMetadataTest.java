package com.minetra.dom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSParser;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import minetra.engine.DatabaseUserSession;

/** Blobs, metadata and parser settings of stored documents, read back after reopening. */
public class BlobAndMetadataTest {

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

    MinetraLibraryIf reopen() {
        session.commit();
        String boot = driver.getFederationBootFileName();
        driver.close();
        driver = DatabaseUserSession.open(boot);
        session = DatabaseUserSession.join(driver, "united");
        session.begin();
        return session.getDatabase().getRoot();
    }

    String file(String name, String xml) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    @Test
    public void blobAndDocumentMetadataReadBackAfterReopening() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        byte[] bytes = new byte[65536];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        MinetraBlobNodeIf blob = root.createBlob();
        blob.setContents(new ByteArrayInputStream(bytes));
        root.appendChild(blob);
        blob.setName("data.bin");
        Document doc = root.createLSParser().parseURI(file("n.xml", "<n>x</n>"));
        root.appendChild(doc);
        ((MinetraDocumentIf) doc).setName("n.xml");
        ((MinetraDocumentIf) doc).getMetadata().put("author", "Ann");
        blob.getMetadata().put("type", "bytes");

        root = reopen();
        MinetraBlobNodeIf back = (MinetraBlobNodeIf) root.get("data.bin");
        assertEquals(65536, back.getSize());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        back.writeTo(out);
        assertArrayEquals(bytes, out.toByteArray());
        assertEquals("bytes", back.getMetadata().get("type"));
        assertEquals("Ann", ((MinetraDocumentIf) root.get("n.xml")).getMetadata().get("author"));
    }

    @Test
    public void parserSettingsShowInTheStoredDocument() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        String uri = file("e.xml", "<!DOCTYPE e [<!ENTITY who \"world\">]><e><!-- note -->hello &who;</e>");
        LSParser parser = root.createLSParser();
        parser.getDomConfig().setParameter("comments", Boolean.FALSE);
        parser.getDomConfig().setParameter("entities", Boolean.FALSE);
        for (LSParser p : new LSParser[] {root.createLSParser(), parser}) {
            Document doc = p.parseURI(uri);
            root.appendChild(doc);
            ((MinetraDocumentIf) doc).setName(p == parser ? "plain.xml" : "kept.xml");
        }

        root = reopen();
        String kept = ((MinetraDocumentIf) root.get("kept.xml")).toXml();
        assertTrue(kept, kept.endsWith("<e><!-- note -->hello &who;</e>"));
        String plain = ((MinetraDocumentIf) root.get("plain.xml")).toXml();
        assertTrue(plain, plain.endsWith("<e>hello world</e>"));
        assertEquals(1, root.get("plain.xml").getLastChild().getChildNodes().getLength());
    }
}
