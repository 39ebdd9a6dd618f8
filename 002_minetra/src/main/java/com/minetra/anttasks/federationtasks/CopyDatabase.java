/*
 * Copies one database of a federation into a new database that it creates. The task checks that
 * the source exists and the destination does not, reads the source's XML configuration as
 * administrator, and then runs two stream transfers. The first transfer moves the users; its
 * receiving side first creates the destination from that configuration as super user. The second
 * transfer moves the root library. Each transfer pairs a Serial subclass that opens its own driver
 * session and writes to a stream with one that opens a session on the destination and reads from a
 * stream.
 */
package com.minetra.anttasks.federationtasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StreamConnector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import minetra.engine.DatabaseConfig;

/**
 * Ant task to copy the contents of a database to a new database.
 * 
 * This task can serialise the contents of a database including all users,
 * libraries and documents.
 * 
 */
public class CopyDatabase extends FederationTask {
    // name of the destination database
    private String destination;

    // super user password
    private String suPassword;

    /**
     * Required; used by openSession to reconnect with super user rights and by SerialInputUsers to
     * create the destination database.
     */
    public void setSuPassword(String suPwd) {
        suPassword = suPwd;
    }

    public String getSuPassword() {
        return suPassword;
    }

    private String sourcePassword;

    /**
     * Administrator password of the source database. It is also passed as adminPassword to both
     * input sides, so it becomes the administrator password of the created destination.
     */
    public void setSourcepassword(String sourcepassword) {
        this.sourcePassword = sourcepassword;
    }

    public String getSourcepassword() {
        return sourcePassword;
    }

    /**
     * Must name a database that does not yet exist; both openSession and createDatabaseFromInput
     * refuse an existing one.
     */
    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Read from DatabaseConfig once, when the class loads. The super user connects with no
     * database named, while the administrator connects into the source or the destination.
     */
    private static final String superUserName = DatabaseConfig
            .getString("com.minetra.core.superusername");

    private static final String administratorName = DatabaseConfig
            .getString("com.minetra.core.administrator");

    /**
     * Also used by the inner Serial classes, since they are non-static inner classes of this task.
     */
    public Logger logger = Logger.getLogger(Serial.class.getName());

