package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * This class is used to register properties that are used by MineTra. It is a
 * singleton.
 *
 */
public final class DatabaseConfig extends Properties {

	/**
	 * The singleton instance.
	 */
	private static DatabaseConfig instance = null;

	public static void reset() {
		// The next access builds a fresh instance with only the defaults.
		instance = null;
	}

	/**
	 * Accessor to the single instance of this class.
	 */
	private static DatabaseConfig getInstance() {
		// Lazy creation here has no synchronization.
		if (instance == null) {
			instance = new DatabaseConfig();
		}
		return instance;
	}

	/**
	 * Private constructor to avoid multiple instances.
	 */
	private DatabaseConfig() {
		setDefaults();
	}

	/**
	 * Set the defaults of this properties list.
	 */
	public void setDefaults() {
		put("com.minetra.core.defaultdatabase", "MinetraDatabase.bootstrap");
		put("com.minetra.core.administrator", "Administrator");
		put("com.minetra.core.superusername", "superuser");
		put("com.minetra.core.defaultownerauthority", "7");
		put("com.minetra.core.defaultgroupauthority", "7");
		put("com.minetra.core.defaultotherauthority", "7");
		put("com.minetra.core.parser.storeEntities", "true");
		put("com.minetra.index.fti.xhiveftiengine",
				"com.minetra.index.fti.lucene.MinetraLuceneFTIEngine");
	}

	/**
	 * Load the static database properties list etc. from the named file. All
	 * exceptions are translated to a MineTraException.
	 */
	public static void load(String bootStrapFileName) {
		try {
			// The loaded file overrides the defaults key by key; the stream is not closed here.
			getInstance().load(
					new BufferedInputStream(new FileInputStream(bootStrapFileName)));
		} catch (Exception e) {
			// make sure that we keep no junk...
			DatabaseConfig.reset();
			throw new MinetraException(MinetraException.EXCEPTION_READING_PROPERTIES, e);
		}
	}

	/**
	 * Get the named property. If the property has not been set, an
	 * MinetraException is thrown.
	 */
	public static String getRequired(String key) {
		String value = getInstance().getProperty(key);
		if (value == null) {
			throw new MinetraException(MinetraException.MISSING_PROPERTY_VALUE, key);
		}
		return value;
	}

	/**
	 * Get the named property as a String. If the property has not been set,
	 * an MinetraException is thrown.
	 */
	public static String getString(String propertyName) {
		return getRequired(propertyName);
	}

	/**
	 * Get the named property as an integer. If the property has not been set,
	 * or cannot be parsed as an integer, an MinetraException is thrown.
	 */
	public static int getInt(String propertyName) {
		String value = getRequired(propertyName);
		// property has a value, parse it as an integer
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			Object[] parameters = { value, propertyName };
			throw new MinetraException(MinetraException.NO_INTEGER_PROPERTY_VALUE, nfe,
					parameters);
		}
	}

	/**
	 * Get the named property as an boolean. If the property has not been set,
	 * an MinetraException is thrown.
	 */
	public static boolean getBoolean(String propertyName) {
		// Any value other than "true" in any letter case reads as false; only a missing key
		// throws.
		return Boolean.valueOf(getRequired(propertyName));
	}

	/**
	 * Determine the filename of the database from the properties settings. The
	 * properties used for this computation are <TT>com.minetra.core.databasepath</TT>
	 * and <TT>com.minetra.core.defaultdatabase</TT>. The return value is the name
	 * of the database.
	 */
	public static String getDatabasePath() {
		// com.minetra.core.databasepath has no default, so this throws unless it was loaded or set.
		String fdPrefix = getString("com.minetra.core.databasepath");
		String defDB = getString("com.minetra.core.defaultdatabase");
		// get the platform separator
		String sep = System.getProperty("file.separator");
		String os = System.getProperty("os.name");
		if (os == null)
			os = "WINDOWS";
		// A backslash is chosen only when file.separator is missing and the OS name starts with
		// WINDOWS; in every other case, including a set separator, "/" is used.
		if (sep == null && os.toUpperCase(Locale.ENGLISH).startsWith("WINDOWS"))
			sep = "\\";
		else
			sep = "/";
		StringBuilder result = new StringBuilder();
		result.append(fdPrefix);
		result.append(sep);
		result.append(defDB);
		return result.toString();
	}

	/**
	 * Arbitrary String property setting. It just sets the property in the
	 * database property set.
	 */
	public static void setStringProperty(String propertyName, String value) {
		getInstance().setProperty(propertyName, value);
	}
}
