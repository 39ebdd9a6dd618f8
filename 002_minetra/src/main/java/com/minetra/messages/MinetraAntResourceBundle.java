/*
 * Supplies the Ant task messages as a ListResourceBundle with string keys. Integer message codes
 * become keys through asString, while the type words below are keyed by their own upper-case text.
 * HandleException loads this bundle by this class's name and looks a code up through asString. It
 * passes the text through MessageFormat only when it has parameters. Codes and table rows must
 * stay in step, because a code with no row makes getString throw MissingResourceException.
 */
package com.minetra.messages;

import java.util.ListResourceBundle;

/**
 * Resourcebundle for ant tasks messages
 */
public class MinetraAntResourceBundle extends ListResourceBundle {

	/**
	 * Codes 100 to 103 map to one header line and three indented "name: {0}" lines; the leading
	 * spaces are part of the text and appear in the output.
	 */
	public static final int CREATED_FEDERATION = 100;
	public static final int BOOTSTRAP = 101;
	public static final int PAGESIZE = 102;
	public static final int LOGDIR = 103;


	// code for exception
	public static final int SUPPLY_BOOTSTRAP = 200;
	public static final int SUPPLY_LICENSEKEY = 201;
	public static final int SUPPLY_PASSWORD = 202;
	/**
	 * Codes from 20000 up hold patterns with up to four placeholders, {0} to {3}. Callers must
	 * pass at least as many arguments as the pattern names, since MessageFormat prints a missing
	 * index as the literal {n}.
	 */
	public static final int ATTRIBUTE_UNSET = 20000;
	public static final int CREATED = 20001;
	public static final int CREATED_AT = 20002;
	public static final int DELETED = 20003;
	public static final int DELETED_FROM = 20004;
	public static final int	DOESNT_EXIST = 20005;
	public static final int DOESNT_EXIST_AT = 20006;
	public static final int EXISTS = 20007;
	public static final int EXISTS_AT = 20008;
	public static final int WRITING_AT = 20009;
	public static final int ATTRIBUTE_UNSUPPORTED_VALUE = 20010;

	/* start basic types for messages*/
	public static final String FEDERATION = "FEDERATION";
	/**
	 * These type words are keys in their own right: getString(DATABASE) looks up "DATABASE" and
	 * returns "database", with no asString step. Their letters cannot collide with the all-digit
	 * code keys.
	 */
	public static final String DATABASE = "DATABASE";
	public static final String LIBRARY = "LIBRARY";
	public static final String INDEX = "INDEX";
	public static final String DIRECTORY = "DIRECTORY";
	public static final String USER = "USER";
	public static final String GROUP = "GROUP";
	/* end basic types for messages*/

	// codes for minetra objects ant
	public static final int DATABASE_FEDERATION_MIXED = 20150;
	public static final int FEDERATION_DATABASE_UNSET = 20151;
	public static final int FEDERATION_UPDATED = 20152;
	public static final int FEDERATION_EXISTS = 20153;
	public static final int REPLICA_REGISTERED = 20154;
	public static final int REPLICA_UNREGISTERED = 20155;
	public static final int CLOSING_THE_DRIVER = 20156;
	/**
	 * The two variants differ only in whether a third argument, {2}, is printed as the options.
	 */
	public static final int INDEX_ADDED_2ARGS = 20201;
	public static final int INDEX_ADDED_3ARGS = 20202;
	public static final int LIBRARY_ADDED_PARENT = 20250;
	public static final int LIBRARY_ADDED_NAME_PARENT = 20251;
	public static final int LIBRARY_EXISTS = 20252;
	public static final int LIBRARY_DOESNT_EXIST = 20253;
	public static final int LIBRARY_DELETED = 20254;
	public static final int LIBRARY_NOT_FOUND = 20255;
	public static final int LIBRARYCHILD_NOT_FOUND = 20256;

	// code for exceptions
	public static final int IO_ERROR = 20301;
	/**
	 * HandleException.ant maps a FileNotFoundException to 20302 and any other IOException to
	 * 20301, because it tests the subclass first; a SAXException maps to 20303.
	 */
	public static final int FILE_NOT_FOUND = 20302;
	public static final int SAX_ERROR = 20303;

	// code for file
	public static final int FILE_EXISTS = 20400;

	// various codes for uses in ant
	public static final int CLOSING_SESSION = 20500;
	public static final int RESTORING_DATABASE = 20501;
	public static final int BACKINUP_DATABASE = 20502;
	public static final int FEDERATION_REPLICATED = 20503;
	public static final int DOCUMENT_IS_NEWER = 20504;
	public static final int PARSING_DOCUMENT = 20505;
	public static final int UPLOADING_BLOB = 20506;
	public static final int SERIALIZING = 20507;
	public static final int DESERIALIZING_LIBRARY = 20508;
	public static final int DESERIALIZING_DATABASE_ROOT = 20509;

	public static final int LI_TOTAL_PAGES = 20600;

