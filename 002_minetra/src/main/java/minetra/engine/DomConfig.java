package minetra.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A DOM configuration: a table of named parameters, each served by a {@link Feature}. Boolean
 * parameters are packed as bits in one int (the configuration settings), which a document stores;
 * each parameter name has a fixed bit, so the settings of one configuration can be applied to
 * another. The schema type is packed in two further bits. The error handler and the resource
 * resolver are kept by the configuration object itself.
 */
public abstract class DomConfig implements DOMConfiguration {

    /** The boolean parameters that are packed in the settings; the index is the bit. */
    private static final String[] SETTING_NAMES = {
        "cdata-sections", "check-character-normalization", "comments", "datatype-normalization",
        "element-content-whitespace", "entities", "namespaces", "namespace-declarations",
        "normalize-characters", "split-cdata-sections", "validate", "validate-if-schema",
        "well-formed", "ignore-unknown-character-denormalizations", "charset-overrides-xml-encoding",
        "disallow-doctype", "supported-media-types-only", "discard-default-content",
        "format-pretty-print", "xml-declaration", "minetra-ignore-catalog", "minetra-psvi",
        "minetra-store-schema", "minetra-store-schema-only-internal-subset",
        "minetra-sync-features", "minetra-parameter-entities"
    };

    /** The schema types, stored as 1 + index in the two bits above the boolean settings. */
    private static final String[] SCHEMA_TYPES = {
        "http://www.w3.org/2001/XMLSchema", "http://www.w3.org/TR/REC-xml",
        "http://relaxng.org/ns/structure/1.0"
    };

    /**
     * 26 names, so the schema type takes bits 26 and 27 and the settings use 28 bits. The settings
     * must stay positive, since finishDocument treats any value below 1 as never set. Names may
     * only be appended, and at most three more, or the mask reaches the sign bit. Reordering moves
     * the bits that documents already store.
     */
    private static final int SCHEMA_TYPE_SHIFT = SETTING_NAMES.length;

    /**
     * 3 << 26 is 0x0C000000.
     */
    private static final int SCHEMA_TYPE_MASK = 3 << SCHEMA_TYPE_SHIFT;

    private final Map<String, Object> objectValues = new HashMap<String, Object>();

    private final Map<String, Boolean> transientValues = new HashMap<String, Boolean>();

    /** The parameters this configuration recognizes, by name. */
    public abstract Map<String, Feature> getFeatures();

    public abstract int getConfigurationSettings();

    public abstract void setConfigurationSettings(int settings);

    public abstract Catalog getCatalog();

    public abstract void setSchemaLocation(String schemaLocation);

    public abstract String getSchemaLocation();

    /** The system id relative locations resolve against; a configuration has none of its own. */
    public String getSystemId() {
        // Null means relative locations have no base here.
        return null;
    }

    /**
     * The no-namespace and the namespace schema locations of the document configured; a
     * configuration not tied to a document names none.
     */
    public String[] getSchemaLocations() {
        // A new array of two nulls on every call, so callers may fill it.
        return new String[2];
    }

    // ------------------------------------------
    // DOMConfiguration
    // ------------------------------------------

