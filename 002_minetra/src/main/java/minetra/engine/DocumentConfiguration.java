/*
 * Exposes a DOM-style configuration whose settings bitmask, catalog and schema locations all live
 * on a DocumentNode, so every configuration over the same document sees the same state. A stored
 * bitmask below 1 counts as unset and is replaced by the default feature bits, both on
 * construction and in the static setSetting helper.
 */
package minetra.engine;

import java.util.Map;

public final class DocumentConfiguration extends DomConfig {

    private static final Map<String, Feature> FEATURES = defaultFeatures();

    private DocumentNode document;

    /**
     * Creates a configuration backed by the given document.
     * 
     * @param ownerDoc
     *            the document holding the configuration settings.
     */
    public DocumentConfiguration(DocumentNode ownerDoc) {
        document = ownerDoc;
        if (getConfigurationSettings() < 1) {
            setConfigurationSettings(toSettings(FEATURES));
        }
    }

    @Override
    public Map<String, Feature> getFeatures() {
        return FEATURES;
    }

    /**
     * Some utility functions
     */
    public static boolean hasSetting(DocumentNode doc, int setting) {
        return ((doc.getConfigurationSettings() & setting) != 0);
    }

    public static void setSetting(DocumentNode doc, int setting,
        boolean state) {
        int oldSettings = doc.getConfigurationSettings();
        if (oldSettings < 1) {
            oldSettings = toSettings(FEATURES);
        }
        // Returns early when the tested bits already match state, so nothing is written. For a
        // mask with several bits, the test is true if any one of them is set.
        if (((oldSettings & setting) != 0) == state) {
            return;
        }
        // Example: old 0b0101 with setting 0b0010 and state true gives 0b0111. State false applied
        // to 0b0111 gives 0b0101 again.
        int newSettings = state ? oldSettings | setting : oldSettings
            & ~setting;
        doc.setConfigurationSettings(newSettings);
    }

    @Override
    public Catalog getCatalog() {
        return document.getCatalog();
    }

    @Override
    public int getConfigurationSettings() {
        return document.getConfigurationSettings();
    }

    @Override
    public void setConfigurationSettings(int configurationSettings) {
        document.setConfigurationSettings(configurationSettings);
    }

    @Override
    public void setSchemaLocation(String schemaLocation) {
        document.setSchemaLocation(schemaLocation);
    }

    @Override
    public String getSchemaLocation() {
        return document.getSchemaLocation();
    }

    @Override
    public String[] getSchemaLocations() {
        return SchemaLocations.readSchemaLocations(document.getDocumentElement());
    }

    
    
}
