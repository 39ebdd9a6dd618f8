package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import org.apache.xmlbeans.XmlException;

/** Factory for creating and deleting federations. */
public final class FederationFactory implements MinetraFederationFactoryIf {

	/** Instances are created through {@link #getInstance()}. */
	private FederationFactory() {
		
	}

	/** Creates a page cache.
	 *
	 * @param maxpages the number of pages of the cache
	 */
	public MinetraPageCacheIf createPageCache(int maxpages) {
		return PageCache.create(maxpages);
	}

	/** Creates a new federation.
	 *  @param bootstrapfilename The filename under which the federation is bootstrapped.
	 *  @param datadir The log directory of the federation.
	 *  @param pagesize The desired pagesize for the database in bytes.
	 *  @param password The password to be used for the first super user.
	 **/
	public void createFederation(String bootstrapfilename, String datadir, int pagesize, String password) {
		FederationManager.createFederation(bootstrapfilename, datadir, pagesize, password);
	}

	/** Drops the federation for the specified bootstrap file.
	  * @param bootstrapFilename name of the xml file containing the federation information
	  * @throws MinetraException if an I/O error or parsing error occurs
	  **/
	public void deleteFederation(String bootstrapFilename) {
		// Checked I/O and XML parsing failures are rethrown as MinetraException with distinct codes.
		try {
			FederationManager.deleteFederation(bootstrapFilename);
		} catch(IOException e){
			throw new MinetraException(MinetraException.IO_ERROR, e);
		} catch (XmlException e) {
			throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e);
		}
	}
	
	/**
	 * extract the contents of the federation backup channel and recreate the backup.
	 */
	public void restoreFederation(ReadableByteChannel source, String bootstrapfile, PathMapper mapper) {
		FederationManager.restoreFederation(source, bootstrapfile, mapper);
	}

	/**
	 * Returns a new instance of this factory.
	 */
	public static MinetraFederationFactoryIf getInstance() {
		// Each call returns a new factory, because the class holds no state.
		return new FederationFactory();
	}

	
	/** return a PathMapper for relative paths.
	 * 
	 * @see RelativePathMapper
	 */
	public PathMapper getRelativePathMapper() {
		return new RelativePathMapper();
	}

}
