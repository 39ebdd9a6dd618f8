/*
 * Exposes a subclass's single value as property 0; any other property name gives null, and no
 * library value is offered.
 */
package minetra.engine;

public abstract class AbstractValueNode implements PropertiesProvider {
	
	public abstract XQueryValue getValue();

	@Override
	public XQueryValue findProperty(int name) {
		if (name == 0) {
			return getValue();
		} else {
			return null;
		}
	}

	@Override
	public StoredLibrary getLibraryValue() {
		return null;
	}

	@Override
	public int getProperties() {
		return 15;
	}

}
