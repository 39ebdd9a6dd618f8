package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerDocument;
import com.minetra.kernel.schema.ServerType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Class that takes care of federation lifecycle (creation, destruction,
 * restore etc.)
 */
public final class FederationManager
{
  private FederationManager()
  {
  }


  // load/store methods
  private static XmlOptions createSaveOptions()
  {
    final XmlOptions options = new XmlOptions();
    // The bootstrap document is saved pretty-printed.
    options.setSavePrettyPrint();
    return options;
  }


  /**
   * Writes an xml bootstrap document describing the provided parameters to the provided
   * file. If the file already exists, it is overwritten and any existing data is lost.
   * The data is subsequently flushed to disk. This method does not change or remove any
   * other files, it only creates the bootstrap.
   * @param outputfile      for bootstrap xml document
   * @param version         the version written to the bootstrap
   * @param pagesize        see description Server.pagesize
   * @param licenseKey      see description Server.license
   * @param encryptedSuperUserPassword  see description Server.password
   * @param logpath         see description Server.logpath
   * @param logid           see description Server.logid
   * @param keeplogfiles    see description Server.keeplogfiles
   * @param replicators     see description Server.replicator
   * @param databases       see description Server.database
   * @throws IOException
   *             when the bootstrap xml could not be created
   */
  public static void writeBootstrap(
          File outputfile,
          String version,
          int pagesize,
          String licenseKey,
          String encryptedSuperUserPassword,
          String logpath,
          long logid,
          boolean keeplogfiles,
          Map<String,ReplicationMaster> replicators,
          Collection<ServerDatabase> databases )
                                           throws IOException
  {
    final ServerDocument document = ServerDocument.Factory.newInstance();
    final ServerType server   = document.addNewServer();
    server.setVersion( version );
    server.setPagesize( pagesize );
    server.setLicense( licenseKey );
    server.setPasswd( encryptedSuperUserPassword );

    final LogType log = server.addNewLog();
    log.setPath( logpath );
    log.setId( logid );
    log.setKeepLogFiles( keeplogfiles );

    // Only the replicator ids are written. The ReplicationMaster values are not used.
    for( final String id : replicators.keySet() )
    {
      final ReplicatorType replicator = server.addNewReplicator();
      replicator.setId( id );
    }
    for( final ServerDatabase database : databases )
    {
      database.writeDescriptor( server );
    }
    // Opening the stream truncates any existing file.
    final FileOutputStream output = new FileOutputStream( outputfile );
    try
    {
      document.save( output, createSaveOptions() );
      // force(true) pushes both content and metadata to disk before the stream is closed.
      output.getChannel().force( true );
    }
    finally
    {
      output.close();
    }
  }


  /**
   * This static Method initially creates a federation.
   *
   * @param bootstrapFilename
   *            the virtual federation name the (full) path name is used to calculate the relative path for default locations
   * @param logpath
   *            the path name for the transaction log
   * @param pagesize
   *            the pagesize for the federation (512 - 65536)
   * @param superUserPassword
   *            the password for the super user
   * @throws MinetraException
   *             when a invalid pagesize is given
   */
  public static void createFederation( final String bootstrapFilename, final String logpath, final int pagesize, String superUserPassword )
  {
    // x & (x - 1) is zero only for powers of two. For example 4096 & 4095 = 0, while 3000 & 2999
    // is not 0.
    if( pagesize < 512 || pagesize > 65536 || ( ( pagesize & ( pagesize - 1 ) ) != 0 ) )
      // pagesize is not power of 2
      throw new MinetraException( MinetraException.INVALID_PARAMETER, "page size must be power of 2 between 512 and 65536 inclusive" );

    final String encryptedPassword = PasswordCrypt.encryptPassword( superUserPassword );
    // The same id is written to the bootstrap and passed to createLog, so the two match.
    final long logid = System.currentTimeMillis();

    File bootstrapFile = new File( bootstrapFilename );
    File dir = bootstrapFile.getParentFile();
    // A bare file name has no parent. Without a directory, relative log and data paths could not
    // be resolved.
    if( dir == null )
    {
      throw new MinetraException( MinetraException.INVALID_PARAMETER, "The file " + bootstrapFile.getAbsolutePath()
      		+ " has no directory" );
    }
    dir.mkdirs();
    try
    {
      // createNewFile fails when the file exists, so an existing federation's bootstrap is never
      // overwritten.
      if( !bootstrapFile.createNewFile() )
      {
        throw new MinetraException( MinetraException.INVALID_PARAMETER, "The file " + bootstrapFile.getAbsolutePath() + " already exists" );
      }
    }
    catch( IOException e )
    {
      throw new MinetraException( MinetraException.IO_ERROR, e );
    }
    // Any failure after the file has been created removes it, so the name can be used again.
    // IOExceptions have already become MinetraExceptions at this point.
    try
    {
      try
      {
        writeBootstrap(
                bootstrapFile,
                "X-Hive/DB 5.0",
                pagesize,
                "",
                encryptedPassword,
                logpath,
                logid,
                false,
                Collections.<String,ReplicationMaster>emptyMap(),
                Collections.<ServerDatabase>emptySet() );
      }
      catch( final IOException e )
      {
        throw new MinetraException( MinetraException.IO_ERROR, e );
      }
      // The log path is resolved against the bootstrap directory.
      LogManager.createLog( resolvePath( bootstrapFilename, logpath ), pagesize, logid );
    }
    catch( RuntimeException t )
    {
      bootstrapFile.delete();
      throw t;
    }
    catch( Error t )
    {
      bootstrapFile.delete();
      throw t;
    }
  }


