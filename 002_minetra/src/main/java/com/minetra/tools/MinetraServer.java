/*
 * Runs a database server from the command line, or shuts one down when "-shutdown" appears among
 * the arguments. performAction creates the page cache and, unless -close is set, the listening
 * socket, then hands both to runDriver for a single bootstrap file or to runFederationSet for a
 * federation set. After starting the listener thread, the calling thread blocks on each driver's
 * monitor until that driver is no longer initialized, so the process lives as long as the served
 * databases. The nested shutdown tool instead connects through a session and asks the federation
 * to shut down, naming the replicators to wait for.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.security.MinetraSecurityConfigIf;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * MinetraServer should be used for running an MinetraServer on a command line.
 * <p>
 * Usage: MinetraServer [&lt;option&gt;]
 * <dl>
 * <dt>-federation &lt;data source&gt;</dt>
 * <dd>bootstrap file for the database.</dd>
 * <dt>-cache &lt;pages&gt;</dt>
 * <dd>the size of the page cache to use.</dd>
 * <dt>-port &lt;port&gt;</dt>
 * <dd>the port number the server listens on.</dd>
 * </dl>
 * example:
 * <pre>
 * java -Xss10m com.minetra.tools.MinetraServer -cache 10000 -federation /XMSJT/xmsjt.boot -port 5432
 * </pre>
 */
public class MinetraServer extends MinetraCommandLineTool {

    /**
     * Only adds a pointer to the shutdown mode, whose options are declared by the nested tool
     * rather than here.
     */
    public void printHelp(PrintStream ps) {
        ps.println();
        ps.println("Help:");
        ps.println();
        ps.println("this tool can also be used to shutdown a server");
        ps.println("use option '-help' and 'shutdown' to see the Usage for this");
        ps.println();
    }

	/**
	 * The shutdown tool is chosen by an exact, case-sensitive match of "-shutdown" anywhere in
	 * args. For example, {"-shutdown", "-db", "x"} gives MinetraServerShutdown, while "-Shutdown"
	 * falls through to the server.
	 */
	public static void main(String[] args) {

		MinetraCommandLineTool tool;
		
		if (contains(args, "-shutdown")) {
			tool = new MinetraServerShutdown("Server utility");
		} else {
            tool = new MinetraServer();
		}

        tool.run(args);
	}

	/**
	 * Constructor.
	 */
	public MinetraServer() {
		super("Server utility");
	}

