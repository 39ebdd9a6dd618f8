package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.messages.HandleException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import minetra.engine.RelativePathMapper;

/**
 * <P>
 * Restores a backup to a federation. To restore a backup to a different
 * location, use the relativepath attribute. The paths in the backup are then
 * mapped relative to the new location.
 * </P>
 *
 * <PRE>
 * &lt;!-- 
 * 
 *                       Restores a backup with the given name, 
 *                       and a single filename (database.bootstrap) onto the current database system. 
 *   
 *   --&gt;              
 *   &lt;restore bootstrap=&quot;c:/Program Files/minetra/databases/someplace/database.bootstrap&quot; file=&quot;somebackup.fl&quot; />         
 * 
 * &lt;!--
 *                       Restores a backup that was made in another directory, 
 *                       using relative paths to map the pathnames. 
 *--&gt;
 *   &lt;restore      bootstrap=&quot;/usr/minetra/someplace/database.bootstrap&quot; file=&quot;somebackup.fl&quot; relativepath=&quot;true&quot; /&gt;
 * 
 * </PRE>
 *
 */
public class Restore extends MinetraBaseTask
{

    /*
     * The name of the backup file.
     */
    private String            file;

    /*
     * The name of the database bootstrap file.
     */
    private String            bootstrap;

    /*
     * The indication to use relative pathnames or not.
     */
    private boolean           relativepath;

    /*
     * 				*** Start Ant attributes definitions ***
     */

    /**
     * Sets flag which indicates if the paths embedded in the backup file should
     * be substituted by relative paths.
     *
     * @param relativepath
     *                 true when paths should be substituted by relative paths,
     *                 otherwise false.
     */
    public void setRelativepath(boolean relativepath)
    {
        this.relativepath = relativepath;
    }

    /**
     * Gets flag which indicates if the paths embedded in the backup file should
     * be substituted by relative paths.
     *
     * @return true when paths should be substituted by relative paths,
     *         otherwise false.
     */
    public boolean getRelativepath()
    {
        return this.relativepath;
    }

    /**
     * Gets the name of the backup file.
     *
     * @return String: the full name of the backup file.
     */
    public String getFile()
    {
        return this.file;
    }

    /**
     * Sets the name of the backup file.
     *
     * @param filename the full name of the backup file.
     */
    public void setFile(String filename)
    {
        this.file = filename;
    }

    /**
     * Gets the name of the bootstrap file of the federation to restore.
     *
     * @return String: the bootstrap file.
     */
    public String getBootstrap()
    {
        return this.bootstrap;
    }

    /**
     * Sets the name of the bootstrap file of the federation to restore.
     *
     * @param bootstrapname
     *                 the name of the bootstrap file to use.
     */
    public void setBootstrap(String bootstrapname)
    {
        this.bootstrap = bootstrapname;
    }

    /*
     * 				*** End Ant attributes definitions ***
     */

    public void execute()
    {
        // The backup file is opened before anything is logged or restored.
        FileInputStream in = null;

        try
        {
            in = new FileInputStream(this.file);
        }
        catch (FileNotFoundException e)
        {
            new HandleException().ant(e, this.file);
        }
        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();

        // Logged before the restore starts, so this line appears even when the restore then fails.
        this.logWithParam(20501, this.bootstrap);
        MinetraFederationFactoryIf.PathMapper mapper;
        // With relativepath false, no mapper is passed and the paths stored in the backup are used
        // as they are.
        if(this.getRelativepath()) 
        {
            // pathnames in backup may need to be adjusted.
            mapper = new RelativePathMapper();
        }
        else 
        {
            mapper = null;
        }
        // The restore reads the backup through the stream's channel from the start of the file.
        // The target is the federation named by the bootstrap.
        factory.restoreFederation(in.getChannel(), this.bootstrap,mapper);
    }
}
