/*
 * Supplies a language-specific table of error message patterns, keyed by numeric error code, to
 * the bundle base class through getContents. Each row pairs a key built by asString from a code
 * with a pattern whose {0} and {1} slots take the parameters of the exception raised with that
 * code. The rows are grouped by subsystem and not sorted, so 2306 sits before 2303, and the
 * X-Query codes 3900 to 3905 follow the Lucene codes. Many codes map to the bare pattern {0},
 * which makes the message exactly the single parameter the exception carries. To add an error,
 * append a row with an unused code.
 */
package com.minetra.error;

/**
 * <p>
 * The class MinetraExceptionResources contains the look-ups for the
 * exception messages to be displayed. These look-ups are language-specific.
 * </p>
 */
public class MinetraExceptionResources extends MinetraExceptionResourceBundle {

    /**
     * Returns the static table itself, not a copy, so every instance of this bundle hands out the
     * same array, and a caller that changes a row changes it for all of them. No key appears twice
     * in the table. Each code used by the XQuery exceptions in this package has a row here: 3900
     * internal, 3901 parse, 3902 error, 3903 unknown function, 3904 unsupported, 3905 security and
     * 4001 full text parse. All of these but 4001 use the bare {0} pattern, so the caller's text
     * passes through unchanged.
     */
    @Override
    public Object[][] getContents() {
        // The field is declared further down, but it is a static initializer, so it is filled when
        // the class is initialised, before any instance can call this method. Parameter order
        // differs between rows: 2306 takes the property name in {0} and the illegal value in {1},
        // while 2303 and 2304 take the value in {0} and the name in {1}. In 108 the apostrophe is
        // doubled, which is how the pattern syntax prints a single quote. For 101 the lock
        // exception passes Long.toHexString of the id, so lock id 255 reaches {0} as ff.
        return errorMessages;
    }

