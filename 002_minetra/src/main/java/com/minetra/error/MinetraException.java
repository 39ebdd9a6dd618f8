package com.minetra.error;

import java.util.ResourceBundle;

/** MinetraException covers all database and connector exceptions.
  */
public class MinetraException extends MinetraExceptionBase {


    /**
     * The bundle is loaded once, during class initialisation. If MinetraExceptionResources cannot be
     * found, getBundle throws there and this class fails to load.
     */
    static private final java.util.ResourceBundle messageBundle =
        java.util.ResourceBundle.getBundle(MinetraExceptionResources.class.getName());
    /**
     * getSimpleMessage looks up keys in this bundle by the decimal code, e.g. "100" for
     * INVALID_PARAMETER.
     */
    @Override
    public java.util.ResourceBundle getResourceBundle() { return messageBundle; }

    /** Generic internal error, should NEVER happen. */
    static public final int INTERNAL_ERROR = 2;

    //java.dom.DOMException errors:
    /** Invalid, non-escaped or illegal usage of parameter. */
    static public final int INVALID_PARAMETER = 100;

    /** User aborted transaction because lock was not granted. */
    static public final int LOCK_NOT_GRANTED = 101;

    /** Kernel: given node is being managed by another federation. */
    static public final int ACCESS_DENIED = 102;

    /** Kernel found a dead weak node. */
    static public final int OBJECT_DEAD = 104;

    /** The database is configured in "strict" mode, but application invoked illegal method. */
    static public final int INVALID_USE = 105;

    /** Name already exists in this parent. */
    static public final int NAME_ALREADY_EXISTS = 106;

    /** Name contains illegal characters. */
    static public final int ILLEGAL_NAME = 108;

    /** Application invoked method on an object after it was closed. */
    static public final int OBJECT_CLOSED = 111;

    // Initialization

    /** Exception during deserialization. */
    static public final int SERIALIZED_FORMAT_ERROR = 200;

    /** Someone has tried to start the driver
     * when the previous driver already exists. Use .close() first.
    */
    static public final int FEDERATION_ALREADY_OPEN = 300;

    /** Invalid license for this edition. */
    static public final int INVALID_LICENSE = 301;

    /** Attempt to perform action which is only allowed during (or prior to) client/server connection. */
    static public final int NOT_CONNECTED = 302;

    /** Authentication failed during connection. */
    static public final int AUTHENTICATION_ERROR = 304;

    /** The client is already connected, and this exception
     * is thrown whenever a second connection is made. */
    static public final int ALREADY_CONNECTED = 312;


    /** Admin tried to connect to a database */
    static public final int SUPERUSER_CANT_CONNECT_TO_DATABASE = 313;

    // Federation Transactions

    /** Exception thrown when trying to commit or abort, when no active transaction exists in that thread. */
    static public final int NO_TRANSACTION_ACTIVE = 400;

    /** The specified thread is not joined in this transaction. There is no active transaction in the current thread. */
    static public final int CURRENT_THREAD_NOT_JOINED = 407;

    /** A transaction is already started for this thread. */
    static public final int TRANSACTION_STILL_ACTIVE = 408;

    /** A transaction is already started for this thread. */
    static public final int SESSION_ALREADY_JOINED = 409;

    // Management
    /** A database with this name already exists in the federation. */
    static public final int DATABASE_EXISTS = 450;

    /** Database does not exist. */
    static public final int DATABASE_NOT_FOUND = 451;

    /** A federation with this name could not be found. */
    static public final int FEDERATION_NOT_FOUND = 452;

    /** An older version of the database is running and its schema differs from that of your application. */
    static public final int INCORRECT_FEDERATION_SCHEMA = 453;

    // User Management

    /** A group with this name already exists in the federation. */
    static public final int GROUP_ALREADY_EXISTS = 501;

    /** Ordinary users can not modify their own authority. */
    static public final int AUTHORITY_MODIFICATION_NOT_ALLOWED = 503;

    // Query

    /** Exception thrown during deserialization of an object. */
    static public final int PARSE_ERROR = 900;

    /** File not found
     */
    static public final int FILE_NOT_FOUND = 902;

    /** Exception thrown during parsing of a query. */
    static public final int QUERY_PARSE_ERROR = 1001;

