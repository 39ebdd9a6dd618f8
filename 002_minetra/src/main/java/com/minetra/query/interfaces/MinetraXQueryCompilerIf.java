package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;

/**
 * Compiles XQuery text into prepared queries.
 */
public interface MinetraXQueryCompilerIf extends MinetraObjectIf {

	/** This starts the process of preparing a query, which may be bound to arguments and evaluated multiple times. */
	MinetraPreparedQueryIf prepareQuery(String query);

	/** This is the default Security policy to be used on all queries. */
	void setSecurityPolicy(MinetraXQueryPolicyIf p);

	/**
	 * The constant names stand for XML 1.0 and XML 1.1.
	 */
	enum XMLVersion { XML10, XML11 }

	public XMLVersion getXMLVersion();

	public void   setXMLVersion(XMLVersion xmlVersion);

}
