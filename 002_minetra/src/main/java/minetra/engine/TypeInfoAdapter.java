package minetra.engine;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

/**
 * This node adapter adapts the minetra node representation to the dom TypeInfo.
 *
 */
public class TypeInfoAdapter implements TypeInfo {
	
	/** The minetra node comprised by this adapter. */
	private final MinetraSchemaNode node;
	
	/** Creates a new TypeInfoAdapter. */
	public TypeInfoAdapter(MinetraSchemaNode node) {
		this.node=node;
	}

	
	/** @see org.w3c.dom.TypeInfo#getTypeName() */
	public String getTypeName() {
		if (usesCustomSchema()) {
			// Under a custom schema only attributes report a type name, taken from their value
			// type; elements report null.
			return node instanceof AttributeNode ? AttributeNode.typeNameOf(((AttributeNode)node).getStoredTypeCode()) : null;
		}
		return node.getTypeName();
	}
	
	/** @see org.w3c.dom.TypeInfo#getTypeNamespace() */
	public String getTypeNamespace() {
		// Under a custom schema no type namespace is reported.
		if (usesCustomSchema()) return null;
		return node.getTypeNamespace();
	}
	
	/** Returns whether you're using a custom schema. This is true when:
	 * <ul>
	 * <li>Schema type has been explicitly set and is not http://www.w3.org/2001/XMLSchema</li> or
	 * <li>Schema type has not been set, the document declares no schema location and it has a document type (DTD).</li>
	 * </ul>
	 */
	private boolean usesCustomSchema() {
		DocumentNode ownerDoc = node.getDocument();
		DocumentConfiguration config = ownerDoc.getDomConfig();

		//Get schema-type. If it is set, we know if we are using a custom schema or not
		String schemaType = (String)config.getParameter("schema-type");
		// An explicit schema-type decides alone: any value other than the XML Schema namespace
		// counts as custom.
		if (schemaType!=null) return !(schemaType.equals("http://www.w3.org/2001/XMLSchema"));

		ElementNode elem = ownerDoc.getDocumentElement();
		String[] schemaLocation;
		// Otherwise the schema is custom only when neither the document nor its root element names
		// a schema location and a document type is present. A document without a root element is never
		// custom.
		return
			ownerDoc.getSchemaLocation()==null
			&& elem!=null
			&& (schemaLocation = SchemaLocations.readSchemaLocations(elem))[0]==null
			&& schemaLocation[1]==null
			&& ownerDoc.getDoctype() != null
		;
	}

	/** Maps a type code to the name of its XML Schema type. */
	public static String schemaTypeName(int type) {
		// Any code not listed here falls back to anyType, the same result as 350.
		switch(type) {
			case 301:
				return "boolean";
			case 302:
				return "float";
			case 303:
				return "double";
			case 304:
				return "decimal";
			case 305:
				return "integer";
			case 306:
				return "long";
			case 307:
				return "int";
			case 308:
				return "short";
			case 309:
				return "byte";
			case 310:
				return "nonNegativeInteger";
			case 311:
				return "unsignedLong";
			case 312:
				return "unsignedInt";
			case 313:
				return "unsignedShort";
			case 314:
				return "unsignedByte";
			case 315:
				return "positiveInteger";
			case 316:
				return "nonPositiveInteger";
			case 317:
				return "negativeInteger";
			case 318:
				return "string";
			case 319:
				return "normalizedString";
			case 320:
				return "token";
			case 321:
				return "language";
			case 322:
				return "Name";
			case 323:
				return "NCName";
			case 324:
				return "ID";
			case 325:
				return "IDREF";
			case 326:
				return "IDREFS";
			case 327:
				return "ENTITY";
			case 328:
				return "ENTITIES";
			case 329:
				return "NMTOKEN";
			case 330:
				return "NMTOKENS";
			case 331:
				return "anyURI";
			case 332:
				return "QName";
			case 333:
				return "NOTATION";
			case 334:
				return "base64Binary";
			case 335:
				return "hexBinary";
			case 336:
				return "duration";
			case 337:
				return "dateTime";
			case 338:
				return "time";
			case 339:
				return "date";
			case 340:
				return "gYearMonth";
			case 341:
				return "gYear";
			case 342:
				return "gMonthDay";
			case 343:
				return "gDay";
			case 344:
				return "gMonth";
			case 345:
				return "yearMonthDuration";
			case 346:
				return "dayTimeDuration";
			case 349:
				return "anySimpleType";
			case 350:
				return "anyType";
			default:
				return "anyType";
		}
	}


	/**
	 * Check if the type has been derived from another type.
	 * <p/>
	 * 
	 * @param typeNamespaceArg the namespace URI of the ancestor type or null
	 * @param typeNameArg the name of the ancestor type
	 * @param derivationMethod the derivation between the two types to check for.
	 * @return boolean a truth value indicating whether the two types have derived the specified derivationMethod
	 */
	public boolean isDerivedFrom(
		String typeNamespaceArg,
		String typeNameArg,
		int derivationMethod) {

		// Only Xerces simple and complex type declarations can answer this check. A missing or
		// other kind of type definition gives false.
		XSTypeDefinition type = node.getTypeDefinition();
		if (type!=null) {
			if (type instanceof XSSimpleTypeDecl) {
				return ((XSSimpleTypeDecl)type).isDOMDerivedFrom(typeNamespaceArg,typeNameArg,derivationMethod);
			} else if (type instanceof XSComplexTypeDecl) {
				return ((XSComplexTypeDecl)type).isDOMDerivedFrom(typeNamespaceArg,typeNameArg,derivationMethod);
			}
		}
		return false;
	}

}