    /**
     * <p>
     * The error messages, keyed by error code.
     * </p>
     */
    private static final Object[][] errorMessages = {
            {asString(2),
            "{0}"},
            /*
             * General errors
             */
            {asString(100),
            "{0}"},
            {asString(101),
            "Lock not granted on lock id {0}"},
            {asString(102),
            "You don't have the correct access level for this operation"},
            {asString(104),
            "Attempted operation on dead object of class {0}"},
            {asString(106),
            "{0}"},
            {asString(108),
            "Name can''t have \"/\" or \"#\", nor start with \"id:\": {0}"},
            {asString(111),
            "Attempted operation on closed object of class {0}"},
            /*
             * Database Model Interface errors
             */
            {asString(300),
            "Federation {0} is already opened"},
            {asString(301),
            "{0}"},
            {asString(312),
            "Already connected to {0}"},
            {asString(313),
            "Super user is not allowed to connect to a database"},
            {asString(407),
            "Transaction should be joined with the active thread"},
            {asString(408),
            "This operation can only be done if the transaction is closed"},
            {asString(450),
            "Database with name {0} already exists"},
            {asString(451),
            "Database with name {0} does not exist"},
            {asString(452),
            "Federation {0} not found"},
            {asString(453),
            "Incorrect federation schema, expected {0}, was {1}"},

            /*
             * Person errors
             */
            {asString(501),
            "{0}"},
            {asString(503),
            "Modification of authority properties of groups or users is not possible"},

            /*
             * LibraryElement errors
             */
            {asString(1808),
            "Only one index of this type allowed in context"},
            {asString(1809),
            "Index type is not allowed on this context"},
            {asString(1810),
            "Indexlists are only supported on libraries and documents"},
            {asString(1811),
            "The indexed element in index {0} can only have one child node"},
            {asString(1812),
            "The indexed element can only have childnodes of type text or cdata section"},
            {asString(1813),
            "{0}"},
            {asString(1814),
            "At least one element name should be defined"},

            /*
             * LibraryElement set errors
             */
            {asString(1820),
            "{0}, maximum size is {1}"},
            {asString(1822),
            "Duplicate key in unique index: {0}"},

            /*
             * XmlInputStream errors
             */
            {asString(900),
            "{0}"},
            {asString(902),
            "Could not find file or resolve URL {0}"},
            {asString(1001),
            "{0}"},

            /*
             * XPointerResult errors
             */
            {asString(1012),
            "Sub-resource error in XPointer Query"},
            {asString(1013),
            "Prefix {0} is not bound to a namespace URI"},
            {asString(1015),
            "The path {0} is invalid because of step {1}"},

            /*
             * Secure errors
             */
            {asString(1100),
            "Invalid password, passwords cannot be null"},
            {asString(1101),
            "Invalid password, entered password does not match with stored password"},
            {asString(1103),
            "The Administrator cannot be deleted"},

            /*
             * Catalog errors
             */
            {asString(2204),
            "Non-catalog item, or catalog item from incorrect catalog, cannot be processed in this catalog"},
            {asString(2205),
            "You cannot remove the catalog from the root-library"},
            {asString(2206),
            "There is no catalog available on this library"},
            {asString(2207),
            "There is already a catalog on this library"},
            {asString(2209),
            "The catalog of the ASModel you are trying to link to is not in scope for the library the document is in"},
            /*
             * Configurable errors
             */
            {asString(2300),
            "No bootstrap file defined"},
            {asString(2302),
            "Missing value for property with name : {0}"},
            {asString(2306),
            "Illegal property value ({1}) for property {0}"},
            {asString(2303),
            "Value {0} of property with name {1} is not an integer"},
            {asString(2304),
            "Value {0} of property with name {1} is not a float"},

            /*
             * MasterLink errors
             */
            {asString(2900),
            "Libraries and Documents must have names"},
            {asString(2901),
            "Node must be an X-Hive/DB node"},
            {asString(2902),
            "Embedded links roundtrip"},
            /*
             * DiskError errors
             */
            {asString(2903),
            "The document is not found in both database and file system {0}"},

            /*
             * Writer errors 
             */

            {asString(3010),
            "An error occured during writing of the node, see stacktrace for details"},
            {asString(3011),
            "{0}"},

            /*
             * Abstract Schema errors
             */
            {asString(3002),
            "This method of the Abstract Schema subspec is not yet supported"},
            {asString(3003),
            "You may not activate internal subsets, as they are document specific"},
            {asString(3004),
            "You may not activate a content model that has not been added to a catalog yet, use addASModel first"},
            {asString(3008),
            "Only default DTD models are supported"},
            {asString(3020),
            "Normalize document error: {0}"},
            {asString(3021),
            "No grammar or location found of schema with location {0}"},
            {asString(3022),
            "{0}"},

            /*
             * Deploy/LibraryAdministrationTask errors
             */
            {asString(3600),
            "{0} is no group of user {1}"},
            /*
             * QueryService errors
             */
            {asString(3800),
            "The result value requested is not valid for this query result"},
            {asString(3801),
            "{0}"},

            /* 
             * Version errors
             */
            {asString(5000),
            "The version with id {0} is already checked out by the user with name {1}"},
            {asString(5001),
            "This version is not checked out, so checking in is not possible"},
            {asString(5002),
            "This document is versioned and can only be changed through a versioning operation"},
            {asString(5003),
            "The label \"{0}\" already exists in this versionspace"},
            {asString(5004),
            "This version transaction can only be aborted by user {0} or the administrator"},
            {asString(5005),
            "Only checkin of Minetra DOMImplementation is allowed"},
            /*
             * Lucene errors
             */
            {asString(6000),
            "Generic Lucene error, check message: {0}"},
            {asString(6001),
            "Index directory {0} does not exist"},
            {asString(6002),
            "The provided query is not syntactically correct"},
            {asString(6003),
            "The index in directory {0} is currently locked by another indexing process"},
            {asString(6004),
            "The index directory {0} cannot be written"},
            /*
             * X-Query errors
             */
            {asString(3900),
            "{0}"},
            {asString(3901),
            "{0}"},
            {asString(3902),
            "{0}"},
            {asString(3903),
            "{0}"},
            {asString(3904),
            "{0}"},
            {asString(3905),
            "{0}"},
            {asString(4001),
            "Full text search query parse error in query: {0}"},
            /*
             * Segment errors
             */
            {asString(7006),
            "Segment with id {0} already exists"},
            {asString(7007),
            "Segment with id {0} is unknown"},
            {asString(7008),
            "Segment {0} is not empty"},
            {asString(7009),
            "Segment {0} is a temporary data segment"},
            /*
             * server startup errors
             */
            {asString(8000),
            "Error in bootstrap file: {0}"},
            {asString(8001),
            "The server has terminated"},
            {asString(8004),
            "Database {0} is used by an open transaction"},
    };
}
