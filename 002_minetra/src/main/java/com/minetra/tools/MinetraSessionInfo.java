package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.io.PrintWriter;

/**
 * MinetraSessionInfo prints out global information about a session.
 * <p>
 * Usage: MinetraSessionInfo [&lt;option&gt;]
 * <dl>
 * <dt>-federation &lt;data source&gt;</dt>
 * <dd>bootstrap file for the database.</dd>
 * </dl>
 * example:
 * <pre>
 * java -Xss10m com.minetra.tools.MinetraSessionInfo -federation /XMSJT/xmsjt.boot
 * </pre>
 */
public class MinetraSessionInfo extends MinetraCommandLineTool {

    /**
     * Without -federation the driver comes from the factory's default.
     */
    public static void main(String[] args) {
        new MinetraSessionInfo().run(args);
    }

    /**
     * Constructor.
     */
    public MinetraSessionInfo() {
	super("Session information utility");
    }

    public void initArgumentDeclarations() {
	super.initArgumentDeclarations();
	addValueOption("federation", "Bootstrap file path", String.class);
    }

    public void performAction() throws Exception {
	String bsFile = getStringArgument("federation");
	MinetraDriverIf driver;
	if (bsFile == null) {
	    driver = MinetraDriverFactory.getDriver();
	} else {
	    driver = MinetraDriverFactory.getDriver(bsFile);
	}
	// Uses a fixed cache of 8 pages. This tool offers no -cache option.
	driver.init(8);
	PrintWriter pw = new PrintWriter(System.out);
	driver.printSessionInformation(pw);
	pw.flush();
    }

}
