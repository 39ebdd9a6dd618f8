/*
 * Builds a database and its segments from an XML clustering configuration. The configuration is
 * parsed with schema validation from a file, a URL, an InputSource or a default on the classpath.
 * After parsing, buildDatabase creates the database through the federation, using the segment
 * whose id is "default", and adds that segment's file entries. createSegments then creates every
 * other segment, temporary or not, together with its files. Progress messages go to the optional
 * PrintStream, and all parser reports are collected and thrown together as one exception.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DatabaseConfigLoader {
   /**
    * Destination for progress messages; null turns them off.
    */
   private PrintStream out;

   public DatabaseConfigLoader(PrintStream out) {
      this.out = out;
   }

   /**
    * A null configFile selects the default configuration from the classpath.
    */
   public MinetraDatabaseIf createDatabaseFromFile(MinetraFederationIf federation, String databaseName, String adminPwd, String configFile) throws SAXException, IOException {
      Document configDocument = parseConfigFile(configFile);
      return this.createDatabaseFromDocument(federation, databaseName, adminPwd, configDocument);
   }

   /**
    * buildDatabase creates the database, so it has to run before createSegments, which adds the
    * remaining segments to that database.
    */
   private MinetraDatabaseIf createDatabaseFromDocument(MinetraFederationIf federation, String databaseName, String adminPwd, Document configDocument) {
      MinetraDatabaseIf database = this.buildDatabase(federation, configDocument, databaseName, adminPwd);
      this.createSegments(database, configDocument);
      return database;
   }

   public MinetraDatabaseIf createDatabaseFromSource(MinetraFederationIf federation, String databaseName, String adminPwd, InputSource configSource) throws SAXException, IOException {
      // A null source falls back to the classpath default through createDatabaseFromFile.
      if (configSource == null) {
         return this.createDatabaseFromFile(federation, databaseName, adminPwd, (String)null);
      } else {
         Document configDocument = parseDocument(configSource);
         return this.createDatabaseFromDocument(federation, databaseName, adminPwd, configDocument);
      }
   }

   private void verboseMessage(String message) {
      if (this.out != null) {
         this.out.println(message);
      }

   }

   /**
    * Scans every segment element for id "default". If several match, the last one's settings are
    * used. If none matches, the database is created with a null path and a max size of 0, and no
    * files are added.
    */
   private MinetraDatabaseIf buildDatabase(MinetraFederationIf federation, Document configDocument, String databaseName, String adminPwd) {
      NodeList nl = configDocument.getElementsByTagName("segment");
      Element defaultSegmentElement = null;
      String path = null;
      long maxSize = 0L;

      int i;
      Element element;
      String id;
      for(i = 0; i < nl.getLength(); ++i) {
         element = (Element)nl.item(i);
         id = element.getAttribute("id");
         if (id.equals("default")) {
            defaultSegmentElement = element;
            path = element.getAttribute("path");
            // An empty path attribute becomes null, so no explicit path is passed on.
            if ("".equals(path)) {
               path = null;
            }

            // Long.parseLong throws NumberFormatException when max-size is absent or not a number.
            maxSize = Long.parseLong(element.getAttribute("max-size"));
            boolean temporary = this.isTemporary(element);
            if (temporary) {
               throw new MinetraException(MinetraException.INVALID_PARAMETER, "default segment cannot be temporary");
            }
         }
      }

      this.verboseMessage("Creating segment default");
      this.logSegmentSettings(path, maxSize);
      MinetraDatabaseIf database = federation.createDatabase(databaseName, adminPwd, path, maxSize);
      MinetraSegmentIf defaultSegment = database.getDefaultSegment();
      // getElementsByTagName also finds file elements nested at any depth below the segment.
      if (defaultSegmentElement != null) {
         nl = defaultSegmentElement.getElementsByTagName("file");

         for(i = 0; i < nl.getLength(); ++i) {
            element = (Element)nl.item(i);
            this.addSegmentFile(defaultSegment, element);
         }
      }

      return database;
   }

   /**
    * Example: path "db" with maxSize 0 prints "\t- path = db" and then "\t- max size = 0
    * (unlimited)".
    */
   private void logSegmentSettings(String path, long maxSize) {
      this.verboseMessage("Creating database file");
      if (path != null) {
         this.verboseMessage("\t- path = " + path);
      }

      this.verboseMessage("\t- max size = " + maxSize + (maxSize == 0L ? " (unlimited)" : ""));
   }

   /**
    * Reads the attributes again only for logging. An empty path is printed here, because it is not
    * turned into null.
    */
   private void logFileSettings(Element element) {
      String path = element.getAttribute("path");
      long maxSize = Long.parseLong(element.getAttribute("max-size"));
      this.logSegmentSettings(path, maxSize);
   }

   /**
    * Adds one file to the segment. An empty path attribute is passed as null.
    */
   private void addSegmentFile(MinetraSegmentIf segment, Element element) {
      this.logFileSettings(element);
      String filePath = element.getAttribute("path");
      if ("".equals(filePath)) {
         filePath = null;
      }

      long fileMaxSize = Long.parseLong(element.getAttribute("max-size"));
      segment.addFile(filePath, fileMaxSize);
   }

   /**
    * Second pass over the same segment elements; it skips "default", which buildDatabase has
    * already created.
    */
   private void createSegments(MinetraDatabaseIf database, Document configDocument) {
      NodeList nl = configDocument.getElementsByTagName("segment");

      for(int i = 0; i < nl.getLength(); ++i) {
         Element element = (Element)nl.item(i);
         String id = element.getAttribute("id");
         if (!id.equals("default")) {
            String path = element.getAttribute("path");
            if ("".equals(path)) {
               path = null;
            }

            long maxSize = Long.parseLong(element.getAttribute("max-size"));
            boolean temporary = this.isTemporary(element);
            this.verboseMessage("Creating segment : " + id);
            this.logFileSettings(element);
            MinetraSegmentIf segment;
            // Only non-default segments can reach this branch as temporary, since buildDatabase
            // rejects a temporary default segment.
            if (temporary) {
               segment = database.createTemporaryDataSegment(id, path, maxSize);
            } else {
               segment = database.createSegment(id, path, maxSize);
            }

            NodeList nl2 = element.getElementsByTagName("file");

            for(int j = 0; j < nl2.getLength(); ++j) {
               Element fileElement = (Element)nl2.item(j);
               this.addSegmentFile(segment, fileElement);
            }
         }
      }

   }

   /**
    * Only the values "true" and "1" count as temporary; any other value, or no attribute, means
    * false.
    */
   private boolean isTemporary(Element element) {
      String value = element.getAttribute("temporary");
      return "true".equals(value) || "1".equals(value);
   }

   /**
    * A null location selects the classpath default. A path naming an existing file is turned into
    * a file URL; any other string is used as the system id as it stands.
    */
   public static Document parseConfigFile(String configFileLocation) throws SAXException, IOException {
      InputSource is = null;
      if (configFileLocation == null) {
         is = defaultConfigSource();
      } else {
         try {
            File configFile = new File(configFileLocation);
            if (configFile.exists()) {
               configFileLocation = configFile.toURL().toString();
            }
         } catch (MalformedURLException e) {
         }

         is = new InputSource(configFileLocation);
      }

      try {
         return parseDocument(is);
      } catch (ClusterConfigException configException) {
         throw configException;
      }
   }

   /**
    * Runs a validating parse. Every error, fatal error and warning sent to the handler is
    * collected, and once parse returns, a non-empty list is thrown as a ClusterConfigException.
    */
   public static Document parseDocument(InputSource is) throws SAXException, IOException {
      List<SAXParseException> errors = new ArrayList();
      DOMParser parser = new DOMParser();
      parser.setErrorHandler(new ErrorHandler() {
         public void error(SAXParseException e) {
            errors.add(e);
         }

         public void fatalError(SAXParseException e) {
            errors.add(e);
         }

         public void warning(SAXParseException e) {
            errors.add(e);
         }
      });
      // With deferred node expansion off, the full DOM is built during parse.
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      // Turns on validation, namespaces and full XML Schema checking, and turns off loading of
      // external general and parameter entities.
      parser.setFeature("http://xml.org/sax/features/validation", true);
      parser.setFeature("http://xml.org/sax/features/namespaces", true);
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/validation/schema", true);
      parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);
      // Documents without a schema location are validated against minetra-clustering.xsd, which
      // the resolver below maps to the classpath copy.
      parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", "minetra-clustering.xsd");
      parser.setEntityResolver(new EntityResolver() {
         public InputSource resolveEntity(String publicId, String systemId) {
            // Any system id containing the schema name gets the classpath schema. Returning null
            // for other ids leaves them to the parser's default resolution.
            return systemId.indexOf("minetra-clustering.xsd") != -1 ? DatabaseConfigLoader.schemaSource() : null;
         }
      });
      parser.parse(is);
      // A warning alone is enough to reject the configuration.
      if (errors.size() > 0) {
         throw new ClusterConfigException(errors);
      } else {
         return parser.getDocument();
      }
   }

   /**
    * A missing classpath resource raises a MinetraException instead of returning null.
    */
   private static InputSource loadResource(String resourceName) {
      InputStream is = DatabaseConfigLoader.class.getResourceAsStream(resourceName);
      if (is == null) {
         throw new MinetraException(MinetraException.INTERNAL_ERROR, "Could not find resource " + resourceName);
      } else {
         return new InputSource(is);
      }
   }

   private static InputSource defaultSchemaSource() {
      InputSource source = loadResource("/com/minetra/util/minetra-clustering.xsd");
      // Setting the system id gives the schema stream a base location for any relative references
      // inside it.
      source.setSystemId("/com/minetra/util/minetra-clustering.xsd");
      return source;
   }

   private static InputSource defaultConfigSource() {
      return loadResource("/com/minetra/util/default-clustering.xml");
   }

   public static InputSource schemaSource() {
      return defaultSchemaSource();
   }
}