	/**
	 * Calls super first so the base tool's options stay declared alongside the server ones.
	 */
	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addValueOption("federation", "Bootstrap file path", String.class);
        addValueOption("federationset", "Federation set file path", String.class);
		addValueOption("port", "Port number", Integer.class);
		addValueOption("address", "Listen address", String.class);
		addValueOption("backlog", "Server socket backlog", Integer.class);
		addValueOption("cache", "Number of cache pages", Integer.class);
		addBooleanOption("ssl", false, "Use SSL socket");
		addBooleanOption("clientauth", false, "Require SSL client authentication");
		addValueOption("master", "Replication master", String.class);
		addValueOption("replicator", "Replicator id", String.class);
		addBooleanOption("close", false, "Close server after init");
        addValueOption("jaasconfig", "JAAS configuration file", String.class);
        addValueOption("jaasmodule", "JAAS module entry", String.class);
        addValueOption("jaashandler", "Name handler class used during JAAS authentication", String.class);
	}

	public void performAction() throws Exception {

		// The cache is required even with -close, because both runDriver and closeFederationSet's
		// caller need a cache to open the federations.
		if (getStringArgument("cache") == null) {
			throw new MinetraToolException("-cache <pages> option is required");
		}
		int cachePages = getIntegerArgument("cache");
		MinetraPageCacheIf cache = MinetraDriverFactory.getFederationFactory().createPageCache(cachePages);
		boolean close = getBooleanArgument("close");
		ServerSocket socket = null;
		// With -close no socket is created and socket stays null; both run methods only use it on
		// the non-close branch.
		if (!close) {
			if (getStringArgument("port") == null) {
				throw new MinetraToolException("-port <port> option is required");
			}
			int port = getIntegerArgument("port");
			String address = getStringArgument("address");
			// "*" becomes null, which selects the two-argument createServerSocket below; that
			// overload binds to all local addresses.
			if ("*".equals(address)) {
				address = null;
			}
			int backlog;
			// A backlog of 0 or less lets ServerSocket pick its implementation default, so leaving
			// -backlog out means "default queue length".
			if (getStringArgument("backlog") == null) {
				backlog = 0;
			} else {
				backlog = getIntegerArgument("backlog");
			}
			boolean clientAuth = false;
			ServerSocketFactory factory;
			if (getBooleanArgument("ssl")) {
			    factory = SSLServerSocketFactory.getDefault();
			    // -clientauth has an effect only together with -ssl; without -ssl it is ignored
			    // and a plain socket is created.
			    if (getBooleanArgument("clientauth")) {
			    	clientAuth = true;
			    }
			} else {
			    factory = ServerSocketFactory.getDefault();
			}
			if (address == null) {
				socket = factory.createServerSocket(port, backlog);
			} else {
				InetAddress inetAddress = InetAddress.getByName(address);
				socket = factory.createServerSocket(port, backlog, inetAddress);
			}
			// The cast holds because clientAuth can only be true when the socket came from
			// SSLServerSocketFactory.
			if (clientAuth) {
				((SSLServerSocket) socket).setNeedClientAuth(true);
			}
        }
        String federationSet = getStringArgument("federationset");
		if (federationSet == null) {
            runDriver(cache, close, socket);
        } else {
            runFederationSet(federationSet, cache, close, socket);
        }
	}

    /**
     * The driver comes from the bootstrap file if given, else from the factory's default.
     */
    private void runDriver(MinetraPageCacheIf cache, boolean close, ServerSocket socket) throws InterruptedException, MinetraToolException {
        String bsFile = getStringArgument("federation");
		MinetraDriverIf driver;
        if (bsFile == null) {
			driver = MinetraDriverFactory.getDriver();
		} else {
			driver = MinetraDriverFactory.getDriver(bsFile);
		}
		String master = getStringArgument("master");
		String replicatorId = getStringArgument("replicator");
		// Replication is configured before init, so the master and replicator id are in place when
		// the driver starts; both may be null when the options are absent.
		driver.configureReplicator(master, replicatorId);
		driver.init(cache);
        String jaasConfig = getStringArgument("jaasconfig");
        String jaasModule = getStringArgument("jaasmodule");
        String jaasNameHandler = getStringArgument("jaashandler");
        // JAAS is set up after init because it goes through the driver's security config.
        configureJaas(driver, jaasConfig, jaasModule, jaasNameHandler);
        if (close) {
			driver.close();
		} else {
			driver.startListenerThread(socket);
			// The wait sits in a loop so that a wakeup which leaves the driver still initialized
			// simply blocks again; only the change of isInitialized ends the server.
			synchronized (driver) {
				while (driver.isInitialized()) {
					driver.wait();
				}
			}
		}
    }

    private void runFederationSet(String federationSet, MinetraPageCacheIf cache, boolean close, ServerSocket socket) throws Exception {
        MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(federationSet, cache);
        if (close) {
            closeFederationSet(fs);
        } else {
            fs.startListenerThread(socket);
            // Opens every federation of the set and, as runDriver does for one, waits until each
            // has been shut down (-shutdown -federation minetra://host:port/name); then stops
            // listening. A set without federations is served until the process ends.
            synchronized (this) {
                while (fs.getFederationMap().isEmpty()) {
                    wait();
                }
            }
            // The drivers are collected before waiting, so the set of federations to wait for is
            // fixed once the map has become non-empty.
            Vector<MinetraDriverIf> drivers = new Vector<MinetraDriverIf>();
            for (String name : fs.getFederationMap().keySet()) {
                drivers.add(fs.getFederation(name));
            }
            for (MinetraDriverIf driver : drivers) {
                synchronized (driver) {
                    while (driver.isInitialized()) {
                        driver.wait();
                    }
                }
            }
            socket.close();
        }
    }

    /**
     * Closes each federation directly in this set first, then descends depth-first into every
     * nested set. Keys are read as Object and cast to String.
     */
    private void closeFederationSet(MinetraFederationSetIf fs) throws IOException {
        for (Object aFs1 : fs.getFederationMap().keySet()) {
            String name = (String) aFs1;
            fs.getFederation(name).close();
        }
        for (Object aFs : fs.getFederationSetMap().keySet()) {
            String name = (String) aFs;
            MinetraFederationSetIf nested = fs.getFederationSet(name);
            closeFederationSet(nested);
        }
    }

    private static boolean contains(String[] myStrings, String myString) {
        // indexOf returns the array length when nothing matches, so any smaller index means found.
        // For example, {"-cache", "-shutdown"} with "-shutdown" gives 1, which is not 2, so true;
        // a null element makes equals throw a NullPointerException.
        return indexOf(myStrings, myString) != myStrings.length;
    }

    private static int indexOf(String[] myStrings, String myString) {
        int i;
        // The loop has an empty body; it stops on the first match, so duplicates report the lowest
        // index.
        for (i = 0; i < myStrings.length && !myStrings[i].equals(myString); i++)
            ;
        return i;
    }

    /**
     * The three JAAS options are all-or-none. All absent returns with no change. A partial set
     * fails on the first missing one in the order config, module, handler: only -jaasconfig given
     * fails with the -jaasmodule message.
     */
    private static void configureJaas(MinetraDriverIf driver, String jaasConfig, String jaasModule, String jaasNameHandler) throws MinetraToolException {
        if (jaasConfig == null && jaasModule == null && jaasNameHandler == null) {
            return;
        }
        if (jaasConfig == null) {
            throw new MinetraToolException("-jaasconfig <path> option is required");
        }
        if (jaasModule == null) {
            throw new MinetraToolException("-jaasmodule <module> option is required");
        }
        if (jaasNameHandler == null) {
            throw new MinetraToolException("-jaashandler <class> option is required");
        }
        // This is the standard JAAS property naming the login configuration file. It is set
        // process-wide before authentication is enabled, so the login module entry can be looked
        // up in that file.
        System.setProperty("java.security.auth.login.config", jaasConfig);
        MinetraNameHandlerIf nameHandler = createNameHandler(jaasNameHandler);
        MinetraSecurityConfigIf securityConfig = driver.getSecurityConfig();
        securityConfig.enableJavaAuthentication(jaasModule, nameHandler);
    }

    /**
     * The class needs an accessible no-argument constructor. A class that does not implement
     * MinetraNameHandlerIf fails with an unwrapped ClassCastException.
     */
    private static MinetraNameHandlerIf createNameHandler(String jaasNameHandlerClassName) {
        try {
            Class<?> nameHandlerClass = Class.forName(jaasNameHandlerClassName);
            // Class.newInstance also lets any exception thrown by the constructor pass out
            // unwrapped, in addition to the three cases caught below.
            return (MinetraNameHandlerIf) nameHandlerClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e, jaasNameHandlerClassName);
        } catch (InstantiationException e) {
            throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, e);
        } catch (IllegalAccessException e) {
            throw new MinetraException(MinetraException.USER_CLASS_ILLEGAL_ACCESS, e);
        }
    }

	/**
	 * Runs as a database tool, so performAction receives an open session on the federation named
	 * by the base tool's options.
	 */
	private static class MinetraServerShutdown extends MinetraDBTool {

		/**
		 * Constructor.
		 */
		public MinetraServerShutdown(String toolName) {
			super(toolName, true);
		}

		public void initArgumentDeclarations() {
			super.initArgumentDeclarations();
			addBooleanOption("shutdown", false, "shut server down");
			addValueOption("wait", "wait for replicators listed as csv (wait for all replicators by default)", String.class);
		}

		/**
		 * Without -wait every known replicator is waited for. With -wait only the listed ids that
		 * the federation actually reports are kept, and unknown ids are dropped without notice.
		 */
		public void performAction(MinetraSessionIf session) throws Exception {

			String[] replicatorIds = null;
			String wait = getStringArgument("wait");
			MinetraFederationIf federation = session.getFederation();
			if (wait == null) {
				replicatorIds = selectReplicators(federation.getReplicators(), null);
			} else {
				String[] toKeep = splitCsv(wait);
				replicatorIds = selectReplicators(federation.getReplicators(), toKeep);
			}
			for (String element : replicatorIds) {
				System.out.println("waiting for replicator: " + element);
			}
			federation.shutdown(replicatorIds);
		}

		/**
		 * Keeps the iterator's order; count always equals vector.size(), so the array is filled
		 * exactly. For example, replicators r1, r2, r3 with toKeep {"r3", "r1"} give {"r1", "r3"}.
		 */
		private static String[] selectReplicators(Iterator<String> iter, String[] toKeep) {
			Vector<String> vector = new Vector<String>();
			int count = 0;
			while (iter.hasNext()) {
				String replicaId = iter.next();
				if (toKeep == null || MinetraServer.containsItem(toKeep, replicaId)) {
					vector.add(replicaId);
					count++;
				}
			}
			String[] replicatorIds = new String[count];
			for (int i = 0; i < count; i++) {
				replicatorIds[i] = vector.get(i);
			}
			return replicatorIds;
		}

		private static String[] splitCsv(String commaSeparatedValues) {
			// String.split drops trailing empty strings, so "r1,r2," yields two ids; trimming
			// makes "r1, r2" match the same as "r1,r2".
			String[] separate = commaSeparatedValues.split(",");
			for (int i = 0; i < separate.length; i++) {
				separate[i] = separate[i].trim();
			}
			return separate;
		}

	}
	
	/**
	 * Returns <code>true</code> if the array <code>myStrings</code> contains an element <code>e</code>
	 * so that <code>e.equals(myString)</code> returns <code>true</code>.
	 *
	 * @param	myStrings   the array of strings to search. All strings should be <b>non null</b>.
	 *
	 * @param	myString    the String that should equal an element in <code>myStrings</code>
	 * 
	 * @return  <code>true</code> if the specified String <code>myString</code> is contained
	 *          in the specified array of Strings <code>myStrings</code>,
	 *          otherwise <code>false</code> is returned.
	 * @see java.lang.Object#equals
	 */
	public static boolean containsItem(String[] myStrings, String myString) {
		// Exposed for the nested shutdown class; it has the same null-element rule as the private
		// helper.
		return contains(myStrings, myString);
	}

}
