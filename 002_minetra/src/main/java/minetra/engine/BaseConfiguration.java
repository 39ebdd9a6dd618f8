/*
 * Holds the state behind a DomConfig: an int of configuration settings, a schema location, and the
 * CatalogDOMImplementation that getCatalog delegates to. getSystemId always returns null.
 */
package minetra.engine;

import java.util.Map;

public abstract class BaseConfiguration extends DomConfig
{

	public static Map<String,DomConfig.Feature> getDefaultFeatures() {
		Map<String,DomConfig.Feature> m = defaultFeatures();
		addFeature(m,"ignore-unknown-character-denormalizations",true, false, 0);
		return m;
  } 

	private int configurationSettings;
	private String schemaLocation;
	private CatalogDOMImplementation domImplementation;

	public BaseConfiguration( CatalogDOMImplementation domImplementation ) {
		// The initial settings come from toSettings over getFeatures(), which runs before
		// domImplementation is assigned, so an overriding getFeatures must not depend on that
		// field.
		this.setConfigurationSettings( toSettings( getFeatures() ) );
		this.domImplementation = domImplementation;
	}

	@Override
	public Catalog getCatalog() {
		return domImplementation.getCatalog();
	}

	@Override
	public int getConfigurationSettings() { return configurationSettings; }

	@Override
	public void setConfigurationSettings( final int newConfigurationSettings ) {
		this.configurationSettings = newConfigurationSettings;
	}

	@Override
	public void setSchemaLocation( String aSchemaLocation ) {
		schemaLocation = aSchemaLocation;
	}

	@Override
	public String getSchemaLocation() {
		return schemaLocation;
	}

	@Override
	public String getSystemId() {
		return null;
	}


}
