package com.minetra.dom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSParser;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import minetra.engine.BehindTheCheck;

/** Blobs, metadata and parser settings of stored documents, read back after reopening. */
public class BlobAndMetadataTest extends BehindTheCheck {

    @Test
    public void blobAndDocumentMetadataReadBackAfterReopening() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        // 64 KiB in which each byte is i * 7 truncated to a byte; for example i = 37 gives 259,
        // stored as 3. The pattern repeats every 256 bytes.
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
        // Metadata is added after the nodes are appended and named, and must still be there after
        // reopening.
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
        // With comments off the comment is dropped. With entities off the reference is replaced by
        // its text.
        parser.getDomConfig().setParameter("comments", Boolean.FALSE);
        parser.getDomConfig().setParameter("entities", Boolean.FALSE);
        // The same file is parsed with a default parser, stored as kept.xml, and with the changed
        // one, stored as plain.xml.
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
        // The DOCTYPE is the first child and e the last. With the comment dropped and the entity
        // expanded, e holds a single text node, "hello world".
        assertEquals(1, root.get("plain.xml").getLastChild().getChildNodes().getLength());
    }
}