    public void setParameter(String name, Object value) throws DOMException {
        Feature feature = getFeature(name);
        // Checking first guarantees that setValue sees a value of the expected type, so its casts
        // cannot fail.
        if (!feature.isSupported(this, value)) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Parameter " + name + " cannot be set to " + value);
        }
        feature.setValue(this, value);
    }

    public Object getParameter(String name) throws DOMException {
        return getFeature(name).getValue(this);
    }

    public boolean canSetParameter(String name, Object value) {
        Feature feature = getFeatures().get(name.toLowerCase());
        return feature != null && feature.isSupported(this, value);
    }

    public DOMStringList getParameterNames() {
        // A copy taken now, in the map's iteration order, which is insertion order for
        // defaultFeatures. Features added later are not listed. Its contains compares exactly,
        // while parameter lookup lowercases.
        final List<String> names = new ArrayList<String>(getFeatures().keySet());
        return new DOMStringList() {
            public String item(int index) {
                // Out-of-range indexes give null rather than throwing.
                return index >= 0 && index < names.size() ? names.get(index) : null;
            }

            public int getLength() {
                return names.size();
            }

            public boolean contains(String str) {
                return names.contains(str);
            }
        };
    }

    /** The value of a boolean parameter. */
    public boolean getBoolean(String name) {
        // A parameter whose value is not Boolean.TRUE, including null, reads as false; unknown
        // names still throw.
        return Boolean.TRUE.equals(getParameter(name));
    }

    /** Sets the boolean parameters from packed settings, as another configuration packed them. */
    public void applySettings(int settings) {
        for (Feature feature : getFeatures().values()) {
            int mask = maskOf(feature.getName());
            // Only names with a fixed bit are taken from the packed settings; a feature given its
            // own bit under another name is skipped. Non-settable features are skipped because
            // setParameter would throw for a value other than their default.
            if (mask != 0 && feature.isSettable()) {
                setParameter(feature.getName(), Boolean.valueOf((settings & mask) != 0));
            }
        }
        // A code of 0 leaves the current schema type as it is; applying settings never clears it.
        if ((settings & SCHEMA_TYPE_MASK) != 0 && getFeatures().containsKey("schema-type")) {
            setParameter("schema-type", schemaTypeOf(settings));
        }
    }

    private Feature getFeature(String name) {
        // Lookup lowercases the name, so feature map keys must be lowercase. Null and unknown
        // names give NOT_FOUND_ERR.
        Feature feature = name == null ? null : getFeatures().get(name.toLowerCase());
        if (feature == null) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Unknown parameter: " + name);
        }
        return feature;
    }

    // ------------------------------------------
    // FEATURE MAPS
    // ------------------------------------------

    /** The parameters every configuration shares, with their defaults; a document has these. */
    public static Map<String, Feature> defaultFeatures() {
        Map<String, Feature> features = new LinkedHashMap<String, Feature>();
        addFeature(features, "cdata-sections", true, true, 0);
        addFeature(features, "check-character-normalization", false, false, 0);
        addFeature(features, "comments", true, true, 0);
        addFeature(features, "datatype-normalization", false, true, 0);
        addFeature(features, "element-content-whitespace", true, true, 0);
        addFeature(features, "entities", true, true, 0);
        addFeature(features, "namespaces", true, true, 0);
        addFeature(features, "namespace-declarations", true, true, 0);
        addFeature(features, "normalize-characters", false, false, 0);
        addFeature(features, "split-cdata-sections", true, true, 0);
        addFeature(features, "validate", false, true, 0);
        addFeature(features, "validate-if-schema", false, true, 0);
        addFeature(features, "well-formed", true, true, 0);
        addFeature(features, "minetra-ignore-catalog", false, true, 0);
        addFeature(features, "minetra-psvi", false, true, 0);
        addFeature(features, "minetra-store-schema", true, true, 0);
        addFeature(features, "error-handler", new ObjectFeature("error-handler", DOMErrorHandler.class));
        addFeature(features, "resource-resolver", new ObjectFeature("resource-resolver", LSResourceResolver.class));
        addFeature(features, "schema-location", new SchemaLocationFeature());
        addFeature(features, "schema-type", new SchemaTypeFeature());
        return features;
    }

    public static void addFeature(Map<String, Feature> features, String name, Feature feature) {
        features.put(name, feature);
    }

    /**
     * Adds a boolean parameter packed in the given bit; 0 takes the fixed bit of its name.
     */
    public static void addFeature(Map<String, Feature> features, String name, boolean defaultValue,
            boolean settable, int bit) {
        // The last argument is used as the mask itself, so pass 1 << n, not n. For a name outside
        // SETTING_NAMES with 0 given, the mask is 0: the parameter always reads false and setting
        // it changes nothing.
        features.put(name, new BooleanFeature(name, defaultValue, settable, bit != 0 ? bit : maskOf(name)));
    }

    public static void addBooleanFeature(Map<String, Feature> features, String name,
            boolean defaultValue, boolean settable, int bit) {
        addFeature(features, name, defaultValue, settable, bit);
    }

    /** Packs the defaults of the given parameters. */
    public static int toSettings(Map<String, Feature> features) {
        int settings = 0;
        for (Feature feature : features.values()) {
            // Only boolean features contribute bits; other features return 0, so the schema type
            // defaults to none.
            settings |= feature.getDefaultValue();
        }
        return settings;
    }

    /** The bit of a boolean parameter in the packed settings, or 0 if it is not packed. */
    public static int maskOf(String name) {
        for (int i = 0; i < SETTING_NAMES.length; i++) {
            if (SETTING_NAMES[i].equals(name)) {
                return 1 << i;
            }
        }
        return 0;
    }

    private static String schemaTypeOf(int settings) {
        // Example: RELAX NG is stored as code 3, so (3 << 26) >>> 26 gives 3, which selects
        // SCHEMA_TYPES[2]. Code 0 means no schema type and gives null.
        int index = (settings & SCHEMA_TYPE_MASK) >>> SCHEMA_TYPE_SHIFT;
        return index == 0 ? null : SCHEMA_TYPES[index - 1];
    }

    // ------------------------------------------
    // DOCUMENT SETTINGS
    // ------------------------------------------

    /** Whether a document holds no schema properties (PSVI) for its nodes. */
    public static boolean isEmpty(DocumentNode document) {
        // True whenever the psvi bit is clear, whatever the other settings hold.
        return !DocumentConfiguration.hasSetting(document, maskOf("minetra-psvi"));
    }

    /**
     * Called when a document is complete: a document whose settings were never set gets the
     * defaults stored, so it keeps them; with overwrite the defaults replace the current settings.
     */
    public static void finishDocument(DocumentNode document, boolean overwrite) {
        // A stored value of 0 (every boolean false and no schema type) cannot be told apart from
        // never set, so it is replaced by the defaults. The defaults always include true bits, so
        // toSettings never returns 0 here.
        if (overwrite || document.getConfigurationSettings() < 1) {
            document.setConfigurationSettings(toSettings(defaultFeatures()));
        }
    }

    // ------------------------------------------
    // FEATURES
    // ------------------------------------------

    /** One parameter of a configuration. */
    public abstract static class Feature {
        private final String name;
        private final boolean settable;

        public Feature(String name, boolean settable) {
            this.name = name;
            this.settable = settable;
        }

        public String getName() {
            return name;
        }

        public boolean isSettable() {
            return settable;
        }

        public abstract boolean isSupported(DomConfig config, Object value);

        public abstract Object getValue(DomConfig config);

        public abstract void setValue(DomConfig config, Object value);

        /** The bits this parameter sets in the packed defaults. */
        public int getDefaultValue() {
            return 0;
        }
    }

    /** A boolean parameter packed in the configuration settings. */
    public static class BooleanFeature extends Feature {
        private final boolean defaultValue;
        private final int mask;

        public BooleanFeature(String name, boolean settable) {
            this(name, false, settable, maskOf(name));
        }

        public BooleanFeature(String name, boolean defaultValue, boolean settable, int mask) {
            super(name, settable);
            this.defaultValue = defaultValue;
            this.mask = mask;
        }

        /** Any boolean if settable, else only the default. */
        @Override
        public boolean isSupported(DomConfig config, Object value) {
            // Only the default value is accepted when the parameter is not settable.
            return value instanceof Boolean && (isSettable() || ((Boolean) value).booleanValue() == defaultValue);
        }

        @Override
        public Object getValue(DomConfig config) {
            return Boolean.valueOf((config.getConfigurationSettings() & mask) != 0);
        }

        @Override
        public void setValue(DomConfig config, Object value) {
            // This is a read-modify-write of the whole settings, so only this parameter's bit
            // changes.
            int settings = config.getConfigurationSettings();
            config.setConfigurationSettings(((Boolean) value).booleanValue() ? settings | mask : settings & ~mask);
        }

        @Override
        public int getDefaultValue() {
            return defaultValue ? mask : 0;
        }
    }

    /** A boolean parameter kept by the configuration object only, not in the settings. */
    public static class TransientBooleanFeature extends Feature {
        private final boolean defaultValue;

        public TransientBooleanFeature(String name, boolean defaultValue, boolean settable) {
            super(name, settable);
            this.defaultValue = defaultValue;
        }

        @Override
        public boolean isSupported(DomConfig config, Object value) {
            return value instanceof Boolean && (isSettable() || ((Boolean) value).booleanValue() == defaultValue);
        }

        @Override
        public Object getValue(DomConfig config) {
            // Values are kept per configuration object; a document's packed settings never carry
            // them.
            Boolean value = config.transientValues.get(getName());
            return value != null ? value : Boolean.valueOf(defaultValue);
        }

        @Override
        public void setValue(DomConfig config, Object value) {
            applyCanonicalForm(config, value);
        }

        /** Stores the value; subclasses first apply what the value implies for other parameters. */
        public void applyCanonicalForm(DomConfig config, Object value) {
            config.transientValues.put(getName(), (Boolean) value);
        }
    }

    /** An object parameter kept by the configuration object; null unsets it. */
    private static final class ObjectFeature extends Feature {
        private final Class<?> type;

        ObjectFeature(String name, Class<?> type) {
            super(name, true);
            this.type = type;
        }

        @Override
        public boolean isSupported(DomConfig config, Object value) {
            return value == null || type.isInstance(value);
        }

        @Override
        public Object getValue(DomConfig config) {
            return config.objectValues.get(getName());
        }

        @Override
        public void setValue(DomConfig config, Object value) {
            // Setting null stores a null entry, which reads the same as never set.
            config.objectValues.put(getName(), value);
        }
    }

    private static final class SchemaLocationFeature extends Feature {
        SchemaLocationFeature() {
            super("schema-location", true);
        }

        @Override
        public boolean isSupported(DomConfig config, Object value) {
            return value == null || value instanceof String;
        }

        @Override
        public Object getValue(DomConfig config) {
            return config.getSchemaLocation();
        }

        @Override
        public void setValue(DomConfig config, Object value) {
            config.setSchemaLocation((String) value);
        }
    }

    /** The schema type, packed in two bits of the settings. */
    private static final class SchemaTypeFeature extends Feature {
        SchemaTypeFeature() {
            super("schema-type", true);
        }

        @Override
        public boolean isSupported(DomConfig config, Object value) {
            // Only the three names in SCHEMA_TYPES, or null, are accepted. Any other string cannot
            // be encoded in the two bits.
            return value == null || value instanceof String && indexOf((String) value) >= 0;
        }

        @Override
        public Object getValue(DomConfig config) {
            return schemaTypeOf(config.getConfigurationSettings());
        }

        @Override
        public void setValue(DomConfig config, Object value) {
            int code = value == null ? 0 : indexOf((String) value) + 1;
            // Both schema bits are cleared first; OR-ing code 1 over a stored code 2 would
            // otherwise give 3, a different schema type.
            int settings = config.getConfigurationSettings() & ~SCHEMA_TYPE_MASK;
            config.setConfigurationSettings(settings | (code << SCHEMA_TYPE_SHIFT));
        }

        private static int indexOf(String schemaType) {
            for (int i = 0; i < SCHEMA_TYPES.length; i++) {
                if (SCHEMA_TYPES[i].equals(schemaType)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
