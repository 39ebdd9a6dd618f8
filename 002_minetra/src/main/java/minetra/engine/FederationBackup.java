package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf.PathMapper;
import com.minetra.error.MinetraException;
import com.minetra.messages.MinetraBackupResources;
import com.minetra.messages.MinetraGeneralError;
import com.minetra.messages.MinetraResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Create and restore backups of federations.
 */
public final class FederationBackup
{
    /**
     * Message resources for this class.
     */
    private static final MinetraResources messages = new MinetraResources(MinetraBackupResources.class.getName());

    private FederationBackup()
    {
        // Make sure nobody can construct this
    }

    /**
     * Encapsulates common inputs to the backup process.
     */
    private final static class BackupConfig
    {
        private final DatabaseServer server;
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(262144);  // 256k
        private final WritableByteChannel channel;

        public BackupConfig(DatabaseServer srv, WritableByteChannel chan)
        {
            server = srv;
            channel = chan;
        }

        /**
         * Write a single header to the output.
         * <p>
         * <tt>buffer</tt> is used as the backing data.
         * <p>
         * @param header The header to write.
         * @throws IOException in case of I/O errors
         */
        private void writeHeader(ByteArrayOutputStream header) throws IOException
        {
            buffer.clear();

            int pagesize = server.getPageSize();
            // Total block length, counting the 4-byte length field itself, rounded up to whole
            // pages: with a 4096-byte page, a 100-byte header gives 104 bytes and one page (4096),
            // while a 4093-byte header gives 4097 bytes and two pages (8192). The reader subtracts
            // the same 4 bytes again.
            int pages = (header.size() + 4 - 1)/pagesize + 1;
            int length = pages * pagesize;

            buffer.putInt(length);
            buffer.put(header.toByteArray());
            // The padded block must fit in the 256k buffer, so the page size must not exceed it.
            // The padding bytes are whatever the buffer already holds, and readers ignore them.
            buffer.limit(length);
            buffer.rewind();

            channel.write(buffer);
        }

        /**
         * Write the file header.
         * <p>
         * The file header starts with an 8-byte magic number, followed by a
         * 4-byte version, 4-byte page size, 1-byte incremental flag and an 8-byte
         * LSN (This LSN is the checkpoint LSN in case of a full backup, otherwise
         * it is the LSN the incremental backup starts from).
         * <p>
         * These are followed by variable length UTF strings with the (absolute)
         * path of the bootstrap file and the log path, and an 8-byte log ID.
         * <p>
         * The header is padded to an exact multiple of the page size.
         * <p>
         * @param incremental incremental backup?
         * @param lsn The start LSN of the backup.
         * @throws IOException on I/O errors
         */
        public void writeStartHeader(boolean incremental, long lsn) throws IOException
        {
            String bsFile = server.getBootstrapFilename();
            String absoluteBootstrapFile = new File(bsFile).getAbsolutePath();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);

            // The magic number and version must match the checks in RestoreConfig.open(), finish()
            // and writeTrailer().
            data.writeLong(1214100207936000000L);
            data.writeInt(2);
            data.writeInt(server.getPageSize());
            data.writeBoolean(incremental);
            data.writeLong(lsn);
            data.writeUTF(absoluteBootstrapFile);
            data.writeUTF(server.getLogPath());
            data.writeLong(server.getLogId());

            writeHeader(header);
        }

        /**
         * Copy file data from <tt>raf</tt> from offset <tt>off</tt> for <tt>len</tt>
         * bytes to the backup channel.
         * <p>
         * <tt>buffer</tt> is used as the backing storage.
         * <p>
         * @param raf the segment file / log file to copy from
         * @param off the begin offset in the <tt>raf</tt> file
         * @param len amount of bytes to copy
         * @throws IOException in case of I/O errors
         */
        private void copyData(RandomAccessFile raf, long off, long len) throws IOException
        {
            FileChannel ch = raf.getChannel();
            ch.position(off);
            while (len > 0)
            {
                buffer.clear();
                // After clear() the limit equals the capacity, so only the final chunk is
                // shortened to the bytes still owed.
                if (len < buffer.limit())
                    buffer.limit((int)len);

                len -= ch.read(buffer);
                
                // At end of file?
                if (buffer.hasRemaining())
                    throw new EOFException();

                buffer.rewind();
                channel.write(buffer);
            }
        }