    /** A query was issued with incorrect context (wrong document).
     * A query can only be issued with a database node as the context. */
    static public final int INVALID_CONTEXT = 1003;

    /** Exception thrown during execution of a query. */
    static public final int QUERY_EXECUTE_ERROR = 1007;

    /** Invalid Resource Access. */
    static public final int INVALID_ROOT_ERROR = 1010;

    /** Subresource Access error. */
    static public final int SUB_RESOURCE_ERROR = 1012;

    /** Prefix Error. */
    static public final int PREFIX_ERROR = 1013;

    /** Invalid Path. Thrown when trying to compute the relative path between nodes under different documents. */
    static public final int INVALID_PATH = 1015;


    // Security

    /** Illegal Password given when creating a user. */
    static public final int PASSWORD_ERROR = 1100;

    /** The passwords given do not match. */
    static public final int PASSWORD_DOESNT_MATCH = 1101;

    /** The user tries to delete one of the created administrators. AdministratorDeletionException. */
    static public final int ADMINISTRATOR_DELETION_ERROR = 1103;

    // Foundation Classes
    /** FoundationFactory: user class not found. */
    static public final int USER_CLASS_NOT_FOUND = 1201;

    /** FoundationFactory: user class could not be instantiated. */
    static public final int USER_CLASS_INSTANTIATION_FAILED = 1202;

    /** FoundationFactory: user class is now allowed. */
    static public final int USER_CLASS_ILLEGAL_ACCESS = 1203;

    // Index
    /** Trying to create an index with a name that already exists. */
    static public final int INDEX_ALREADY_EXISTS = 1808;

    /** Trying to create an DatabaseIndex in a non-database resource like a VirtualResource. */
    static public final int INDEX_NOT_ALLOWED = 1809;

    /** This operation is not supported on a DbListIndex. */
    static public final int INDEX_LIST_NOT_SUPPORTED = 1810;

    /** The number of child nodes of the indexed element is larger than one. */
    static public final int ELEMENT_CHILD_NUMBER_ERROR = 1811;

    /** The child node of the indexed element is not a text node. */
    static public final int ELEMENT_CHILD_TYPE_ERROR = 1812;

    /** Trying to create an index with an incorrect indexdefinition. */
    static public final int INDEX_DEFINITION_ERROR = 1813;

    /** Use of illegal name in index definition. */
    static public final int ELEMENT_NAMES_ERROR = 1814;

    /** The key value stored in an index is too large to cope with. */
    static public final int INDEX_KEY_TOO_LARGE = 1820;

    /** Trying to add the same key twice to an non-dupl key index. */

    static public final int DUPLICATE_KEY = 1822;


    // Data Import & Export
    /** Error during connection to JDBC database.
     * Invalid given driver or invalid connection URL. */
    static public final int  JDBC_CONNECT_ERROR = 2000;

    /** Error during loading of a schema file into the database. */
    static public final int  LOAD_ERROR = 2004;

    /** Error caused by a non-jdbc input. */
    static public final int  INVALID_INPUT_ERROR = 2005;

    /** Error during saving of a schema file from the database to the client. */
    static public final int  IO_ERROR = 2006;

    /** Error during loading of a schema file into the database. */
    static public final int  FILE_NOT_FOUND_ERROR = 2007;

    /** XSLT related exception */
    static public final int TRANSFORM_EXCEPTION = 2100;

    /** Using a variablereference for a variable you didn't use
      * */
    static public final int CATALOG_INCORRECT_VARIABLE = 2204;
    /**
     * The codes below have no javadoc but still need to be public static final int with uppercase
     * names. getMessageConstant finds a code's name only through such fields.
     */
    static public final int CATALOG_CANNOT_REMOVE = 2205;
    static public final int CATALOG_NOT_PRESENT = 2206;
    static public final int CATALOG_ALREADY_PRESENT = 2207;
    static public final int CATALOG_UNREACHABLE_FROM_DOCUMENT = 2209;



