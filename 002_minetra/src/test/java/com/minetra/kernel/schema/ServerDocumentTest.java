package com.minetra.kernel.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The federation's boot file, written and read through the XMLBeans classes and the compiled
 * type system of src/main/xsd/server.xsd.
 */
public class ServerDocumentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bootFileWrittenIsReadBack() throws Exception {
        ServerDocument document = ServerDocument.Factory.newInstance();
        ServerType server = document.addNewServer();
        server.setVersion("5.0");
        server.setPagesize(4096);
        server.setLicense("");
        server.setPasswd("hash");
        LogType log = server.addNewLog();
        log.setPath("log");
        log.setId(1234567890123L);
        log.setKeepLogFiles(true);
        DatabaseType database = server.addNewDatabase();
        database.setName("db");
        SegmentType segment = database.addNewSegment();
        segment.setId("default");
        segment.setTemp(false);
        segment.setVersion(1);
        FileType file = segment.addNewFile();
        file.setPath("data/db-default-0.MinetraDatabase.DB");
        file.setId(7);
        File bootstrap = folder.newFile("federation.bootstrap");
        document.save(bootstrap, new XmlOptions().setSavePrettyPrint());

        ServerDocument read = ServerDocument.Factory.parse(bootstrap);
        assertTrue(read.validate());
        ServerType s = read.getServer();
        assertEquals("5.0", s.getVersion());
        assertEquals(4096, s.getPagesize());
        assertEquals("hash", s.getPasswd());
        assertEquals("log", s.getLog().getPath());
        assertEquals(1234567890123L, s.getLog().getId());
        assertTrue(s.getLog().getKeepLogFiles());
        DatabaseType db = s.getDatabaseList().get(0);
        assertEquals("db", db.getName());
        SegmentType seg = db.getSegmentArray(0);
        assertEquals("default", seg.getId());
        assertFalse(seg.getTemp());
        assertEquals(1, seg.getVersion());
        assertEquals("data/db-default-0.MinetraDatabase.DB", seg.getFileArray(0).getPath());
        assertEquals(7, seg.getFileArray(0).getId());
    }

    @Test
    public void absentOptionalAttributesReadAsTheirDefaults() throws Exception {
        // Segment version 0 is the first segment kind (Segment.create); an absent log id is 0.
        ServerDocument read = ServerDocument.Factory.parse("<server version='v' pagesize='512' license='' passwd='p'>"
                + "<log path='log' keep-log-files='false'/><database name='db'><segment id='s'/></database></server>");
        SegmentType segment = read.getServer().getDatabaseArray(0).getSegmentArray(0);
        assertFalse(segment.isSetVersion());
        assertEquals(0, segment.getVersion());
        assertFalse(segment.getTemp());
        assertEquals(0L, read.getServer().getLog().getId());
    }

    @Test(expected = XmlException.class)
    public void otherDocumentIsNoBootFile() throws Exception {
        ServerDocument.Factory.parse("<federation-set xmlns='http://www.minetra.com/federationset/schema'/>");
    }
}