        /**
         * Write a header for a data file, including chunk data.
         * <p>
         * The data file header block begins with 1-byte type (which must be 1),
         * 4-byte file ID, 8-byte file length, followed by a boolean which
         * indicates the presence of a path field, followed by two UTF strings
         * giving the original path (if any) and file name, followed by the
         * database name and segment ID.
         * The data follows (in other words, the header is followed by the data
         * chunk.)
         * <p>
         * @param sf    The segment file of which the header is written
         * @param raf   The raf file to copy the data from between offset 0 and the length of the file
         * @throws IOException on I/O errors
         */
        private void writeFileHeader(SegmentFile sf, RandomAccessFile raf) throws IOException
        {
            // The length is taken once and written into the header. Exactly this many bytes are
            // then copied, even if the file grows meanwhile, because restore reads precisely that
            // count.
            long length = raf.length();
            String fullname = sf.getPath();

            File fullnameFile = new File(fullname);
            String origPath = fullnameFile.getParent();
            String name     = fullnameFile.getName();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);

            data.write(1);
            data.writeInt(sf.getFileId());
            data.writeLong(length);
            // getParent() is null for a bare file name. The flag records this, so restore resolves
            // the name against the bootstrap file's directory instead.
            data.writeBoolean(origPath != null);
            if (origPath != null)
                data.writeUTF(origPath);
            data.writeUTF(name);
            data.writeUTF(sf.getSegment().getDatabase().getName());
            data.writeUTF(sf.getSegment().getId());