    // Serializes a DOM document to a string, or returns null on failure
    private static String xmlToString(Document node) {
        try {
            // Use the document as transformation source
            Source source = new DOMSource(node);
 
            // Create string writer
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
 
            // Create and setup transformer
            TransformerFactory factory = TransformerFactory.newInstance();
            // A Transformer built without a stylesheet copies the DOM unchanged, so the writer
            // ends up holding the document's XML text.
            Transformer transformer = factory.newTransformer();
 
            // Output to string writer
            transformer.transform(source, result);
            return stringWriter.getBuffer().toString();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        // Reached only after a transformer failure, whose stack trace is printed instead of
        // rethrown.
        return null;
    }

    /**
     * Creates the destination database from the configuration of the source
     * database and copies the users and the root library into it.
     * 
     * {@inheritDoc}
     */
    @Override
    public void minetraFederationExecute(Database database) {

        // All three settings are checked first, ahead of any session work.
        require(getDestination(), "destination");

        require(getSuPassword(), "supassword");
        require(getSourcepassword(), "sourcepassword");
        logger.fine("Source: " + getName() +
                "     destination: " + getDestination());

        // The returned session is connected as administrator to the source database, with a
        // transaction begun.
        MinetraSessionIf session = openSession();

        MinetraDatabaseIf db = session.getDatabase();
        Document doc = db.getConfigurationFile();
        // The configuration is captured as text while the source session is open; step 1 later
        // builds the destination from this reader through an InputSource.
        StringReader is = new StringReader(xmlToString(doc));

    	// The task's own session is finished here, because each Serial side opens its own driver
    	// session.
    	session.commit();
        session.disconnect();
        
        //1. copy users
    	StreamConnector.Output output =
                new SerialOutputUsers(getName(), sourcePassword);
        // Constructing the input does not connect. Its connect(), called from setUp, first creates
        // the destination from the configuration and then logs in as administrator with
        // sourcePassword.
        StreamConnector.Input input =
                new SerialInputUsers(getDestination(), sourcePassword,
                        superUserName, getSuPassword(), new InputSource(is));
        try 
        {
        	
			// An IOException stops the task here, before step 2.
			StreamConnector.connect(output, input);
			
		} 
        catch (IOException e) 
		{
			throw new BuildException(e);
		}
      
        logger.fine("Done copying users."); 
   	
        //2. copy database
    	output = new SerialOutputDB(getName(), sourcePassword);
    	// Step 2 relies on the destination created in step 1; SerialInputDB overrides connect so
    	// that it only logs in and does not create the database again.
    	input = new SerialInputDB(getDestination(), sourcePassword);
    	try {
			StreamConnector.connect(output, input);
		} catch (IOException e) {
			throw new BuildException(e);
		}
    	 logger.fine("Done copying DB.");
    }

    
    /**
     * The existence checks run only when the task's session is already connected; otherwise the
     * method goes straight to the administrator login on the source.
     */
    private MinetraSessionIf openSession() {
        // open connection
        MinetraSessionIf session = getSession();
        if (session.isConnected()) {
            // A connected session with no user is treated as already having super user rights, so
            // it is not reconnected.
            boolean superuser = session.getUser() == null;

            // disconnect to enter new database, and reconnect with super user
            // privileges
            if (!superuser) {
                session.commit();
                session.disconnect();
                session.connect(superUserName, getSuPassword(), null);
                session.begin();
            }

            // controle database destination /source
            MinetraFederationIf federation = session.getFederation();
            if (!federation.hasDatabase(getName()))
                throw new BuildException(new MinetraException(MinetraException.DATABASE_NOT_FOUND, getName()));
            if (federation.hasDatabase(getDestination()))
                throw new BuildException(new MinetraException(MinetraException.DATABASE_EXISTS, getDestination()));

            // The super user session is ended because the next connect targets the source database
            // as administrator.
            session.commit();
            session.disconnect();
        }

        
        session.connect(administratorName, sourcePassword, getName());
        session.begin();
        return session;
    }

    
    

	
    /**
     * Shared life cycle for each side of a transfer: setUp opens a fresh driver session and calls
     * the subclass connect, run does the transfer, and close commits and disconnects.
     */
    public abstract class Serial {
        public String databaseName;
        public String adminPassword;

        public MinetraSessionIf session;
        public MinetraDatabaseIf database;

        public Serial(String databaseName, String adminPassword) {
            this.databaseName = databaseName;
            this.adminPassword = adminPassword;
        }

        public void setUp() {
            MinetraDriverIf driver = MinetraDriverFactory.getDriver();
            // init runs only when the driver reports that it is not yet initialised.
            if (!driver.isInitialized())
                driver.init(1024);

            logger.fine("creating session");
            session = driver.createSession();
            logger.finer("connecting");
            connect();
            
            // A transaction is begun only if connect left none open.
            if (!session.isOpen())
                session.begin();
            
            database = session.getDatabase();
            logger.finer("connected to " + databaseName);
        }

        public abstract void connect();

        public void close() {
            // Calling close before setUp is a build error.
            if (session == null)
                throw new BuildException("Session should be open");
            // An open transaction is committed before disconnecting, so the transferred data is
            // kept.
            if (session.isOpen()) {
                logger.fine("Session is open... will close it.");
                session.commit();
            }
            if (session.isConnected()) {
                logger.fine("session is connected... trying to disconnect");
            	session.disconnect();
           
            }
        }

    }
    

    
    public class SerialOutputUsers extends Serial implements StreamConnector.Output {
        public SerialOutputUsers(String databaseName, String adminPassword) {
            super(databaseName, adminPassword);
        }

        
        /**
         * Serializes the users of the database to an output stream.
         * 
         * {@inheritDoc}
         */
        public void run(OutputStream output) throws IOException {
            setUp();
            logger.fine("serialing users...");
            // Users are written as the source administrator; the stream is not closed here.
            database.serializeUsers(output);

            close();
        }

        @Override
        public void connect() {
            logger.fine(administratorName + " " + databaseName);
        	// Connects as the administrator of the source database named in databaseName.
        	session.connect(administratorName, adminPassword, databaseName);
        }
        
    }
    

    
    /**
     * Reuses the administrator connect of SerialOutputUsers but serializes the root library
     * instead of the users.
     */
    public class SerialOutputDB extends SerialOutputUsers {
        public SerialOutputDB(String databaseName, String adminPassword) {
            super(databaseName, adminPassword);
        }

        /**
         * Serializes all nodes of the database to an output stream.
         * 
         * {@inheritDoc}
         */
        @Override
        public void run(OutputStream output) throws IOException {
            setUp();
         // serialize database
            database.getRoot().serialize(output);

            close();
        }
    }
    
    public class SerialInputUsers extends Serial implements
            StreamConnector.Input {

        /**
         * Shadows the outer superUserName constant inside this class; CopyDatabase passes that
         * same constant in.
         */
        private String superUserName;

        private String superPassword;

        private InputSource inputSource;

        public SerialInputUsers(String databaseName, String adminPassword,
                String su, String suPwd, InputSource inpSource) {
            super(databaseName, adminPassword);
            superUserName = su;
            superPassword = suPwd;
            inputSource = inpSource;
        }

        public void run(InputStream input) throws IOException {
            setUp();
            logger.fine("deserializing users");
            // Reads the users that SerialOutputUsers wrote into the destination database.
            database.deserializeUsers(new BufferedInputStream(input));
            
            // The input stream is closed after deserialization and before the session is
            // committed.
            input.close();

            close();
        }


		@Override
		public void connect() {
			// Creation must come first, because the administrator login that follows targets the
			// database created here.
			this.createDatabaseFromInput();
	        session.connect(administratorName, adminPassword, databaseName);
		}
        
        // connects as the super user and creates the destination database
        private void createDatabaseFromInput() 
        {
            // No database is named, so the super user works at federation level in order to create
            // a database.
            session.connect(superUserName, superPassword, null);
            session.begin();

            MinetraFederationIf federation = session.getFederation();
            // An existing destination raises MinetraException rather than BuildException.
            if (federation.hasDatabase(databaseName))
                throw new MinetraException(MinetraException.DATABASE_EXISTS, databaseName);
            try 
            {
                logger.finer(databaseName);
                // A SAXException or IOException stops the task here: the super user session is
                // rolled back and disconnected, and there is no administrator connect.
                federation.createDatabaseWithInputSource(databaseName, adminPassword, inputSource,
                        System.out);
            } 
            catch (SAXException e) 
            {
                session.rollback();
                session.disconnect();
                throw new BuildException(e);
            } 
            catch (IOException e) 
            {
                session.rollback();
                session.disconnect();
                throw new BuildException(e);
            }
            // On success the super user session is committed and disconnected, which frees the
            // session for the administrator connect in connect().
            session.commit();
            session.disconnect();
        }
    }

    public class SerialInputDB extends SerialInputUsers {
        
        public SerialInputDB(String databaseName, String adminPassword) {
            // The null super user name, password and input source are never read, because connect
            // is overridden and createDatabaseFromInput is not called.
            super(databaseName, adminPassword, null, null, null);
        }

        @Override
        public void run(InputStream input) throws IOException {
            setUp();
            // Fills the destination's root library from the stream that SerialOutputDB wrote.
            database.deserializeRootLibrary(new BufferedInputStream(input));
            close();
        }
        
        @Override
        public void connect() {
        	
            session.connect(administratorName, adminPassword, databaseName);
        }

    }

}
