package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Federation;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Reference;

import minetra.engine.DatabaseConfig;

/**
 * <P>
 * Creates a database federation
 * </P>
 *
 * <PRE>
 *     &lt;createfederation      bootstrap=&quot;${minetra.bootstrap}&quot; password=&quot;${minetra.password}&quot; 
 *                            licensekey=&quot;${minetra.license}&quot; pagesize=&quot;4096&quot; logdir=&quot;${log.path}&quot; /&gt;
 * </PRE>
 */
public class CreateFederation extends MinetraBaseTask
{

    /*
     * The name of the database bootstrap file.
     */
    private File             bootstrap;

    /*
     * The output directory for the transaction log and data files.
     */
    private String           logdir    = "log";

    /*
     * The pagesize. Default = 4096.
     */
    private int              pagesize  = 4096;

    /*
     * The super users password.
     */
    private String           password;

    /*
     * The license key.
     */
    private String           licensekey;

    /**
     * When set, this reference replaces the bootstrap, password and license key attributes at
     * execution time, whatever order the attributes appear in.
     */
    private Federation federation;

    /**
     * Sets the federation reference. Its bootstrap, password and license key
     * are used when the task is executed.
     * 
     * @param reference
     *            the reference to a {@link Federation} object
     */
    public void setFederationRef(Reference reference)
    {
        // The cast throws ClassCastException when the reference points to something other than a
        // Federation.
        this.federation = (Federation)reference.getReferencedObject();
    }

    /**
     * Gets the bootstrap file used for the federation.
     * 
     * @return the bootstrap file.
     */
    public File getBootstrap()
    {
        return this.bootstrap;
    }

    /**
     * Sets the bootstrap file used for the federation.
     * 
     * @param bootstrap
     *            the bootstrap file.
     */
    public void setBootstrap(File bootstrap)
    {
        this.bootstrap = bootstrap;
    }

    /**
     * Gets the directory the transaction logs will be put in. Defaults to
     * 'log'.
     * 
     * @return String: the (relative) path to the transaction log files.
     */
    public String getLogdir()
    {
        return this.logdir;
    }

    /**
     * Sets the directory the transaction logs will be put in. Defaults to
     * 'log'.
     * 
     * @param logdir
     *                 : the (relative) path to the transaction log files.
     */
    public void setLogdir(String logdir)
    {
        this.logdir = logdir;
    }

    /**
     * Gets the pagesize. Defaults to 4096.
     *
     * @return Integer: the page size in bytes.
     */
    public int getPagesize()
    {
        return this.pagesize;
    }

    /**
     * Sets the pagesize. Optional, defaults to 4096.
     *
     * @param pagesize
     *                 : the page size.
     */
    public void setPagesize(int pagesize)
    {
        this.pagesize = pagesize;
    }

    /**
     * Gets the superuser password.
     *
     * @return String: the superuser password
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Sets the superuser password.
     *
     * @param passwd
     *                 : the superuser password
     */
    public void setPassword(String passwd)
    {
        this.password = passwd;
    }

    /**
     * Gets the license key.
     *
     * @return String: the license key.
     */
    public String getLicensekey()
    {
        return this.licensekey;
    }

    /**
     * Sets the license key.
     *
     * @param licensekey
     *                 : the license key.
     */
    public void setLicensekey(String licensekey)
    {
        this.licensekey = licensekey;
    }

    public void execute()
    {
        try
        {
            this.minetraExecute();
        }
        catch (BuildException be)
        {
            // The BuildException is rethrown with its message kept and the original attached as
            // cause.
            throw new BuildException(be.getMessage(), be);
        }
    }

    public void minetraExecute()
    {
        // check if there is a federationref
        if(this.federation != null)
        {
            // Values from the reference overwrite any that were set directly as attributes.
            this.setBootstrap(new File(this.federation.getBootstrap()));
            this.setPassword(this.federation.getPassword());
            this.setLicensekey(this.federation.getLicenseKey());
        }

        // check attributes
        require(this.getBootstrap(), "bootstrap");
        // These checks come after the reference is applied, so a federationref can supply all
        // three required values.
        require(this.getPassword(), "password");
        require(this.getLicensekey(), "licensekey");

        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
        MinetraDriverIf driver;
        MinetraSessionIf session;
        String bootstrapname = null;

        try
        {
            // resolve bootstrap as a File
            bootstrapname = this.bootstrap.getCanonicalPath();
        }
        catch (IOException e1)
        {
            throw new BuildException("Something wrong with bootstrap file " + bootstrapname, e1);
        }
        // An existing bootstrap file is taken to mean the federation already exists. The task only
        // logs and returns without failing, so running it again leaves the federation as it is.
        if(this.bootstrap.exists())
        {
            String[] logArray =
            { this.getText("FEDERATION"), bootstrapname };

            logWithParams(20007, logArray);
            return;
        }

        try
        {
            // The federation is created first. The license key can only be set afterwards, through
            // a superuser session on the new federation.
            factory.createFederation(bootstrapname, this.getLogdir(), this.getPagesize(), this.getPassword());

            driver = MinetraDriverFactory.getDriver(bootstrapname);
            // init runs only on a driver that is not yet initialized, so a driver already opened
            // for the same bootstrap is reused.
            if(!driver.isInitialized()) driver.init(1000);
            session = driver.createSession();
            // Connects as the configured superuser with the password just given to
            // createFederation. No database name is passed.
            session.connect(DatabaseConfig.getString("com.minetra.core.superusername"), this.getPassword(), null);
            session.getFederation().setLicenseKey(this.getLicensekey());
            session.disconnect();
            // The driver is closed once the license key is stored. Later tasks initialize it again
            // when needed.
            driver.close();

            logResource(100);
            logWithParams(101, new String[]
            { this.bootstrap.toString() });
            logWithParams(102, new String[]
            { String.valueOf(this.pagesize) });
            logWithParams(103, new String[]
            { this.logdir });

        }
        catch (MinetraException e)
        {
            throw new BuildException(e.getMessage(), e);
        }
    }
}
