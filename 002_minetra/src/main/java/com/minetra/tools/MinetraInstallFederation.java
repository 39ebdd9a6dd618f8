package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * A utility to update the license key and the superuser password of an
 * X-Hive/DB federation.
 * 
 * 
 */
public class MinetraInstallFederation extends MinetraDBTool {

    public static final String MINETRA_INSTALL_FEDERATION_TOOL = "Install federation utility";

    /**
     * Create a new MinetraInstallFederation utility
     */
    public MinetraInstallFederation() {
        // Connects as the superuser, so only the superuser password is needed to run it.
        super(MINETRA_INSTALL_FEDERATION_TOOL, true);
    }

    /**
     * Start the utility
     * 
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args) {
        new MinetraInstallFederation().run(args);
    }

    /**
     * Declare the command line arguments
     */
    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addValueOption("newsupwd", "New superuser password", String.class);
        addValueOption("licensekey", "New license key", String.class);
    }

    /**
     * Both options are optional and independent. With neither, the tool connects and changes
     * nothing. The key is set first, so if setting it fails, the password stays unchanged.
     */
    public void performAction(MinetraSessionIf session) {

        MinetraFederationIf federation = session.getFederation();
        String licenseKey = getStringArgument("licensekey");
        if (licenseKey != null) {
            federation.setLicenseKey(licenseKey);
            System.out.println("Updated licensekey");
        }

        String newSuperUserPassword = getStringArgument("newsupwd");
        if (newSuperUserPassword != null) {
            federation.setSuperUserPassword(newSuperUserPassword);
            System.out.println("Updated superuser password");
        }
    }
}