  private static void delete( File f )
                                      throws IOException
  {
    // File.delete reports failure by returning false. Turning that into an IOException stops the
    // deletion at the first failure.
    if( !f.delete() )
      throw new IOException( "Could not delete file " + f.getAbsolutePath() );
  }


  /**
   * This static method removes the federation: its log files, log directory,
   * database files and bootstrap file.
   *
   * @param bootstrapFilename
   *          the filename
   *          the virtual federation name
   */
  public static void deleteFederation( String bootstrapFilename )
                                                                 throws IOException, XmlException
  {
    final File bootstrapFile = new File( bootstrapFilename );

    // The bootstrap is parsed before anything is deleted, because every log and data path comes
    // from it.
    final ServerDocument document = ServerDocument.Factory.parse( bootstrapFile );
    final ServerType server   = document.getServer();

    // delete logfiles
    final LogType log    = server.getLog();
    final File   logdir = resolvePath( bootstrapFilename, log.getPath() );

    final File[] logfiles = logdir.listFiles( new FilenameFilter() {
      public boolean accept( File dir, String name )
      {
        // Only log files named minetra_*.log are removed.
        return name.startsWith( "minetra_" ) && name.endsWith( ".log" );
      }
    } );
    if( logfiles != null )
    {
      for( File f : logfiles )
      {
        delete( f );
      }
    }
    // The result is ignored. A directory that still holds other files is not empty, so it is kept.
    logdir.delete();

    // delete all database file of all databases
    final List<DatabaseType> databases = server.getDatabaseList();
    for( final DatabaseType database : databases )
    {
      final List<SegmentType> segments = database.getSegmentList();
      for( final SegmentType segment : segments )
      {
        final List<FileType> datafiles = segment.getFileList();
        for( final FileType datafile : datafiles )
        {
          final File file = resolvePath( bootstrapFilename, datafile.getPath() );
          delete( file );
        }
      }
    }
    // The bootstrap is deleted last, so after an earlier failure it still lists the files that
    // remain.
    delete( bootstrapFile );
  }


  /**
   * Restores the full file content of a federation from a backup.
   * @param in channel to read the backup from
   * @param filename bootstrap filename
   * @param mapper path mapper to use
   */
  public static void restoreFederation( ReadableByteChannel in, String filename, MinetraFederationFactoryIf.PathMapper mapper )
  {
    try
    {
      FederationBackup.restore( in, filename, mapper );
    }
    catch( FileNotFoundException e )
    {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get its
      // own error code.
      throw new MinetraException( MinetraException.FILE_NOT_FOUND_ERROR, e );
    }
    catch( IOException ioe )
    {
      throw new MinetraException( MinetraException.IO_ERROR, ioe );
    }
  }


  /**
   * Resolves a path against the directory of the bootstrap file.
   * @param bootstrapFilename Name of bootstrap file. This is the anchor that all relative path are resolved against
   * @param path path to resolve
   * @return The resolved path
   */
  public static File resolvePath( String bootstrapFilename, String path )
  {
    // A null or empty path means the bootstrap directory itself.
    if( path == null || path.equals( "" ) )
      return new File( bootstrapFilename ).getParentFile();
    File f = new File( path );
    // Absolute paths are used as given. Relative paths are resolved against the bootstrap
    // directory.
    if( f.isAbsolute() )
      return f;
    File bootstrapdir = new File( bootstrapFilename ).getParentFile();
    return new File( bootstrapdir, path );
  }
}
