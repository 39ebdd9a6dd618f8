package dbxml.exist;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.exist.collections.Collection;
import org.exist.storage.BrokerPool;
import org.exist.storage.DBBroker;
import org.exist.storage.txn.Txn;
import org.exist.util.Configuration;
import org.exist.xmldb.XmldbURI;
import org.exist.xmlrpc.RpcServlet;

/**
 * Launcher for the real eXist database (exist-core ships none): starts it embedded in this JVM,
 * its data in a folder of this machine and the conf.xml next to this class as configuration,
 * serves its XML-RPC servlet on localhost, so that XML:DB clients reach it at
 * xmldb:exist://localhost:PORT/exist/xmlrpc/db, and creates a collection that every account,
 * guest included, may write.
 * Usage: ExistLauncher [port (8088)] [collection (/db)] [data folder (exist-data)]; Enter stops it.
 */
public class ExistLauncher {

	private final Server jetty;

	private ExistLauncher(Server jetty) {
		this.jetty = jetty;
	}

	public static ExistLauncher start(int port, String collection, Path dataDir) throws Exception {
		Path data = Files.createDirectories(dataDir).toAbsolutePath();
		Configuration config = new Configuration("dbxml/exist/conf.xml", Optional.of(data));
		config.setProperty(BrokerPool.PROPERTY_DATA_DIR, data);
		BrokerPool.configure(1, 5, config);
		Server jetty = new Server(new InetSocketAddress("localhost", port));
		try {
			BrokerPool pool = BrokerPool.getInstance();
			try (DBBroker broker = pool.get(Optional.of(pool.getSecurityManager().getSystemSubject()));
					Txn txn = pool.getTransactionManager().beginTransaction();
					Collection col = broker.getOrCreateCollection(txn, XmldbURI.create(collection))) {
				col.setPermissions(broker, 0777);
				broker.saveCollection(txn, col);
				txn.commit();
			}
			ServletContextHandler context = new ServletContextHandler(jetty, "/exist");
			// The eXist client sends its requests compressed, which XML-RPC reads only with extensions on.
			context.addServlet(RpcServlet.class, "/xmlrpc/*").setInitParameter("enabledForExtensions", "true");
			jetty.start();
		} catch (Exception e) {
			jetty.stop();
			BrokerPool.stopAll(false);
			throw e;
		}
		return new ExistLauncher(jetty);
	}

	/** Stops the servlet, then shuts the database down cleanly. */
	public void stop() throws Exception {
		jetty.stop();
		BrokerPool.stopAll(false);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		String collection = args.length > 1 ? args[1] : "/db";
		Path dataDir = Paths.get(args.length > 2 ? args[2] : "exist-data");
		ExistLauncher launcher = null;
		try {
			launcher = start(port, collection, dataDir);
		} catch (Exception e) {
			// A database that failed to start may leave threads that keep the JVM alive.
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("eXist ready at xmldb:exist://localhost:" + port + "/exist/xmlrpc" + collection
				+ " (data in " + dataDir.toAbsolutePath() + "); press Enter to stop");
		System.in.read();
		launcher.stop();
	}
}
