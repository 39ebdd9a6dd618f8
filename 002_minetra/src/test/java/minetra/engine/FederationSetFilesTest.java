package minetra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A federation set file: created, its two maps written and read back, and deleted.
 */
public class FederationSetFilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void federationSetFileKeepsItsMappings() throws Exception {
        File file = new File(folder.getRoot(), "sets.fs");
        FederationSetFiles.createFile(file);
        FederationSetMap federations = new FederationSetMap(file.getPath());
        assertNull(federations.put("sales", "sales/federation.bootstrap"));
        assertEquals("sales/federation.bootstrap", federations.put("sales", "sales2/federation.bootstrap"));
        new NestedFederationSetMap(file.getPath()).put("archive", "archive.fs");

        assertEquals(Collections.singletonMap("sales", "sales2/federation.bootstrap"), new FederationSetMap(file.getPath()));
        assertEquals("archive.fs", new NestedFederationSetMap(file.getPath()).get("archive"));
        assertEquals("sales2/federation.bootstrap", federations.remove("sales"));
        assertTrue(federations.isEmpty());

        FederationSetFiles.deleteFile(file);
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".old").exists());
    }

    @Test(expected = IOException.class)
    public void existingFileIsNotOverwritten() throws Exception {
        File file = new File(folder.getRoot(), "sets.fs");
        FederationSetFiles.createFile(file);
        FederationSetFiles.createFile(file);
    }

    @Test
    public void otherFileIsNotDeleted() throws Exception {
        File file = folder.newFile("federation.bootstrap");
        FileWriter writer = new FileWriter(file);
        writer.write("<server/>");
        writer.close();
        try {
            FederationSetFiles.deleteFile(file);
            fail();
        } catch (IOException expected) {
            assertTrue(file.exists());
        }
    }
}