    /**
     * Codes are not kept in numeric order, and this one sits in the same thousand as the server
     * codes. Only uniqueness across all constants matters, since two fields with one value make
     * the reported name depend on reflection order.
     */
    static public final int BOOTSTRAP_FILE_ERROR = 8000;
    static public final int NO_BOOTSTRAP_DEFINED = 2300;
    static public final int EXCEPTION_READING_PROPERTIES = 2301;
    static public final int MISSING_PROPERTY_VALUE = 2302;
    static public final int ILLEGAL_PROPERTY_VALUE = 2306;
    /**
     * This is declared after 2306, but declaration order has no effect on lookup.
     */
    static public final int NO_INTEGER_PROPERTY_VALUE = 2303;
    static public final int NO_FLOAT_PROPERTY_VALUE = 2304;

    //DOM extension errors:
    /** Invalid location, i.e. node in remote document or attribute/text/namespace
     * Denoted by a http:// URL or filePath (cannot go up/down from "/"|filePath )*/
    static public final int LOCATION_ERROR = 2900;

    /** X-Link extension: the node that started the linking action is not an Element. */
    static public final int XLINK_WRONG_NODE_TYPE = 2901;

    /** Xlink Roundtrip error */
    static public final int XLINK_ROUNDTRIP_ERROR = 2902;

    /** Xlink document not found error */
    static public final int XLINK_DOCUMENT_NOT_FOUND = 2903;

    //DOMImplementation Level 3 implementation errors:
    /** The call to addSemanticModel is invalid, because this
     * implementation of the DOM has chosen an alternative, XSLT based
     * engine to do validation, and the EntityReferences have already
     * been evaluated. To allow for successful validation using the
     * semantic model.
     * <ul>
     * <li>Move the call to addSemanticModel() to before the call to the parser,
     * for example to obtain a DOM Document object.</li>
     * <li>Use the DOMBuilderIF (additions to the DOM API) to parse the
     * new model object, instead of using an externally configured DOMParser.</li>
     * </ul>
     */
    static public final int AS_UNSUPPORTED_METHOD = 3002;
    /**
     * Codes without a bundle entry still format as the constant name alone, because
     * getSimpleMessage returns null for them.
     */
    static public final int AS_ACTIVATE_INTERNAL_SUBSET = 3003;
    static public final int AS_ACTIVATE_NOTYETADDED_MODEL = 3004;
    /** This model cannot be activated as default model, because there are errors in the model.
     */
    static public final int AS_DEFAULT_MODEL_ERROR = 3008;

    /** Error thrown in the DOM Level 3 LS implementation
     */
    static public final int LS_WRITE_ERROR = 3010;
    /**
     * When adding a code, also add a bundle entry keyed by its decimal value, or getMessage shows
     * just the constant name.
     */
    static public final int LS_ERROR = 3011;
    static public final int NORMALIZE_DOCUMENT_ERROR = 3020;

    /**
     * Each value here must stay distinct from every other int constant visible through getFields,
     * including NO_MESSAGE_AVAILABLE (0).
     */
    static public final int SCHEMA_NOT_FOUND = 3021;
    static public final int SCHEMA_LOCATION_ERROR = 3022;


    /** Error occurs when invoking destructive methods in a versionable folder
     */
    static public final int FORMAT_EXCEPTION = 3200;

    // START JAVA AUTHORIZATION SERVICE

    /** General Java Authorization error code
     */
    static public final int NO_GROUP_OF_USER = 3600;

    // START XQUERY ERRORS
    /** Resulttype in the Expression does not match the functions resulttype.
     */
    static public final int INVALID_RESULT_TYPE = 3800;

    /** The given integer-value does not exist.
     */
    static public final int INVALID_AUTHORITYVALUE = 3801;

    // XQuery access: error code = 39xx.
    /** XQuery access: internal error, should never happen. */
    static public final int XQUERY_INTERNAL_ERROR = 3900;

    /** XQuery access: error thrown during parsing of the application-supplied XQuery expression. */
    static public final int XQUERY_PARSE_ERROR = 3901;

    /** XQuery access: an error value was returned by the XQuery code. */
    static public final int XQUERY_ERROR_VALUE = 3902;

    /** XQuery access: a unknown function is called in the XQuery code. */
    static public final int XQUERY_UNKNOWN_FUNCTION = 3903;

    /** XQuery access: an unsupported function is called in the XQuery code. */
    static public final int XQUERY_UNSUPPORTED = 3904;

    /** XQuery access: an illegal operation is called in the XQuery code. */
    static public final int XQUERY_OPERATION_NOT_ALLOWED = 3905;

    // END XQUERY ERRORS

