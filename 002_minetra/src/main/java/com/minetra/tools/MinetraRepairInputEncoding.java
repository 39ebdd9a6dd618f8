/*
 * Walks every library in one database from its root and, for each document, reads the stored
 * record straight from page bytes to inspect its input encoding field. The field is classified as
 * null, new format (length-prefixed) or old format (raw bytes up to the record end). In repair
 * mode a length prefix is written in front of each old-format name, enlarging the record when
 * needed; in check mode the session is read-only. Counts of correct and old-format documents are
 * printed after the commit, and each encoding name must be known to Charset.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

import minetra.engine.DocumentNode;
import minetra.engine.Page;

/**
 * Utility that checks, and optionally repairs, documents whose input encoding
 * is stored in the old format.
 * 
 * 
 */
public final class MinetraRepairInputEncoding extends MinetraDBTool {

    /**
     * Construct a new RepairInputEncoding utility
     */
    public MinetraRepairInputEncoding() {
        // false means an administrator login with a dbName argument, so the tool works on a single
        // database.
        super("Repair input encoding after X-Hive/DB 7.1 tool", false);
    }

    /**
     * Declare the command line arguments
     */
    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addBooleanOption("repair", false, "Repair documents in old format");
    }

    /**
     * These fields are set once per run and accumulated by checkDocument across the whole tree.
     */
    private boolean repairMode;
    private int correctDocumentCount;
    private int oldFormatDocumentCount;

    /**
     * Actually perform the check / repair action
     */
    public void performAction(MinetraSessionIf session) throws Exception {
        repairMode = getBooleanArgument("repair");
        // Read-only mode applies only when checking; the transaction must begin before
        // getDatabase, and it is committed once the whole tree has been walked.
        session.setReadOnlyMode(!repairMode);
        session.begin();
        MinetraDatabaseIf database = session.getDatabase();
        if (repairMode) {
            System.out.println("Repairing database " + database.getName());
        } else {
            System.out.println("Checking database " + database.getName());
        }
        MinetraLibraryIf root = database.getRoot();
        repairTree(root);
        session.commit();
        System.out.println("Correct documents found: " + correctDocumentCount);
        System.out.println("Documents in old format: " + oldFormatDocumentCount);
    }

    /**
     * Depth-first recursion over a library's children; nodes of any other type are ignored.
     */
    private void repairTree(MinetraLibraryIf library) {
        for (Node child = library.getFirstChild(); child != null; child = child
                .getNextSibling()) {
            switch (child.getNodeType()) {
            case Node.DOCUMENT_NODE:
                checkDocument((DocumentNode) child);
                break;
            case 201: // library node
                repairTree((MinetraLibraryIf) child);
                break;
            default:
                break;
            }
        }
    }

    private void checkDocument(DocumentNode document) {
        System.out.println("Checking document " + document.getFullPath());
        Repairer repairer = new Repairer(document.getPage(),
                document.getSlot());
        // fixInputEncoding returns true for a null or new-format encoding and false for an
        // old-format or empty one, repaired or not, so repaired documents still count as old
        // format.
        boolean ok = repairer.fixInputEncoding(repairMode);
        if (ok) {
            correctDocumentCount++;
        } else {
            System.out.println("Document in old format: "
                    + (repairMode ? "repaired" : "needs repair"));
            oldFormatDocumentCount++;
        }
    }

    /**
     * Start the utility
     * 
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args) {
        new MinetraRepairInputEncoding().run(args);
    }

    /**
     * Subclass of DocumentNode so the inherited record helpers can be used on a given page and slot.
     */
    private final static class Repairer extends DocumentNode {
        private Repairer(Page page, int slot) {
            super(page, slot);
        }

        /**
         * Static, so it is shared by every Repairer and each encoding name is checked with
         * Charset.forName only once per run.
         */
        private final static Set<String> knownEncodings = new HashSet<String>();

        /**
         * Returns whether the encoding was already in an acceptable form, and writes a length
         * prefix when repair is true and it was not.
         */
        private boolean fixInputEncoding(boolean repair) {
            Page p = getPage();
            byte[] b = p.getData();
            int slot = getSlot();
            // slotOffset locates the slot entry, which holds the record start with the record end
            // two bytes before it; the record spans [dataStartOffset, dataEndOffset), and an end
            // not past the start is raised as a dead object.
            int offset = slotOffset(b, slot);
            int dataStartOffset = Page.readUnsignedShort(b, offset);
            int dataEndOffset = Page.readUnsignedShort(b, offset - 2);
            if (dataEndOffset <= dataStartOffset) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                        + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            // remote document support
            if (b[dataStartOffset] <= -127) { // remote node slot || remote
                // indirect page
                long refps;
                if (b[dataStartOffset] == -128) { // remote indirect page slot
                    // The target is stored as a zigzag-encoded varlong added to this node's object
                    // id.
                    refps = getObjectId() + zigzagDecode(readVarLong(b, dataStartOffset + 1));
                } else { // remote node slot
                    refps = getForwardedId();
                }
                // From here on b, slot and both offsets refer to the page that actually holds the
                // record.
                p = findPage(refps);
                b = p.getData();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(b, 27) : slot;
                offset = slotOffset(b, slot);
                dataStartOffset = Page.readUnsignedShort(b, offset);
                dataEndOffset = Page.readUnsignedShort(b, offset - 2);
                assert dataEndOffset > dataStartOffset;
            }
            // This flag bit in the third record byte marks a null encoding, which counts as
            // correct and needs no repair.
            if ((b[dataStartOffset + 2] & 0x80) != 0) {
                System.out.println("Input encoding is null");
                return true;
            }
            // skip the header fields that precede the input encoding
            int offsetInDataFields = dataStartOffset;
            // The skips below must follow the record layout exactly: each one advances past one
            // varlong or varint field, and the fields guarded by a flag test are present only when
            // that bit is clear.
            offsetInDataFields += 3; // skip flags
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            offsetInDataFields += varIntSizeAt(b, offsetInDataFields);
            if ((b[dataStartOffset + 1] & 0x40) == 0) {
                // A length-prefixed field is skipped whole: the size of its varint length plus the
                // length itself, so a one-byte length that reads 5 advances 6 bytes.
                offsetInDataFields += varIntSizeAt(b, offsetInDataFields)
                        + readVarInt(b, offsetInDataFields);
            }
            if ((b[dataStartOffset + 1] & 0x20) == 0) {
                offsetInDataFields += varIntSizeAt(b, offsetInDataFields)
                        + readVarInt(b, offsetInDataFields);
            }
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            if ((b[dataStartOffset + 2] & 0x40) == 0) {
                offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            }
            if ((b[dataStartOffset + 2] & 0x20) == 0) {
                offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            }
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            if ((b[dataStartOffset + 1] & 0x80) == 0) {
                offsetInDataFields += varIntSizeAt(b, offsetInDataFields)
                        + readVarInt(b, offsetInDataFields);
            }
            offsetInDataFields += varIntSizeAt(b, offsetInDataFields);
            if ((b[dataStartOffset + 1] & 0x10) == 0) {
                offsetInDataFields += varIntSizeAt(b, offsetInDataFields)
                        + readVarInt(b, offsetInDataFields);
            }
            if ((b[dataStartOffset + 1] & 8) == 0) {
                offsetInDataFields += varIntSizeAt(b, offsetInDataFields)
                        + readVarInt(b, offsetInDataFields);
            }
            offsetInDataFields += varLongSizeAt(b, offsetInDataFields);
            String encoding;
            // The encoding is the last field: nothing left means it is empty, a first byte of at
            // most 32 is read as a length prefix (new format), and anything else is treated as raw
            // text running to the record end.
            if (offsetInDataFields == dataEndOffset) {
                System.out.println("Old format: encoding is empty");
            } else if (b[offsetInDataFields] <= (byte)32) {
                // new format, no need to correct
                int length = readVarInt(b, offsetInDataFields);
                // After the prefix, endOffset marks where the encoded name stops.
                offsetInDataFields += varIntSize(length);
                int endOffset = offsetInDataFields + length;
                // A zero first byte with content after it is an 8-byte big-string id, resolved
                // through the base session instead of being decoded inline.
                if (b[offsetInDataFields] == (byte)0
                        && endOffset > offsetInDataFields) {
                    // big string
                    assert endOffset - offsetInDataFields == 8;
                    long bigStringId = readStringId(b, offsetInDataFields);
                    encoding = readString(getBaseSession(), bigStringId);
                } else {
                    encoding = Page.decodeString(b, offsetInDataFields, endOffset);
                }
                System.out.println("New format: encoding = " + encoding);
                registerEncodingName(encoding);
                return true;
            } else {
                // possibly old format or corrupt
                int endOffset = dataEndOffset;
                // Big strings are not handled in the old format, so this aborts the run with a
                // RuntimeException that reaches MinetraDBTool's reportError.
                if (b[offsetInDataFields] == (byte)0
                        && endOffset > offsetInDataFields) {
                    // big string
                    assert endOffset - offsetInDataFields == 8;
                    throw new RuntimeException("Input encoding is unexpected \"big string\"");
                }
                encoding = Page.decodeString(b, offsetInDataFields, endOffset);
                System.out.println("Old format: encoding = " + encoding);
                registerEncodingName(encoding);
            }
            // Reached for old-format and empty encodings; in check mode the record is left as it
            // is.
            if (repair) {
                // insert a length field in front of the stored encoding,
                // expanding the record when needed
                int newLength = dataEndOffset - offsetInDataFields;
                // For example, a name of 5 bytes gives newLength 5, and the record grows by
                // varIntSize(5) bytes to hold the prefix.
                int sizeOfLength = varIntSize(newLength);
                // makeRoom opens sizeOfLength bytes at the field start, and a true result means
                // the record's position has to be read again.
                boolean expanded = makeRoom(b, slot, offsetInDataFields, sizeOfLength);
                if (expanded) {
                    // the record may have moved, so locate it again
                    int slotOffsetInDataFields = offsetInDataFields - dataStartOffset;
                    p = getPage();
                    // Both branches switch to getDataForWrite before writeVarInt writes into b.
                    b = p.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(b, slot);
                    dataStartOffset = Page.readUnsignedShort(b, offset);
                    dataEndOffset = Page.readUnsignedShort(b, offset - 2);
                    // Same dead-record and remote-slot checks as at the start, repeated against
                    // the record's current position.
                    if (dataEndOffset <= dataStartOffset) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                                + "(" + getPageNumber() + ", " + getSlot() + ")");
                    }
                    // remote document support
                    if (b[dataStartOffset] <= -127) { // remote node slot ||
                        // remote indirect page
                        long refps;
                        if (b[dataStartOffset] == -128) { // remote indirect
                            // page slot
                            refps = getObjectId() + zigzagDecode(readVarLong(b, dataStartOffset + 1));
                        } else { // remote node slot
                            refps = getForwardedId();
                        }
                        p = findPage(refps);
                        b = p.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(b, 27) : slot;
                        offset = slotOffset(b, slot);
                        dataStartOffset = Page.readUnsignedShort(b, offset);
                        dataEndOffset = Page.readUnsignedShort(b, offset - 2);
                        assert dataEndOffset > dataStartOffset;
                    }
                    offsetInDataFields = dataStartOffset
                            + slotOffsetInDataFields;
                } else {
                    b = p.getDataForWrite();
                }
                // Writing the length into the opened bytes yields the new format, a length prefix
                // followed by the unchanged name; the checkpoint runs once for each repaired
                // document.
                writeVarInt(b, offsetInDataFields, newLength);
                getBaseSession().checkpoint(true);
            }
            // Returns false even after a repair, which keeps the old-format count a count of what
            // was found.
            return false;
        }

        /**
         * Charset.forName throws IllegalArgumentException subclasses for illegal or unsupported
         * names, and these are rethrown so the run stops; only names that pass are cached.
         */
        private static void registerEncodingName(String encoding) {
            if (!knownEncodings.contains(encoding)) {
                try {
                    Charset.forName(encoding);
                } catch (IllegalArgumentException iae) {
                    throw new RuntimeException("Unknown encoding " + encoding,
                            iae);
                }
                knownEncodings.add(encoding);
            }
        }
    }
}
