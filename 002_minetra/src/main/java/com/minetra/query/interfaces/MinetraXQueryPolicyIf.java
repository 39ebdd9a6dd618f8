package com.minetra.query.interfaces;

import java.util.List;

/**
 * A Policy applied to every XQuery evaluated at a server
 *
 * @see MinetraXQueryCompilerIf#setSecurityPolicy
 */
public interface MinetraXQueryPolicyIf {
	/**
	 * Allow updates to the database
	 */
	public boolean allowUpdates();
	/**
	 * Allow parsing content from external URLs
	 */
	public boolean allowUrlParse(String url);
	/**
	 * Allow one of the classes defined in the minetra Java binding package
	 */
	public boolean allowMinetraJava(String className);
	/**
	 * Allow importing a module with the given namespace and location hints
	 */
	public boolean allowModuleImport(String namespaceURI, List<String>hintURIs);
}
