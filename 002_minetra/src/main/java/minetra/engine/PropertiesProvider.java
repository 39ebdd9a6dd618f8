/*
 * Exposes a stored library, a properties value and per-property lookup.
 */
package minetra.engine;

public interface PropertiesProvider {
  StoredLibrary getLibraryValue();
  int getProperties();
  XQueryValue findProperty(int property);
}