    // Full Text Search
    /** Thrown when Full TExt Search is used with a query that does not conform to these rules. */
    static public final int FTS_QUERY_PARSE_ERROR = 4001;

    // VersionManagment
    static public final int VERSION_CHECKED_OUT = 5000;
    /**
     * The version codes form a contiguous run from 5000 to 5005. A new version code should not
     * reuse a value already taken elsewhere.
     */
    static public final int VERSION_NOT_CHECKED_OUT = 5001;
    static public final int VERSION_ACCESS_DENIED = 5002;
    static public final int VERSION_LABEL_ALREADY_EXISTS = 5003;
    static public final int VERSION_CHECKED_OUT_BY_OTHER_USER = 5004;
    static public final int WRONG_DOMIMPLEMENTATION_CHECKIN = 5005;

    // Lucene
    static public final int LUCENE_ERROR = 6000;

    /**
     * This shares the 6xxx block with LUCENE_ERROR. Each value is its own bundle key, so there is
     * no grouping by prefix.
     */
    static public final int LUCENE_MISSING_INDEX_DIRECTORY = 6001;

    static public final int LUCENE_QUERY_SYNTAX_ERROR = 6002;

    static public final int LUCENE_INDEX_DIRECTORY_LOCKED = 6003;

    static public final int LUCENE_INDEX_DIR_READONLY = 6004;

    /**
     * This value lies in the 7xxx block next to the segment codes, not beside the other size or
     * file-count limits.
     */
    static public final int MAX_FILESIZE_REACHED = 7002;

    // Segments
    /** Illegal interaction with unknown segment */
    static public final int SEGMENT_ID_EXISTS = 7006;
    /**
     * The segment codes continue the numbering from SEGMENT_ID_EXISTS and must not collide with
     * MAX_FILESIZE_REACHED.
     */
    static public final int SEGMENT_ID_UNKNOWN = 7007;
    static public final int SEGMENT_NOT_EMPTY = 7008;
    static public final int SEGMENT_TEMPORARY = 7009;

    // Server and rest
    static public final int SERVER_TERMINATED = 8001;
    /**
     * The server codes run from 8001 upward. 8000 is already taken by BOOTSTRAP_FILE_ERROR.
     */
    static public final int DRIVER_ALREADY_INITIALIZED = 8002;
    static public final int DRIVER_NOT_INITIALIZED = 8003;
    static public final int DATABASE_IN_USE = 8004;
    static public final int TRANSACTION_READONLY = 8005;
    static public final int BACKUP_IN_PROGRESS = 8006;
    static public final int SESSION_TERMINATED = 8007;
    static public final int TRANSACTION_ROLLBACK_ONLY = 8008;
    static public final int FEDERATION_READONLY = 8009;
    static public final int MAX_NUMBER_OF_FILES_REACHED = 8010;
    static public final int INTERRUPTED = 8011;

    /** Constructor */
    public MinetraException(final int code) {
        // With no parameters, the bundle text is returned without MessageFormat. Placeholders such
        // as {0} stay literal and quotes are not unescaped.
        super(code);
    }

    /** Constructor.
     * @param parameter Parameter inserted into the message */
    public MinetraException(final int code, final Object parameter) {
        // The single parameter is wrapped into a one-element array and fills {0}. Even a null
        // parameter triggers formatting, and MessageFormat prints it as "null".
        super(code, parameter);
    }

    /** Constructor.
     * @param parameters Array of parameters inserted into the message */
    public MinetraException(final int code, final Object[] parameters) {
        // The array is kept as given, not copied. Element i fills placeholder {i}.
        super(code, parameters);
    }

    /** Constructor.
     * @param wrappedException An exception that caused this exception to be thrown */
    public MinetraException(final int code, final Throwable wrappedException) {
        // The cause becomes getCause(), and getMessage appends its message after ", Original
        // message: ".
        super(code, wrappedException);
    }

    /** Constructor.
     * @param wrappedException An exception that caused this exception to be thrown
     * @param parameter Parameter inserted into the message */
    public MinetraException(final int code, final Throwable wrappedException, final Object parameter) {
        // This carries both a cause and a {0} parameter. The cause is set first, through the cause
        // constructor.
        super(code, wrappedException, parameter);
    }

} //public class MinetraException extends MinetraExceptionBase
