/*
 * Restores a federation from a backup stream, read from the -file path or from standard input when
 * no file is given. The stream's channel and the -federation bootstrap path are passed to the
 * federation factory. No session or login is involved, since the class extends the command line
 * tool directly.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Utility used to restore an X-Hive/DB federation.
 * 
 */
public class MinetraRestore extends MinetraCommandLineTool {

    /**
     * Run an MinetraRestore
     * 
     * @param args
     *            the command line arguments
     */
    public static void main(String[] args) {
        new MinetraRestore().run(args);
    }

    /**
     * Declare the command line arguments
     */
    public void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addValueOption("federation", "New bootstrap file path", String.class);
        addValueOption("file", "Input file", String.class);
    }

    /**
     * Construct an MinetraRestore
     */
    public MinetraRestore() {
        super("Restore utility");
    }

    public void performAction() throws Exception {
        String filename = getStringArgument("file");
        // FileDescriptor.in wraps standard input, so a backup can be piped in.
        FileInputStream input = filename == null ? new FileInputStream(FileDescriptor.in) : new FileInputStream(filename);
        String bootstrap = getStringArgument("federation");
        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
        // bootstrap is null when -federation is omitted; restoreFederation reads the backup
        // through the stream's channel.
        factory.restoreFederation(input.getChannel(), bootstrap, null);
    }
}
