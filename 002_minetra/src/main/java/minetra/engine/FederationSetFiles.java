package minetra.engine;

import com.minetra.federationset.schema.FederationSetDocument;
import com.minetra.federationset.schema.FederationSetType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.xmlbeans.XmlException;

/**
 * Creates and deletes federation set files.
 */
public final class FederationSetFiles {

    /**
     * Only static helpers; no instances are made.
     */
    private FederationSetFiles() {
    }

    /**
     * Writes a new federation set file with an empty federation list and an empty nested
     * federation set list.
     *
     * @throws IOException if the file already exists or cannot be written
     */
    public static void createFile(File file) throws IOException {
        // The document is built in memory before the file is created, so a failure here leaves
        // nothing on disk.
        FederationSetDocument document = FederationSetDocument.Factory.newInstance();
        FederationSetType set = document.addNewFederationSet();
        set.addNewFederationList();
        set.addNewNestedFederationSetList();

        // createNewFile fails when the file exists, so an existing federation set is never
        // overwritten.
        if (!file.createNewFile()) {
            throw new IOException("The file " + file.getAbsolutePath() + " already exists");
        }
        // Set only after saving, forcing and closing all succeed; any exception before that
        // deletes the partly written file.
        boolean written = false;
        try {
            FileOutputStream output = new FileOutputStream(file);
            try {
                document.save(output, XmlOptionsUtil.getSaveOptions());
                // Forces content and metadata to the device before closing, so a completed file
                // survives a crash.
                output.getChannel().force(true);
            } finally {
                output.close();
            }
            written = true;
        } finally {
            if (!written) {
                file.delete();
            }
        }
    }

    /**
     * Deletes a federation set file and the backup copy kept beside it. The federations and nested
     * federation sets it lists are left alone.
     *
     * @throws IOException if the file is not a federation set file or cannot be deleted
     */
    public static void deleteFile(File file) throws IOException {
        try {
            // Parsing only checks that the file is a federation set document before anything is
            // deleted; the parsed document is not kept.
            FederationSetDocument.Factory.parse(file);
        } catch (XmlException xe) {
            IOException ioe = new IOException("Illegal federation set file " + file.getAbsolutePath());
            ioe.initCause(xe);
            throw ioe;
        }
        if (!file.delete()) {
            throw new IOException("Could not delete " + file.getAbsolutePath());
        }
        // The result is ignored, so a missing backup copy is not an error.
        new File(file.getPath() + ".old").delete();
    }
}