            writeHeader(header);
            copyData(raf, 0, length);
        }

        /**
         * Backup all segment files.
         * <p>
         * @throws IOException in case of backup errors
         */
        public void backupFiles() throws IOException
        {
            SegmentFile[] files = server.getDataFiles();
            for (int i = 0; i < files.length; i++)
            {
                SegmentFile f = files[i];
                // Empty slots in the data file array are skipped, and so are files whose reader
                // cannot be opened.
                if (f == null)
                    continue;

                RandomAccessFile raf = f.openReader();
                if (raf != null)
                {
                    try
                    {
                        writeFileHeader(f, raf);
                    }
                    finally
                    {
                        raf.close();
                    }
                }
            }
        }

        /**
         * Backup a chunk of a log file.
         * <p>
         * @param fileno    the number in the file name for the log file
         * @param raf       the open file
         * @param start     the absolute position in the file to start backing up in
         * @param len       the amount of bytes to backup.
         * @throws IOException on I/O errors
         */
        private void writeLogChunk(int fileno, RandomAccessFile raf, long start, long len) throws IOException
        {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);

            data.write(2);
            data.writeInt(fileno);
            data.writeLong(start);
            data.writeLong(len);

            writeHeader(header);
            copyData(raf, start, len);
        }

        /**
         * Backup a range of log data to the output.
         * <p>
         * @param first first log LSN to backup
         * @param last past last log LSN to backup
         * @throws IOException on I/O errors
         */
        public void backupLogRange(long first, long last) throws IOException
        {
            if (first == last)
                return;

            // The log must be on disk up to last before the log files are read directly below.
            server.getLogManager().flushTo(last);

            // Round the range out to whole pages
            int pagesize = server.getPageSize() - 1;
            // The "pagesize" here is the page size minus one, used as a mask, so this rounding
            // assumes a power-of-two page size. With 4096-byte pages, first = 5000 gives start =
            // 4096.
            long start = first & ~pagesize, end;
            // When last lies exactly 8 bytes into a page, the range stops at that page's start.
            // For example, last = 8200 gives end = 8192. Otherwise it rounds up to the next page
            // boundary, so last = 9000 gives end = 12288.
            if ((last & pagesize) == 8)
                end = last - 8;
            else
                end = (last + pagesize) & ~pagesize;

            int startfile = LogManager.fileNumberOf(start);
            int endfile = LogManager.fileNumberOf(end);
            for (int fileno = startfile; fileno <= endfile; fileno++)
            {
                RandomAccessFile logFile = server.getLogManager().openLogFile(fileno);
                try
                {
                    long startOff = fileno == startfile ? LogManager.fileOffsetOf(start) : 0;
                    // The last log file may end inside its last page.
                    long end1 = fileno == endfile ? Math.min(LogManager.fileOffsetOf(end), logFile.length()) : logFile.length();
                    long len = end1 - startOff;
                    // When end falls exactly on the start of endfile, its offset is 0 and nothing
                    // is written for that file.
                    if (len > 0)
                        writeLogChunk(fileno, logFile, startOff, len);
                }
                finally
                {
                    logFile.close();
                }
            }
        }

        /**
         * Write the bootstrap.xml database table of contents file.
         * <p>
         * @throws IOException in case of backup errors
         */
        public void backupBootstrap() throws IOException
        {
            // The lock file handle is the bootstrap file itself. It is read from offset 0 but not
            // closed here.
            RandomAccessFile bootstrapFile = server.getLockFile();
            long length = bootstrapFile.length();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);

            data.write(3);
            data.writeLong(length);

            writeHeader(header);
            copyData(bootstrapFile, 0, length);
        }

        /**
         * Write a trailer with the last log LSN and magic number.
         * @param lastLSN the saved log LSN
         * @throws IOException in case of I/O errors
         */
        public void writeTrailer(long lastLSN) throws IOException
        {
            // Write the trailer
            buffer.clear();
            // The trailer is 16 bytes and is not padded to a page. finish() reads exactly these 16
            // bytes after the bootstrap record.
            buffer.putLong(lastLSN);
            buffer.putLong(1214100207936000000L);
            buffer.flip();
            channel.write(buffer);
        }
    }

    private final static class RestoreConfig
    {
        private final ReadableByteChannel input;
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(262144);  // 256k
        private String bootstrapFilename;
        private final PathMapper pathMapper;
        private String logPath;
        private File logDir;
        private RandomAccessFile checkpointRaf;
        private final Set<String> restoredFiles = new HashSet<String>();
        private RandomAccessFile bootstrapRaf;
        private FileLock lock;

        public RestoreConfig(ReadableByteChannel chan, String bootstrapFilename, PathMapper mapper)
        {
            input = chan;
            this.bootstrapFilename = bootstrapFilename;
            pathMapper = mapper;
        }

        public void open() throws IOException
        {
            DataInputStream header = readHeader();

            long magic = header.readLong();
            if (magic != 1214100207936000000L)
                throw new MinetraException(MinetraException.INVALID_PARAMETER, getMessages().getMessage(4));

            int version = header.readInt();
            if (version != 2)
                throw new MinetraException(MinetraException.INVALID_PARAMETER, getMessages().getMessage(5, new Object[] { 2, version }));

            // The stored page size is read only to keep the field order and is otherwise ignored.
            header.readInt(); // page size
            boolean incremental = header.readBoolean();
            long lsn = header.readLong();
            String origBootstrap = header.readUTF();
            String origLogPath = header.readUTF();
            long logId = header.readLong();

            // Use the given bootstrap filename if any, otherwise the original bootstrap filename
            if (bootstrapFilename == null)
                bootstrapFilename = origBootstrap;

            // Determine full path to the log directory
            logPath = (pathMapper == null) ? origLogPath : pathMapper.getPath(origLogPath, null, null);
            logDir = resolvePath(logPath);

            File bootstrapFile = new File(bootstrapFilename);
            File idFile = new File(logDir, "minetra_id.log");
            File checkpointFile = new File(logDir, "minetra_checkpoint.log");

            // An incremental restore only adds to an existing restore. The bootstrap file and the
            // checkpoint file must exist, and the log directory's id file must carry the same log
            // ID.
            if (incremental)
            {
                if (!bootstrapFile.isFile())
                    throw new FileNotFoundException(getMessages().getMessage(1, bootstrapFile.getAbsolutePath()));
                if (idFile.isFile())
                {
                    RandomAccessFile idRaf = new RandomAccessFile(idFile, "r");
                    long directoryId;
                    try
                    {
                        directoryId = idRaf.readLong();
                    }
                    finally
                    {
                        idRaf.close();
                    }
                    if (directoryId != logId)
                        throw new MinetraException(MinetraException.INVALID_PARAMETER, getMessages().getMessage(2));
                }
                else
                {
                    // A missing id file is accepted only when the backup's log ID is 0.
                    if (logId != 0)
                        throw new FileNotFoundException(idFile.getAbsolutePath());
                }
                if (!checkpointFile.isFile())
                    throw new FileNotFoundException(checkpointFile.getAbsolutePath());

                // Load previous bootstrap to know which files do really exist
                loadBootstrapFile(bootstrapFile);
            }
            else
            {
                // Create target directories
                File bootstrapDir = resolvePath(null);
                if (bootstrapDir != null)
                    bootstrapDir.mkdirs();
                // A full restore never overwrites an existing federation. createNewFile() below
                // also fails if the id or checkpoint file already exists.
                if (bootstrapFile.exists())
                    throw new IOException(MinetraGeneralError.getMessage(10003, bootstrapFilename));
                
                if (logDir != null)
                    logDir.mkdirs();
                    
                // Create the id log file
                if (!idFile.createNewFile())
                    throw new IOException(MinetraGeneralError.getMessage(10003, idFile.getAbsolutePath()));
                
                RandomAccessFile idRaf = new RandomAccessFile(idFile, "rw");
                try
                {
                    idRaf.writeLong(logId);
                }
                finally
                {
                    idRaf.close();
                }
                
                // Create the checkpoint log file
                if (!checkpointFile.createNewFile())
                    throw new IOException(MinetraGeneralError.getMessage(10003, checkpointFile.getAbsolutePath()));
            }
            
            // Open checkpoint file
            checkpointRaf = new RandomAccessFile(checkpointFile, "rw");
            if (incremental)
            {
                long restoreFlag = 0;

                // Read restore marker (if present)
                if (checkpointRaf.length() >= 24)
                {
                    checkpointRaf.seek(16);
                    restoreFlag = checkpointRaf.readLong();
                }

                // If not restoring from previous backup, error
                if (restoreFlag != 1)
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, getMessages().getMessage(6));

                // Check the lsns which will determine from which position data will be restored.
                checkpointRaf.seek(8);
                long prevLSN = checkpointRaf.readLong();
                // The previous restore wrote its trailer LSN at offset 8, so the increment must
                // start exactly there.
                if (lsn != prevLSN)
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, getMessages().getMessage(2));
            }
            else
            {
                // Set the checkpoint LSN, clear the last log LSN and set the restore flag
                checkpointRaf.seek(0);
                checkpointRaf.writeLong(lsn);
                // The last log LSN stays 0 until finish() reads the trailer.
                checkpointRaf.writeLong(0); // last LSN of log

                // Start of restore
                checkpointRaf.writeLong(1);
            }
        }
        
        /**
         * Given a path from a header file or a file in a bootstrap file, this method determines the actual file path that should be used.
         * @param path Path of file to resolve, this can be an empty string (get path of bootstrap), a relative path ('log' or 'folder/log') or an absolute path (in some cases depending on the OS). 
         */
        private File resolvePath(String path)
        {
            // A null or empty path means the bootstrap file's own directory. This may be null when
            // the bootstrap filename has no directory part.
            if (path == null || path.equals(""))
                return new File(bootstrapFilename).getParentFile();
            
            File pathfile = new File(path);
            if (pathfile.isAbsolute())
                return pathfile;
            
            // Relative paths are based on directory of bootstrap file
            File bsdir = new File(bootstrapFilename).getParentFile();
            return new File(bsdir, path);
        }

        private final class PreviousBootstrapHandler extends DefaultHandler
        {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs)
            {
                if (qName.equals("file"))
                {
                    try
                    {
                        String fullname = attrs.getValue("path");
                        File file = resolvePath(fullname);
                        
                        // Every file referenced in the existing bootstrap must be present.
                        if (!file.isFile())
                            throw new FileNotFoundException(file.getAbsolutePath()); // Check that all files referenced in this bootstrap.xml are present
                        
                        // Canonical paths make different spellings of the same file compare equal
                        // when BootstrapReader later removes entries.
                        restoredFiles.add(file.getCanonicalPath());
                    }
                    catch (IOException e)
                    {
                        throw new MinetraException(MinetraException.IO_ERROR, e);
                    }
                }
            }
        }

        private void loadBootstrapFile(File file) throws IOException
        {
            InputStream fileInput = new FileInputStream(file);
            try
            {
                // Create a SAXParser instance.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = factory.newSAXParser();
                
                // Tell the parser to use the special ContentHandler.
                XMLReader reader = parser.getXMLReader();
                ContentHandler handler = new PreviousBootstrapHandler();
                reader.setContentHandler(handler);
                
                InputSource source = new InputSource(fileInput);
                reader.parse(source);
            }
            catch (SAXException e)
            {
                throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e, "parse error");
            }
            catch (ParserConfigurationException e)
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
            }
            finally { fileInput.close(); }
            
            // open the file again and put an additional lock on the byte range 0:1
            bootstrapRaf = new RandomAccessFile(file, "rw");
            try
            {
                // An exclusive lock on byte 0 marks the federation as in use.
                // OverlappingFileLockException means this JVM already holds it, and null means
                // another process does.
                lock = bootstrapRaf.getChannel().tryLock(0, 1, false);
            } catch(OverlappingFileLockException ex)
            {
                throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, file.getAbsolutePath());
            }
            if (lock == null)
                throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, file.getAbsolutePath());

        }
        
        private int fillBuffer(long len) throws IOException
        {
            // Reads exactly min(capacity, len) bytes, looping because a channel may return fewer
            // bytes per read. Callers loop on the returned count for larger lengths.
            int chunkLen = (int) Math.min(buffer.capacity(), len);
            buffer.rewind().limit(chunkLen);
            do
            {
                int count = input.read(buffer);
                // A negative count means the input ended before the declared data.
                if (count < 0)
                    throw new EOFException(getMessages().getMessage(7));
            } while (buffer.hasRemaining());
            buffer.rewind();
            return chunkLen;
        }

        public DataInputStream readHeader() throws IOException
        {
            fillBuffer(4);
            // The stored length includes the 4-byte length field, which has already been consumed.
            int fileHeaderLen = buffer.getInt() - 4;

            // Do some sanity checking to make sure we actually read a length
            if (fileHeaderLen < 16 || fileHeaderLen > buffer.capacity())
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Invalid header block size, this is not a federation backup file.");

            // Fill the buffer
            fillBuffer(fileHeaderLen);

            // Read the file header
            byte[] header = new byte[fileHeaderLen];
            buffer.get(header);
            ByteArrayInputStream headerInput = new ByteArrayInputStream(header);
            return(new DataInputStream(headerInput));
        }

        /**
         * Copy <tt>count</tt> bytes of data from the stream at offset <tt>offset</tt>.
         * @param raf The file to write to
         * @param offset offset in the file to write to
         * @param count amount of bytes to read/write
         * @throws IOException on I/O errors
         */
        private void copyData(RandomAccessFile raf, long offset, long count) throws IOException
        {
            FileChannel ch = raf.getChannel();
            ch.position(offset);
            while (count > 0)
            {
                count -= fillBuffer(count);
                ch.write(buffer);
            }
        }

        /**
         * Restore a data file.
         * <p>
         * @param header The previously read header
         * @throws IOException on I/O errors
         */
        public void restoreFile(DataInputStream header) throws IOException
        {
            header.readInt(); // file ID
            long fileLength = header.readLong();
            String origPath = header.readBoolean() ? header.readUTF() : null;
            String name = header.readUTF();
            String databaseName = header.readUTF();
            String segmentId = header.readUTF();
            String path = (pathMapper == null) ? origPath : pathMapper.getPath(origPath, databaseName, segmentId);
            
            // The path is rebuilt exactly as BootstrapReader does, so both arrive at the same
            // canonical path.
            String fullname = (path == null) ? name : new File(path, name).getPath();

            // Create dirs if needed and create the file, which must not exist yet
            File file = resolvePath(fullname);
            File dir = file.getParentFile();
            if (dir != null)
                dir.mkdirs();

            // The file must not exist yet, so restore never overwrites an existing data file.
            if (!file.createNewFile())
                throw new IOException(MinetraGeneralError.getMessage(10003, file.getAbsolutePath()));

            // Read the file data
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try
            {
                copyData(raf, 0, fileLength);
            }
            finally
            {
                raf.close();
            }
            // Marks the file as restored, so it is neither created empty nor deleted when the
            // bootstrap is rewritten.
            restoredFiles.add(file.getCanonicalPath());
        }

        /**
         * Restore a chunk of log data.
         * @param header The previously read header
         * @throws IOException on I/O errors
         */
        public void restoreLog(DataInputStream header) throws IOException
        {
            int fileno = header.readInt();
            long off = header.readLong();
            long len = header.readLong();

            String name = LogManager.fileNameOf(fileno);
            File file = new File(logDir, name);

            // The log file is created if missing. Each chunk lands at its original offset, so
            // chunks from successive backups combine in one file.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try
            {
                copyData(raf, off, len);
            }
            finally
            {
                raf.close();
            }
        }

        private final class BootstrapInputStream extends InputStream
        {
            private long remainingLength;

            public BootstrapInputStream(long len) throws IOException
            {
                remainingLength = len;

                // A zero limit makes the first ensureData() refill the shared buffer from the
                // channel.
                buffer.limit(0);
                ensureData();
            }

            private boolean ensureData() throws IOException
            {
                if (buffer.hasRemaining())
                    return true;

                if (remainingLength <= 0)
                    return false;

                // remainingLength caps how much is pulled from the channel, so the trailer that
                // follows is never consumed here.
                remainingLength -= fillBuffer(remainingLength);

                return true;
            }

            @Override
            public int read() throws IOException
            {
                if (!ensureData())
                    return -1;

                return buffer.get() & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                // off + len < 0 catches int overflow of the sum.
                if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
                    throw new IndexOutOfBoundsException();

                if (len == 0)
                    return 0;

                if (!ensureData())
                    return -1;

                len = Math.min(len, buffer.remaining());
                buffer.get(b, off, len);
                return len;
            }

            @Override
            public int available()
            {
                // Only counts bytes already buffered, never data still waiting on the channel.
                return buffer.remaining();
            }
        }

        // Filters the SAX stream so that it replaces the 'path' attributes
        // according to the pathMapper
        private final class BootstrapReader extends XMLFilterImpl
        {
            /**
             * These hold the most recent database and segment element seen, so a file element is
             * mapped with the names of the elements that precede it in the document.
             */
            private String databaseName;
            private String segmentId;
            
            public BootstrapReader(XMLReader parent)
            {
                super(parent);
            }
            
            // Copy and modify a path attribute
            private Attributes withPath(Attributes attrs, String path)
            {
                AttributesImpl impl = new AttributesImpl(attrs);
                int index = impl.getIndex("path");
                // Path-carrying elements without a path attribute are rejected.
                if (index == -1)
                    throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, MinetraGeneralError.getMessage(10100));
                impl.setValue(index, path);
                return impl;
            }
            
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException
            {
                Attributes newAttrs;
                if (qName.equals("log"))
                {
                    // Replace the log file path
                    newAttrs = withPath(attrs, logPath);
                }
                else if (qName.equals("file"))
                {
                    // Replace the database data file path
                    try
                    {
                        // since bootstrap.xml contains full path, get path from full path in bootstrap
                        String origFullname = attrs.getValue("path");
                        File   origFullnameFile = new File(origFullname);
                        String origPath = origFullnameFile.getParent();
                        String name = origFullnameFile.getName();

                        // use databasename and segmentid for the mapping of the path
                        String path = (pathMapper == null) ? origPath : pathMapper.getPath(origPath, databaseName, segmentId);
                        String fullname = (path == null) ? name : new File(path, name).getPath();

                        File file = resolvePath(fullname);
                        // Removing the path marks the file as still referenced. Whatever stays in
                        // restoredFiles is deleted after the bootstrap is rewritten.
                        if (!restoredFiles.remove(file.getCanonicalPath()))
                        {
                            // Files not restored from the backup are created empty
                            File dir = file.getParentFile();
                            if (dir != null)
                                dir.mkdirs();
                            // A file the bootstrap references but that was not restored must not
                            // exist already.
                            if (!file.createNewFile())
                                throw new IOException(MinetraGeneralError.getMessage(10001, file.getAbsolutePath()));
                        }
                        newAttrs = withPath(attrs, fullname);
                    } catch(IOException ex)
                    {
                        throw new MinetraException(MinetraException.IO_ERROR, ex);
                    }
                }
                else
                {
                    // Not a path element, don't change it
                    if (qName.equals("database"))
                        databaseName = attrs.getValue("name");
                    else if (qName.equals("segment"))
                        segmentId = attrs.getValue("id");
                    
                    newAttrs = attrs;
                }
                getContentHandler().startElement(uri, localName, qName, newAttrs);
            }
        }

        /**
         * Restore the bootstrap file.
         * @param header The previously read header
         * @throws IOException on I/O errors
         */
        public void restoreBootstrap(DataInputStream header) throws IOException
        {
            long length = header.readLong();

            // Create an input stream from the buffer for reading the bootstrap
            InputStream bootstrapInput = new BootstrapInputStream(length);

            // Create an output stream to write to the new file
            File newfile = new File(bootstrapFilename + ".new");
            // The new bootstrap is written beside the current one first, so a failure before the
            // renames leaves the current bootstrap in place.
            OutputStream output = new FileOutputStream(newfile);

            try
            {
                // Create a SAXParser instance.
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                // Do not resolve external entities
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser parser = parserFactory.newSAXParser();
                
                // Tell the parser to use the special ContentHandler.
                XMLReader reader = parser.getXMLReader();
                XMLReader bootstrapReader = new BootstrapReader(reader);
                InputSource inputSource = new InputSource(bootstrapInput);
                Source source = new SAXSource(bootstrapReader, inputSource);

                // Create a StreamResult to write the new bootstrap
                Result result = new StreamResult(output);
                
                // Apply the identity transformation to copy the output
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // A transformer created without a stylesheet copies the filtered SAX events
                // unchanged to the output.
                Transformer transformer = transformerFactory.newTransformer();
                transformer.transform(source, result);
            }
            catch (ParserConfigurationException e)
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
            }
            catch (TransformerException e)
            {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
            }
            catch (SAXException e)
            {
                throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e, "parse error");
            }
            finally
            {
                output.close();
            }

            // Delete data files that were in the previous bootstrap file but did not occur in
            // the restored bootstrap file.
            for (String canonicalPath : restoredFiles)
            {
                File file = new File(canonicalPath);
                file.delete();
            }
            
            // Switch over the bootstrap files
            releaseBootstrap();
            File currentfile = new File(bootstrapFilename);
            if (currentfile.isFile())
            {
                File oldfile = new File(bootstrapFilename + ".old");
                // Any older ".old" copy is deleted first so the current bootstrap can take its
                // name.
                oldfile.delete();
                if (!currentfile.renameTo(oldfile))
                    throw new IOException(MinetraGeneralError.getMessage(10002, new String[] { currentfile.getAbsolutePath(), oldfile.getAbsolutePath() }));
            }
            if (!newfile.renameTo(currentfile))
                throw new IOException(MinetraGeneralError.getMessage(10002, new String[] { newfile.getAbsolutePath(), currentfile.getAbsolutePath() }));
        }

        public void finish() throws IOException
        {
            // Read the trailer
            fillBuffer(16);
            // lastLSN is the log end the backup captured while holding the database map.
            long lastLSN = buffer.getLong();
            long magic = buffer.getLong();
  
            if (magic != 1214100207936000000L)
                throw new MinetraException(MinetraException.INVALID_PARAMETER, getMessages().getMessage(4));
            
            // Set last log LSN
            checkpointRaf.seek(8);
            // Stores where the restored log ends. The next incremental restore checks its start
            // LSN against this value.
            checkpointRaf.writeLong(lastLSN);
        }
        
        public void releaseBootstrap() throws IOException
        {
            if (lock != null)
            {
                // The field is cleared before release(), so a failing release is not attempted
                // again by a second call.
                FileLock tmp = lock;
                lock = null;
                tmp.release();
            }
            if (bootstrapRaf != null)
            {
                RandomAccessFile tmp = bootstrapRaf;
                bootstrapRaf = null;
                tmp.close();
            }
        }
        
        public void closeCheckpoint() throws IOException
        {
            if (checkpointRaf != null)
            {
                // Close the restored checkpoint file
                checkpointRaf.close();
                checkpointRaf = null;
            }
        }
    }

    /**
     * Backup or increment a backup of a federation.
     * <p>
     * @param server The server whose federation to backup.
     * @param output A channel to write the federation backup data to.
     * @param options A combination of backup option flags
     * @throws IOException when the backup fails.
     */
    public static void backup(DatabaseServer server, WritableByteChannel output, int options) throws IOException
    {
        BackupConfig config = new BackupConfig(server, output);

        // Get log start LSN
        long firstLogLSN;
        
        // Full backup unless option bit 1 (incremental) is set
        if ((options & 1) == 0)
        {
            CheckpointInfo state = server.getLogManager().getCheckpointInfo();

            // Write the start header
            config.writeStartHeader(false, state.getCheckpointLsn());
            
            // Backup the segment files
            config.backupFiles();

            long oldestUndoLSN = server.getOldestLsn();
            // The log is saved from whichever is older, the system redo LSN or the oldest undo
            // LSN, so that restore has every record both need.
            firstLogLSN = Math.min(state.getSystemRedoLsn(), oldestUndoLSN);
        }
        else
        {
            firstLogLSN = server.getLogManager().getLastBackupLsn();
            // Zero means no earlier backup has completed, so there is no start point for an
            // incremental backup.
            if (firstLogLSN == 0)
                throw new MinetraException(MinetraException.INVALID_PARAMETER, getMessages().getMessage(3));
            
            // Write the start header
            config.writeStartHeader(true, firstLogLSN);
        }
        
        // Snapshot the current end of the log
        long logLSN = server.getLogManager().getCurrentLsn();
        
        // Save the initial portion of the log
        config.backupLogRange(firstLogLSN, logLSN);
        
        // Save the remaining log and the bootstrap while holding the database map
        synchronized(server.getDatabaseMap())
        {
            // Code that synchronizes on the database map is held off here, so the log tail and the
            // bootstrap copy describe the same point. nextLogLSN becomes the LSN written to the
            // trailer.
            long nextLogLSN = server.getLogManager().getCurrentLsn();

            config.backupLogRange(logLSN, nextLogLSN);
            
            config.backupBootstrap();
            logLSN = nextLogLSN;
        }

        server.getLogManager().endBackup();

        // Write trailer
        config.writeTrailer(logLSN);

        // Option bit 4 skips both log truncation and marking the backup completed. Bit 2 skips
        // only the truncation.
        if ((options & 4) == 0)
        {
            if ((options & 2) == 0)
            {
                long oldestUndoLSN = server.getOldestLsn();
                CheckpointInfo state = server.getLogManager().getCheckpointInfo();
                long onlineLSN = Math.min(state.getSystemRedoLsn(), oldestUndoLSN);
                // Truncation never goes past the end of the log that was just backed up, nor past
                // what redo or undo still needs.
                long truncateLSN = Math.min(onlineLSN, logLSN);

                // Truncate log after successful backup
                server.getLogManager().truncate(truncateLSN);
            }
            // logLSN ends this backup and is the point a following incremental backup is expected
            // to start from.
            server.getLogManager().backupCompleted(logLSN);
        }
    }

    public static void restore(ReadableByteChannel input, String bootstrapFilename, PathMapper pathMapper) throws IOException
    {
        RestoreConfig config = new RestoreConfig(input, bootstrapFilename, pathMapper);

        try
        {
            // Open the backup
            config.open();
            
            // Keep reading files until we reach the bootstrap (type 3)
            int type;
            // Data file and log records can come in any order. The bootstrap record (type 3) is
            // always last and is followed only by the trailer.
            do
            {
                DataInputStream header = config.readHeader();
                type = header.readUnsignedByte();
                switch (type)
                {
                    case 1:
                        config.restoreFile(header);
                        break;
                        
                    case 2:
                        config.restoreLog(header);
                        break;
                        
                    case 3:
                        config.restoreBootstrap(header);
                        break;
                        
                    default:
                        throw new IOException("Unexpected file type "+type+" in backup data");
                }
            } while (type != 3);
            
            config.finish();
        } finally
        {
            // This runs even when restore fails, so the checkpoint file is closed and the
            // bootstrap lock is released.
            config.closeCheckpoint();
            config.releaseBootstrap();
        }
    }

    public static MinetraResources getMessages()
    {
        return messages;
    }
}
