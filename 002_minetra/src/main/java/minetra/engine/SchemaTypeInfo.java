package minetra.engine;

import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * S3.2.2 How the results of XQuery evaluation are delivered to a caller. It
 * specifies 4 methods of the values: atomic value,schema type, instance, or
 * serialized. Here the values are returned in the form of dom objects. This
 * class is to return a schemaType as dom TypeInfo.
 */
public class SchemaTypeInfo implements TypeInfo
{
	// the schema type definition
	private final XSTypeDefinition	schemaType;

	/**
	 * Constructor
	 * 
	 * typedef - Schema Type definition
	 */
	public SchemaTypeInfo(final XSTypeDefinition typedef)
	{
		// The definition is kept as given and each TypeInfo call is answered by it, so it must not
		// be null.
		schemaType = typedef;
	}

    // TypeInfo methods.
    public String getTypeName() {
		return schemaType.getName();
	}

    public String getTypeNamespace() {
		return schemaType.getNamespace();
	}

    public boolean isDerivedFrom(final String typeNamespaceArg, final String typeNameArg,
			final int derivationMethod)
	{
		// The int derivation method is narrowed to short for the Xerces call, so only values in
		// short range keep their meaning.
		return schemaType.derivedFrom(typeNamespaceArg, typeNameArg, (short) derivationMethod);
	}
}
