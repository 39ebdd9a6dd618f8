package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import minetra.engine.DatabaseConfig;

/**
 * <P>
 * Updates the federation license key.
 * </P>
 *
 * <PRE>
 *   &lt;updatefederation bootstrap=&quot;c:/&lt;path to&gt;/federation.bootstrap&quot; password=&quot;secret&quot; licensekey=&quot;0123456789012&quot; /&gt;
 * </PRE>
 */
public class UpdateFederation extends MinetraBaseTask
{

    /*
     * The license key.
     */
    private String licensekey;

    /*
     * The user password.
     */
    private String password;

    /*
     * The bootstrap
     */
    private String bootstrap;

    /**
     * Gets the licensekey associated with the federation.
     *
     * @return String: the licensekey.
     */
    public String getLicensekey()
    {
        return this.licensekey;
    }

    /**
     * Sets the licensekey associated with the federation.
     *
     * @param lk
     *                 : the licensekey
     */
    public void setLicensekey(String lk)
    {
        this.licensekey = lk;
    }

    /**
     * Gets the superuser password.
     *
     * @return String: the password
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Sets the superuser password.
     *
     * @param passwd
     *                 the super users password.
     */
    public void setPassword(String passwd)
    {
        this.password = passwd;
    }

    /**
     * Gets the bootstrap file.
     *
     * @return String: the bootstrap file name
     */
    public String getBootstrap()
    {
        return this.bootstrap;
    }

    /**
     * Sets the bootstrap file name.
     *
     * @param bootstrap
     *                 the bootstrap file name.
     */
    public void setBootstrap(String bootstrap)
    {
        this.bootstrap = bootstrap;
    }

    public void execute()
    {
        // All three attributes are checked before any driver is touched.
        this.require(this.password, "password");
        this.require(this.licensekey, "licensekey");
        this.require(this.bootstrap, "bootstrap");

        MinetraDriverIf driver = MinetraDriverFactory.getDriver(this.getBootstrap());
        // A driver already initialized for this bootstrap is reused.
        if(!driver.isInitialized()) driver.init(1000);
        MinetraSessionIf session = driver.createSession();
        // Connects as the configured superuser with no database name, as CreateFederation does.
        session.connect(DatabaseConfig.getString("com.minetra.core.superusername"), this.getPassword(), null);
        session.getFederation().setLicenseKey(this.getLicensekey());
        session.disconnect();
        // The driver is closed even when an earlier task had initialized it.
        driver.close();
    }
}