	/**
	 * Each row is {key, pattern}, and keys must stay distinct, since a repeated key leaves only
	 * one of its patterns reachable. Patterns go through MessageFormat whenever parameters are
	 * given, so a literal single quote must be written as two. Example: FILE_NOT_FOUND is 20302,
	 * and asString gives "20302". Formatting that row with {"build.xml"} yields "Task execution
	 * has failed because it did not find file: build.xml".
	 */
	public static final Object[][] messageTable = {
			{ FEDERATION, "federation" },
			{ DATABASE, "database" },
			{ LIBRARY, "library" },
			{ INDEX, "index" },
			{ DIRECTORY, "directory" },
			{ USER, "user" },
			{ GROUP, "group" },
			{ asString(CREATED_FEDERATION), "Created federation:" },
			{ asString(BOOTSTRAP), "  bootstrap: {0}" },
			{ asString(PAGESIZE), "  pagesize: {0}" },
			{ asString(LOGDIR), "    logdir: {0}" },
			{ asString(SUPPLY_BOOTSTRAP), "please supply a bootstrap file" },
			{ asString(SUPPLY_LICENSEKEY), "please supply a licensekey" },
			{ asString(SUPPLY_PASSWORD), "please supply a superuser password" },
			{ asString(ATTRIBUTE_UNSET), "The attribute \"{0}\" is required, and cannot be empty!"},
			{ asString(CREATED), "Created {0} with name {1}" },
			{ asString(CREATED_AT), "Created {0} with name {1}" },
			{ asString(DELETED), "Deleted {0} {1}" },
			{ asString(DELETED_FROM), "Deleted {0} {1} from {2} {3}" },
			{ asString(EXISTS), "The {0} {1} exists" },
			{ asString(EXISTS_AT), "The {0} {1} exists at {2} {3}" },
			{ asString(DOESNT_EXIST), "The {0} {1} does not exist" },
			{ asString(DOESNT_EXIST_AT), "The {0} {1} does not exist at {2} {3}" },
			{ asString(WRITING_AT), "Writing {0} at {1}" },
			{ asString(ATTRIBUTE_UNSUPPORTED_VALUE), "Attribute {0} was set to an unsupported value ({1})"},
			{ asString(DATABASE_FEDERATION_MIXED), "Database and Federation cannot be mixed as nested elements"},
			{ asString(FEDERATION_DATABASE_UNSET), "You must set at least one federation or database"},
			{ asString(FEDERATION_EXISTS), "Federation at {0} already exists, nothing to do."},
			{ asString(FEDERATION_UPDATED), "Updated licensekey"},
			{ asString(REPLICA_REGISTERED), "Registering replicator {0}"},
			{ asString(REPLICA_UNREGISTERED), "Unregistering replicator {0} from federation with bootstrap file {1}"},
			{ asString(CLOSING_THE_DRIVER), "Closing the X-Hive Federation driver"},
			{ asString(INDEX_ADDED_2ARGS), "Added {0} with name {1}"},
			{ asString(INDEX_ADDED_3ARGS), "Added {0} with name {1}, and options {2}"},
			{ asString(LIBRARY_ADDED_NAME_PARENT), "Created library with {0} under parent {1}"},
			{ asString(LIBRARY_ADDED_PARENT), "Created library under parent {0}"},
			{ asString(LIBRARY_EXISTS), "Library {0} under parent {1} already exists"},
			{ asString(LIBRARY_DOESNT_EXIST), "Library {0} under parent {1} does not exist"},
			{ asString(LIBRARY_DELETED), "Library {0} under parent {1} was deleted"},
			{ asString(LIBRARY_NOT_FOUND), "No library was found at path \"{0}\"" },
			{ asString(LIBRARYCHILD_NOT_FOUND), "No librarychild found at the path {0}" },
			{ asString(IO_ERROR), "Task execution has failed due to an IO Error: {0}" },
			{ asString(FILE_NOT_FOUND), "Task execution has failed because it did not find file: {0}" },
			{ asString(SAX_ERROR), "There is a SAX problem with the file: {0}" },
			{ asString(FILE_EXISTS), "File {0} already exists" },
			{ asString(CLOSING_SESSION), "Closing driver session" },
			{ asString(RESTORING_DATABASE), "Restoring database to bootstrap file {0}" },
			{ asString(BACKINUP_DATABASE), "Backing up database from {0} to {1}" },
			{ asString(FEDERATION_REPLICATED), "Federation fully replicated into file {0}" },
			{ asString(DOCUMENT_IS_NEWER), "Document with name {0} is newer or the same in library {1}" },
			{ asString(PARSING_DOCUMENT), "Parsing file {0} into library {1}" },
			{ asString(UPLOADING_BLOB), "Uploading file {0} into library {1} as BLOB" },
			{ asString(SERIALIZING), "Serializing {0}" },
			{ asString(DESERIALIZING_LIBRARY), "Deserializing library {0}" },
			{ asString(DESERIALIZING_DATABASE_ROOT), "Deserializing root library of {0}" },
			{ asString(LI_TOTAL_PAGES), "Total Pages: {0}" }
	};

	/**
	 * Returns messageTable itself rather than a copy; ListResourceBundle builds its key lookup
	 * from these rows.
	 */
	@Override
	public Object[][] getContents() {
		return messageTable;
	}

	/**
	 * Get string representation of message code
	 *
	 * @param messageCode
	 * @return string representation of messageCode
	 */
	public static String asString(int messageCode) {
		// Gives the decimal form of a code, e.g. 20303 becomes "20303". Both the table and
		// HandleException build their keys through this method, so rows and lookups use the same
		// key format.
		return String.valueOf(messageCode);
	}

}
