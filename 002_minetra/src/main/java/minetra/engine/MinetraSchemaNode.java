package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.ShortList;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSException;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Base class for named nodes stored in a page slot. Keeps the name codes of
 * the node and its XML Schema validation state.
 */
public abstract class MinetraSchemaNode extends PersistentNode {

	public MinetraSchemaNode(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * getDocument returns this, so the XML version check, the properties test and the schema model
	 * lookup all go through it.
	 */
	public abstract DocumentNode getDocumentImpl();

	@Override
	public DocumentNode getDocument() {
		return getDocumentImpl();
	}

	/**
	 * Returns whether this node has a namespace-qualified name.
	 */
	public abstract boolean isQualified();

	/**
	 * 
	 * @return prefix String code
	 */
	public abstract int getPrefixCode();

	/**
	 * Get the local name String code.
	 * 
	 * @return local name String code
	 */
	public abstract int getLocalNameCode();

	/**
	 * Get the namespace URI String code.
	 * 
	 * @return namespace URI String code
	 */
	public abstract int getNamespaceCode();

	/**
	 * Sets the Prefix string code.
	 * 
	 * @param prefixCode
	 *            prefix code.
	 */
	public abstract void setPrefixCode(int prefixCode);

	/**
	 * Set the local name.
	 * 
	 * @param localNameCode
	 *            local name code
	 */
	public abstract void setLocalNameCode(int localNameCode);

	/**
	 * Set the namespace URI code.
	 * 
	 * @param namespaceCode
	 *            namespace URI code.
	 */
	public abstract void setNamespaceCode(int namespaceCode);

	/* type code */
	/**
	 * Returns the TypeCode.
	 * 
	 * @return type code
	 */
	public abstract int getStoredTypeCode();

	/**
	 * Sets the TypeCode.
	 * 
	 * @param typeCode
	 *            type code
	 */
	public abstract void setTypeCode(int typeCode);

	/* Type name */
	/**
	 * Gets type name code if the type is not XML schema built in type.
	 * 
	 * @return code of the type name.
	 */
	public abstract int getTypeNameCode();

	/**
	 * Set type name if the type is not an XML schema built in type.
	 * 
	 * @param typeNameCode
	 *            type name code.
	 */
	public abstract void setTypeNameCode(int typeNameCode);

	/**
	 * Treats the node's string value as a list only when its type code marks a list type or its
	 * schema type has list variety.
	 */
	public boolean isListValued() {
		return isListTypeValue(asString());
	}

	private boolean isListTypeValue(String stringValue) {
		short type = getNodeTypeCode();
		// Codes 326, 328 and 330 are the stored list types; createTypedValue maps each one to the
		// code just below it for its items.
		if (type == 330 || type == 326 || type == 328) {
			return true;
		} else {

			XSSimpleTypeDefinition simpleTypeDefinition = null;
			XSTypeDefinition typeDef = getTypeDefinition();

			// With no schema type the value is never split, so an unvalidated node always yields
			// one typed value.
			if (typeDef == null) {
				return false;
			} else if (typeDef.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
				// A complex type counts as a list only through its simple content; getSimpleType
				// may be null for element-only content, which gives false.
				simpleTypeDefinition = ((XSComplexTypeDefinition) typeDef)
						.getSimpleType();

			} else {
				simpleTypeDefinition = (XSSimpleTypeDefinition) typeDef;
			}
			return (simpleTypeDefinition != null && (simpleTypeDefinition
					.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST));
		}
	}

	@Override
	public Object getAtomizedValue() {
		short type = getNodeTypeCode();
		String stringValue = asString();
		// Binary-typed values are wrapped whole and never tokenized, even if the schema declares a
		// list.
		if (type == 347 || type == 351 || type == 1) {
			return new BinaryValue(stringValue);

		} else {
			if (isListTypeValue(stringValue)) {
				// List items are split on the default tokenizer delimiters (space, tab, newline,
				// carriage return, form feed); an empty or all-whitespace value gives an empty
				// iterator.
				StringTokenizer tokenizer = new StringTokenizer(stringValue);
				ArrayList<XQueryValue> results = new ArrayList<XQueryValue>();

				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					results.add(createTypedValue(token));
				}
				// Returns an Iterator rather than a List, so callers must test for Iterator to
				// tell a list value from a single typed value.
				return results.iterator();
			} else {
				return getTypedValue();
			}
		}
	}

	@Override
	public XQueryValue getTypedValue() {
		return createTypedValue(asString());
	}

	/*
	 * Transform the string value into a typed value of same type as the node.
	 * 
	 * @return typed value
	 */
	public XQueryValue createTypedValue(String value) {
		// The typed value class is chosen by the node's type code, not by the content; a value
		// that does not fit that type fails in the value constructor.
		short type = getNodeTypeCode();
		// The same DomTypeInfo wraps this node for the value built here, so each list item built
		// by a separate call gets its own context for the same node.
		DomTypeInfo typeContext = new DomTypeInfo(this);

		switch (type) {
		case 301:
			return new AtomicBooleanValue(typeContext,
					CollationFactory.parseBoolean(value));
		case 302:
			return new FloatValue(typeContext, value);
		case 303:
			return new DoubleAtomicValue(typeContext, value);
		case 304:
			return new DecimalValue(typeContext, value);
		case 305:
			return new IntegerValue(typeContext, value);
		case 306:
		case 307:
		case 308:
		case 309:
		case 310:
		case 311:
		case 312:
		case 313:
		case 314:
		case 315:
		case 316:
		case 317:
			// These codes share IntegerValue, and the code is passed so the value keeps its exact
			// derived integer type.
			return new IntegerValue(typeContext, value, type);
		case 318:
			return new StringValue(typeContext, value);
		case 319:
		case 320:
		case 321:
		case 322:
		case 323:
		case 324:
		case 325:
		case 327:
		case 329:
			return new StringValue(typeContext, value, type);
		// list types map to the type of their items
		case 326:
			return new StringValue(typeContext, value, (short) 325);
		case 328:
			return new StringValue(typeContext, value, (short) 327);
		case 330:
			return new StringValue(typeContext, value, (short) 329);
		case 331:
			return new AnyUriValue(typeContext, value);
		case 332:
			// The node itself is passed so the QName prefix in the value can be resolved against
			// this node's namespaces.
			return QNameValue.parseWithSchema(typeContext, this, value, true);
		case 333:
			return new NotationValue(typeContext, value);
		case 336:
			return new DurationValue(typeContext, value);
		case 337:
			return new DateTimeValue(typeContext, value);
		case 338:
			return new TimeValue(typeContext, value);
		case 339:
			return new DateValue(typeContext, value);
		case 340:
			return new GYearMonthValue(typeContext, value);
		case 341:
			return new GYearValue(typeContext, value);
		case 342:
			return new GMonthDayValue(typeContext, value);
		case 343:
			return new GDayValue(typeContext, value);
		case 344:
			return new GMonthValue(typeContext, value);
		case 345:
			return new YearMonthDuration(typeContext, value);
		case 346:
			return new DayTimeDuration(typeContext, value);
		case 347:
		case 351:
			return new BinaryValue(value);
		default:
			// Unknown codes fall back to an untyped string value instead of failing.
			return new StringValue(typeContext, value);
		}
	}

	/**
	 * Returns the node name qualified with its namespace URI.
	 */
	public String getExpandedName() {
		return qualifiedNameWith('/');
	}

	public final String qualifiedNameWith(char separator) {
		String namespaceURI = getNamespaceURI();
		if (namespaceURI == null || namespaceURI.equals("")) {
			// With no namespace the full node name, prefix included, is returned, while the
			// namespaced branch uses only the local name.
			return getNodeName();
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(namespaceURI);
			// A separator is added only when the URI does not already end with it, so "urn:x/" and
			// "a" give "urn:x/a", not "urn:x//a".
			if (namespaceURI.charAt(namespaceURI.length() - 1) != separator) {
				sb.append(separator);
			}
			// The local name is used, not the prefixed node name, so two nodes with different
			// prefixes but the same URI get the same expanded name.
			sb.append(localNameValue());
			return sb.toString();
		}
	}

	/**
	 * The checks run in order, so an invalid character is reported before any namespace conflict.
	 */
	private void checkPrefix(String prefix) {
		// Only the exact version "1.0" sets the flag; a null version gives false.
		if (!XmlNameChecks.isValidName(prefix, "1.0".equals(getDocument().getXmlVersion())))
			throw new DomErrorException(DOMException.INVALID_CHARACTER_ERR,
					"invalid prefix: " + prefix);
		// A colon is reported as NAMESPACE_ERR only if the name check above has passed; characters
		// that check rejects get INVALID_CHARACTER_ERR instead.
		if (prefix.indexOf(':') != -1)
			throw new DomErrorException(DOMException.NAMESPACE_ERR,
					"invalid prefix: " + prefix);
		if (prefix.equals("xml")
				&& !"http://www.w3.org/XML/1998/namespace"
						.equals(getNamespaceURI()))
			throw new DomErrorException(DOMException.NAMESPACE_ERR,
					"xml prefix conflict with namespaceURI");
		// A non-null prefix is refused on a node that has no namespace URI.
		if (getNamespaceURI() == null)
			throw new DomErrorException(DOMException.NAMESPACE_ERR,
					"namespace is null");
		if (prefix.equals("xmlns")
				&& !"http://www.w3.org/2000/xmlns/".equals(getNamespaceURI()))
			throw new DomErrorException(DOMException.NAMESPACE_ERR,
					"xmlns prefix without default namespace URI");
		if (!prefix.equals("xmlns")
				&& "http://www.w3.org/2000/xmlns/".equals(getNamespaceURI()))
			throw new DomErrorException(
					DOMException.NAMESPACE_ERR,
					"default namespace URI may not be use with non xmlns-prefixes");
	}

	@Override
	public void setPrefix(String prefix) {
		// enforce write in editing region.
		getBaseSession().checkWritable();
		// check validity of the prefix
		if (prefix != null)
			checkPrefix(prefix);

		// A null prefix is not checked and is stored through the name table like any other value.
		setPrefixCode(getNameTable().getOrAddCode(prefix));
	}

	/**
	 * Get the name of this node.
	 * 
	 * @return the name of this node.
	 */
	public String getNodeName() {
		// Example: prefix "p" and local name "a" give "p:a"; with no prefix the bare local name is
		// returned.
		String prefix = prefixValue();
		String localname = localNameValue();
		if (prefix == null) {
			return localname;
		} else {
			return prefix + ':' + localname;
		}
	}

	/**
	 * Get namespace URI of the node.
	 * 
	 * @return the namespace URI, or null if there is none
	 */
	@Override
	public String getNamespaceURI() {
		int code = getNamespaceCode();
		// A code of -1 means no namespace; any other code is looked up in the name table.
		return code == -1 ? null : getNameTable().get(code);
	}

	@Override
	public String getLocalName() {
		// Unqualified nodes report null for getLocalName and getPrefix, but getNodeName still uses
		// the stored codes.
		if (!isQualified()) {
			return null;
		}
		return localNameValue();
	}

	private String localNameValue() {
		// No -1 test here, unlike prefixValue and getNamespaceURI; initializeNames always sets the
		// local name code.
		return getNameTable().get(getLocalNameCode());
	}

	@Override
	public String getPrefix() {
		if (!isQualified()) {
			return null;
		}
		return prefixValue();
	}

	private String prefixValue() {
		int code = getPrefixCode();
		// -1 means no prefix, so getNodeName then returns the bare local name.
		return code == -1 ? null : getNameTable().get(code);
	}

	public static String extractPrefix(String qualifiedName) {
		// Only the first colon splits the name; "a:b:c" gives prefix "a" and local name "b:c".
		int colonLocation = qualifiedName.indexOf(":");
		return colonLocation == -1 ? null : qualifiedName.substring(0,
				colonLocation);
	}

	public static String extractLocalName(String qualifiedName) {
		// Example: "p:a" gives "a", and "a" with no colon is returned whole; a null name throws
		// NullPointerException.
		int colonLocation = qualifiedName.indexOf(":");
		return colonLocation == -1 ? qualifiedName : qualifiedName
				.substring(colonLocation + 1);
	}

	@Override
	public TypeInfo getSchemaTypeInfo() {
		// A new adapter is built on each call and reads this node's state as it is at that time.
		return new TypeInfoAdapter(this);
	}

	/**
	 * Get the packed state flags of this node.
	 * 
	 * @return state flags.
	 */
	public abstract int getStateFlags();

	/**
	 * Set the packed state flags of this node.
	 * 
	 * @param i
	 *            state flags.
	 */
	public abstract void setStateFlags(int i);

	public short getValidity() {
		// When the document has no properties, the stored flags are ignored and both validity and
		// validationAttempted read as 0.
		if (hasProperties()) {
			int state = getStateFlags();
			// Bit 2 (VALID) is tested before bit 4 (INVALID), so VALID wins if both bits are set;
			// the results match the numbers taken by computeStateFlags.
			if ((state & 2) != 0) {
				return 2;
			} else if ((state & 4) != 0) {
				return 1;
			}
		}
		return 0;
	}

	public short getValidationAttempted() {
		if (hasProperties()) {
			// FULL (8) is tested before PARTIAL (0x10), so FULL wins if both bits are set; the
			// results 2, 1 and 0 match the numbers computeStateFlags takes.
			int state = getStateFlags();
			if ((state & 8) != 0) {
				return 2;
			} else if ((state & 0x10) != 0) {
				return 1;
			}
		}
		return 0;
	}

	public StringList getErrorCodes() {
		throw new UnsupportedOperationException(
				"Error codes are not stored in the database");
	}

	/** The type by the stored type name, else the type of the global declaration. */
	public XSTypeDefinition getTypeDefinition() {
		XSModel model = getXSModel();
		if (model == null) {
			return null;
		}
		String typeName = getTypeName();
		// getTypeName gives null for an anonymous type, which falls back to findTypeDefinition; a
		// named type is looked up with getTypeNamespace, and the model may return null for it.
		return typeName == null ? findTypeDefinition() : model.getTypeDefinition(typeName, getTypeNamespace());
	}

	public abstract XSTypeDefinition findTypeDefinition();

	/**
	 * Returns the member type of a union type used to validate this node.
	 * 
	 * @return the member type, or null if the type is not a union
	 */
	public XSSimpleTypeDefinition getMemberTypeDefinition() {
		XSSimpleTypeDefinition memberTypeDef = null;
		XSTypeDefinition typeDef = getTypeDefinition();
		if (typeDef instanceof XSComplexTypeDefinition) {
			typeDef = ((XSComplexTypeDefinition) typeDef).getSimpleType();
		}
		// The cast holds because a complex type was replaced by its simple content above; a
		// complex type with no simple content leaves null and skips this branch.
		if (typeDef != null
				&& ((XSSimpleTypeDefinition) typeDef).getVariety() == XSSimpleTypeDefinition.VARIETY_UNION) {
			String typeName = getTypeName();
			if (typeName == null) {
				// With no stored type name, the member is inferred from the stored primitive type
				// code.
				memberTypeDef = resolveUnionMember((XSSimpleTypeDefinition) typeDef);
			} else {
				memberTypeDef = (XSSimpleTypeDefinition) getXSModel()
						.getTypeDefinition(typeName, getTypeNamespace());
			}
		}
		return memberTypeDef;
	}

	public boolean getIsSchemaSpecified() {
		// The schema-specified bit is reported only for VALID nodes; for any other validity this
		// is false whatever the flags hold.
		if (getValidity() == 2 && hasProperties()) {
			// must check the flag!
			int properties = getStateFlags();
			// 0x80 is the bit computeStateFlags sets for isSchemaSpecified.
			return (properties & 0x80) != 0;
		}
		return false;
	}

	public String findNamespaceURI() {
		// getNamespaceURI returns the namespaceURI of this node,
		// but not the namespace in scope.
		// Therefore this method searches the namespace by lookup.
		// namespaceURI of an attribute is associated with xmlns or
		// xmlns:yyy, so let's convert an attribute to its element.
		Node currentNode = this;
		// An attribute has no in-scope namespace of its own, so the search starts at its owner
		// element; a detached attribute with no owner gives null.
		if (this instanceof AttributeNode) {
			currentNode = ((AttributeNode) this).getOwnerElement();
		}
		if (currentNode != null) {
			// Walks up to the nearest ancestor with a non-null namespace URI; if none is found it
			// returns the root's value, which is null.
			while (currentNode.getNamespaceURI() == null
					&& currentNode.getParentNode() != null) {
				currentNode = currentNode.getParentNode();
			}
			return currentNode.getNamespaceURI();

		}
		return null;
	}

	/*
	 * Loads the schema model of this node from its model provider.
	 */
	public XSModel getXSModel() {
		// The model is fetched through the catalog's grammar pool on every call; nothing is kept
		// in the node.
		return getDocument().getCatalog().getInternalGrammarPool().getXSModel(this);
	}

	public Object getActualNormalizedValue() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR,
				"Unsupported function");
	}

	public short getActualNormalizedValueType() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR,
				"Unsupported function");
	}

	public ShortList getItemValueTypes() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR,
				"Unsupported function");
	}

	/** The string value, when validation found it valid. */
	public String getSchemaNormalizedValue() {
		return getValidity() == 2 ? asString() : null;
	}

	public org.apache.xerces.xs.XSValue getSchemaValue() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR,
				"Unsupported function");
	}

	public String getSchemaDefault() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR,
				"Unsupported function");
	}

	public String getValidationContext() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR,
				"Unsupported function");
	}

	public StringList getErrorMessages() {
		throw new UnsupportedOperationException(
				"Error messages are not stored in the database");
	}

	/** A stored node can change, so it is never a constant item. */
	public boolean isConstant() {
		return false;
	}

	public org.apache.xerces.xs.ItemPSVI constant() {
		throw new XSException(XSException.NOT_SUPPORTED_ERR,
				"Unsupported function");
	}

	/**
	 * Returns the type id, which is the stored type code offset by 300; a node stored without a
	 * type code (read as -1) is untyped atomic, as PersistentNode gives.
	 */
	@Override
	public int getTypeId() {
		// The stored code is kept 300 below the type id; setPrimitiveType subtracts the same 300,
		// so the two must stay matched.
		int code = getStoredTypeCode();
		// Example: a stored code of 5 gives type id 305.
		return code == -1 ? 347 : code + 300;
	}

	/**
	 * Set the primitive type specified by the type name.
	 */
	public void setPrimitiveType(String name) {
		// Example: a lookup result of 305 stores 5, which getTypeId turns back into 305.
		setTypeCode(AbstractAtomicValue
				.lookupTypeCode(new ExpandedQName("",
						"http://www.w3.org/2001/XMLSchema", name)) - 300);
	}

	/**
	 * Set the PSVI data in the flags.
	 */
	public void setValidationState(short validity, short validationAttempted,
			boolean isSchemaSpecified, boolean xmlSchemaType,
			boolean sameNamespace) {
		// Overwrites all state flag bits at once, so every field must be passed even if only one
		// of them changes.
		setStateFlags(computeStateFlags(validity, validationAttempted,
				isSchemaSpecified, xmlSchemaType, sameNamespace));
	}

	/**
	 * Set the appropriate flag bits based on XML Schema validation state.
	 */
	public int computeStateFlags(short validity, short validationAttempted,
			boolean isSchemaSpecified, boolean xmlSchemaType,
			boolean sameNamespace) {
		int state = 0;

		// process validity
		switch (validity) {
		case 0 /* UNKNOWN */:
			break;
		case 1 /* INVALID */:
			state |= 4;
			break;
		case 2 /* VALID */:
			state |= 2;
			break;
		default:
			// Values outside 0 to 2 are rejected here, so unknown states are never stored.
			throw new MinetraException(MinetraException.INVALID_PARAMETER, "validity");
		}

		// process validationAttempted
		switch (validationAttempted) {
		case 0 /* NONE */:
			break;
		case 1 /* PARTIAL */:
			state |= 0x10;
			// Bit map: 2 VALID, 4 INVALID, 8 FULL, 0x10 PARTIAL, 0x20 built-in type name, 0x40
			// same namespace, 0x80 schema specified; getValidity and the other readers depend on
			// these values.
			break;
		case 2 /* FULL */:
			state |= 8;
			break;
		default:
			throw new MinetraException(MinetraException.INVALID_PARAMETER, "validationAttempted");
		}

		// process isSchemaSpecified
		if (isSchemaSpecified)
			state |= 0x80;

		// process XML schema type name
		if (xmlSchemaType)
			state |= 0x20;

		// process namespace equal to old namespace
		if (sameNamespace)
			state |= 0x40;

		// Example: validity 2, validationAttempted 2 and isSchemaSpecified true, with the other
		// flags false, give 2 | 8 | 0x80 = 0x8A.
		return state;
	}

	private XSSimpleTypeDefinition resolveUnionMember(
			XSSimpleTypeDefinition unionTypeDef) {
		XSSimpleTypeDefinition foundTypeDef = null;
		XSObjectList memberTypes = unionTypeDef.getMemberTypes();
		// The stored type code is read through getTypeId, so a node with no stored type code is
		// compared as id 347.
		String baseType = TypeInfoAdapter.schemaTypeName(getTypeId());
		// Only anonymous members are compared with the stored primitive name; named members are
		// found through the stored type name instead.
		for (int k = 0; k < memberTypes.getLength(); k++) {
			XSSimpleType memberType = (XSSimpleType) memberTypes.item(k);
			if (memberType.getName() == null) {
				String primitiveTypeName = getSimplePrimitiveName(memberType);
				if (primitiveTypeName != null
						&& primitiveTypeName.equals(baseType)) {
					// A second match makes the member ambiguous, and the union itself is returned.
					if (foundTypeDef == null) {
						foundTypeDef = memberType;
					} else {
						// Two or more member types have the same base type
						return unionTypeDef;
					}
				}
			}
		}
		// With no match the union type is returned, so callers never get null from this method.
		return foundTypeDef != null ? foundTypeDef : unionTypeDef;
	}

	/**
	 * Returns true if an XML Schema built-in type name is used.
	 */
	private boolean isXmlSchemaTypeFlag() {
		// 0x20 is set by computeStateFlags when xmlSchemaType is true, which setPSVI passes for
		// built-in types.
		return (getStateFlags() & 0x20) != 0;
	}

	/**
	 * Returns true if the default namespace name has not changed.
	 */
	private boolean isSameNamespaceFlag() {
		// 0x40 is set only for sameNamespace, which setPSVI never passes as true for built-in
		// types.
		return (getStateFlags() & 0x40) != 0;
	}

	/**
	 * The debug string of a schema node is its type name, as it was while getTypeName() was also
	 * the XQueryValue debug-string method.
	 */
	@Override
	public String getDebugString() {
		return getTypeName();
	}

	/**
	 * Return the most appropriate type name for the content. This should only
	 * be called if getValidity() returns VALID.
	 */
	public String getTypeName() {
		// If flag bit is set, return the simple (non-union) XML Schema type
		// name
		if (isXmlSchemaTypeFlag()) {
			// The name comes from the stored type code, not from a stored type name.
			return TypeInfoAdapter.schemaTypeName(getTypeId());
		}

		// Get the union type or derived type name, ignoring the namespace
		String extendedName = getNameTable().get(getTypeNameCode());
		// A stored name has the form "namespace name" when a namespace was kept, so the part after
		// the first space is the local type name.
		if (extendedName != null) {
			int indexSpace = extendedName.indexOf(' ');
			String name = indexSpace != -1 ? extendedName
					.substring(indexSpace + 1) : extendedName;
			// The anonymous marker maps back to null, since anonymous types have no name.
			return name.equals("minetra-anonymous") ? null : name;
		}

		// No stored name - find model object
		XSTypeDefinition typeDefinition = findTypeDefinition();
		if (typeDefinition != null) {
			return typeDefinition.getName();
		}

		return null;
	}

	/**
	 * Return the most appropriate namespace name for the content. This should
	 * only be called if getValidity() returns VALID.
	 */
	public String getTypeNamespace() {
		// If flag bit is set, return standard XML Schema namespace name
		if (isXmlSchemaTypeFlag()) {
			return "http://www.w3.org/2001/XMLSchema";
		}

		// Get the union type or derived type name
		String extendedName = getNameTable().get(getTypeNameCode());
		if (extendedName != null) {
			// Example: "urn:x T" gives "urn:x".
			int indexSpace = extendedName.indexOf(' ');
			// The part before the space is the namespace, the same layout setTypeNameFrom writes.
			if (indexSpace != -1)
				return extendedName.substring(0, indexSpace);

			// No namespace stored, check if default namespace unchanged
			if (isSameNamespaceFlag())
				return getNamespaceURI();
		} else {
			// No stored name - find model object
			XSTypeDefinition typeDefinition = findTypeDefinition();
			if (typeDefinition != null) {
				return typeDefinition.getNamespace();
			}
		}

		return null;
	}

	/**
	 * Set the node type name.
	 */
	public void setTypeNameFrom(String namespace, String name,
			boolean anonymous, boolean sameNamespace) {
		// Qualify named type according to its namespace unless it is the
		// node's own namespace.
		// Just use a fixed marker name for anonymous types.
		String extendedName;
		// The namespace is left out when it equals the node's own, which saves space;
		// getTypeNamespace recovers it through the 0x40 flag.
		if (namespace != null && !sameNamespace) {
			StringBuilder sb = new StringBuilder();
			sb.append(namespace);
			sb.append(' ');
			// Anonymous types all share one marker name, so the actual anonymous type cannot be
			// recovered from the stored name.
			sb.append(anonymous ? "minetra-anonymous" : name);
			// Example: namespace "urn:x" and name "T" store "urn:x T"; an anonymous type in that
			// namespace stores "urn:x minetra-anonymous".
			extendedName = new String(sb);
		} else {
			// With a null or matching namespace only the bare name is stored; for a non-anonymous
			// type with a null name, that null is what goes to getOrAddCode.
			extendedName = anonymous ? "minetra-anonymous" : name;
		}
		setTypeNameCode(getNameTable().getOrAddCode(extendedName));
	}

	private boolean hasProperties() {
		// When this is false, validity, validation attempted and the schema-specified bit all read
		// as unset.
		return !DomConfig.isEmpty(getDocument());
	}

	/**
	 * Sets validation details supported by PSVI.
	 */
	public void setPSVI(ItemPSVI itemPSVI) {
		if (itemPSVI != null) {
			// Get the exact type definition that was used to validate the
			// element (if any)
			XSTypeDefinition typeDef = itemPSVI.getTypeDefinition();

			// Check for XML Schema built-in type and a non-union type
			boolean xmlSchemaType = false;
			boolean sameNamespace = false;
			if (typeDef != null) {
				// For a union, the member type that actually validated the value takes the place
				// of the declared type.
				if (itemPSVI.getMemberTypeDefinition() != null) {
					// The member type also decides the type code, type name and flags stored
					// below.
					typeDef = itemPSVI.getMemberTypeDefinition();
				}
				String primitiveTypeName = getPrimitiveTypeName(typeDef);
				// The type code is written before the type name and flags, and it is written for
				// every type, whether or not a type name is also stored.
				setPrimitiveType(primitiveTypeName);

				String typeName = typeDef.getName();
				// A type is treated as built-in when its name equals its primitive name, so only
				// the type code is stored and no type name is written.
				xmlSchemaType = typeName != null
						&& typeName.equals(primitiveTypeName);

				String typeNamespace = typeDef.getNamespace();
				String namespace = getNamespaceURI();
				// Same namespace needs both URIs null or both equal; it is always false for
				// built-in types.
				sameNamespace = !xmlSchemaType
						&& (typeNamespace == null && namespace == null || typeNamespace != null
								&& typeNamespace.equals(namespace));
				// For a built-in type the stored type name code is left as it was, so an earlier
				// name may remain; getTypeName and getTypeNamespace read the 0x20 flag first and
				// never reach it.
				if (!xmlSchemaType)
					setTypeNameFrom(typeNamespace, typeName,
							typeDef.getAnonymous(), sameNamespace);
			}
			// Validation state is stored even when no type definition was given, with both type
			// flags false.
			setValidationState(itemPSVI.getValidity(),
					itemPSVI.getValidationAttempted(),
					itemPSVI.getIsSchemaSpecified(), xmlSchemaType,
					sameNamespace);
		}
	}

	/**
	 * Return one of the primitive types (AnyType, String, Float, Decimal, ...)
	 * that underlies any simple type, or the AnyType complex type.
	 * 
	 * @param type
	 *            A type definition.
	 * 
	 * @return The root primitive type of the specified type.
	 */
	public static String getPrimitiveTypeName(XSTypeDefinition type) {
		if (type instanceof XSComplexTypeDefinition) {
			return getComplexPrimitiveName((XSComplexTypeDefinition) type);
		} else if (type instanceof XSSimpleTypeDefinition) {
			return getSimplePrimitiveName((XSSimpleTypeDefinition) type);
		}
		return null;
	}

	/**
	 * Finds the primitive type for a simple type definition.
	 * 
	 * @param type
	 *            A simple type definition.
	 * @return name of the primitive type of the simple type definition
	 */
	public static String getSimplePrimitiveName(XSSimpleTypeDefinition type) {
		XSObject obj = null;
		// For a list type the item type is picked first, but a schema-namespace type or a known
		// primitive type overrides it.
		if (type.getItemType() != null) {
			// getPrimitiveType is null for list and union varieties, so a list outside the schema
			// namespace reports its item type name; a union with neither an item type nor a
			// primitive type gives null.
			obj = type.getItemType();
		}
		// if schema namespace
		if (type.getNamespace() != null
				&& type.getNamespace().equals(
						"http://www.w3.org/2001/XMLSchema")) {
			// Built-in types keep their own name, so derived built-ins such as int are not reduced
			// to their primitive decimal.
			obj = type;
		} else if (type.getPrimitiveType() != null) {
			obj = type.getPrimitiveType();
		}
		return obj != null ? obj.getName() : null;
	}

	/**
	 * Get the primitive type name (e.g. string, decimal, etc.) of a complex
	 * type. Any complex type without simple content is considered to have
	 * the primitive type anyType.
	 * 
	 * @param type
	 *            A complex type.
	 * 
	 * @return The primitive type.
	 */
	public static String getComplexPrimitiveName(XSComplexTypeDefinition type) {
		// A complex type with simple content reports the primitive name of that content.
		if (type.getSimpleType() != null)
			return getSimplePrimitiveName(type.getSimpleType());
		// Complex types without simple content have no primitive type and are reported as anyType.
		return "anyType"; //$NON-NLS-1$
	}

	/**
	 * Checks if this node has the same local name and namespace as the given
	 * object.
	 * 
	 * @param obj
	 *            The given {@code XSObject} with a name.
	 * @return {@code true} if this node has the same name, {@code false}
	 *         otherwise.
	 */
	public boolean matchesName(XSObject obj) {
		// Names match when both are equal or both are null; the same rule applies to namespaces.
		return ((obj.getName() != null && obj.getName().equals(getLocalName())) || (obj
				.getName() == null && getLocalName() == null))
				&& ((obj.getNamespace() != null && obj.getNamespace().equals(
						getNamespaceURI())) || (obj.getNamespace() == null && getNamespaceURI() == null));
	}

	/**
	 * Return the postfix string code of this node.
	 * 
	 * @return postfix string code.
	 */
	public abstract int getPostfixCode();

	public abstract void setPostfixCode(int postfixCode);

	/**
	 * Get the namespace URI string code.
	 * 
	 * @return namespace URI code
	 */
	public abstract int getUriCode();

	/**
	 * Set the URI code of this node.
	 * 
	 * @param uriCode
	 *            namespace URI code
	 */
	public abstract void setUriCode(int uriCode);

	/**
	 * Get the code for the prefix of this node.
	 * 
	 * @return prefix code.
	 */
	public abstract int getPrefixValueCode();

	/**
	 * Set the prefix code
	 * 
	 * @param prefixValueCode
	 *            prefix code to set
	 */
	public abstract void setPrefixValueCode(int prefixValueCode);

	/**
	 * Get the code for the type name of this node.
	 * 
	 * @return code for the type name
	 */
	public abstract int getTypeNameValueCode();

	/**
	 * Set type name code of this node.
	 * 
	 * @param typeNameValueCode
	 *            value code to set
	 */
	public abstract void setTypeNameValueCode(int typeNameValueCode);

	/**
	 * Remap all NameBase codes of this node to the node's current NameBase.
	 * 
	 * @param oldnamebase
	 *            old NameBase where code values will be remapped.
	 */
	public void remapNames(NameBase oldnamebase) {
		// Each code is turned back into its string through the old table and then re-added to the
		// current one, so codes stay valid after the node moves to another name base.
		NameBase newnamebase = getNameTable();

		int oldpostfixcode = getPostfixCode();
		String postfixvalue = oldnamebase.get(oldpostfixcode);
		// The new code may differ from the old one, so all four codes must be reset; a node left
		// partly remapped would read some names through the wrong table.
		int newpostfixcode = newnamebase.getOrAddCode(postfixvalue);
		setPostfixCode(newpostfixcode);

		int olduricode = getUriCode();
		String urivalue = oldnamebase.get(olduricode);
		int newuricode = newnamebase.getOrAddCode(urivalue);
		setUriCode(newuricode);

		int oldprefixcode = getPrefixValueCode();
		String prefixvalue = oldnamebase.get(oldprefixcode);
		int newprefixcode = newnamebase.getOrAddCode(prefixvalue);
		setPrefixValueCode(newprefixcode);

		int oldtypenamecode = getTypeNameValueCode();
		String typenamevalue = oldnamebase.get(oldtypenamecode);
		int newtypenamecode = newnamebase.getOrAddCode(typenamevalue);
		setTypeNameValueCode(newtypenamecode);
	}

	/**
	 * Start write operation, i.e. make the data writable.
	 */

	public abstract void beginEdit();

	/**
	 * End write operation.
	 */

	public abstract void endEdit();

	/**
	 * Initialize codes for namespace URI and localname.
	 * 
	 * @param document
	 *            document for the names
	 * @param namespaceURI
	 *            namespace URI of the node
	 * @param qualifiedName
	 *            qualified name of the node
	 */
	public void initializeNames(DocumentNode document, String namespaceURI,
			String qualifiedName) {
		// Editing is turned off in the document while the names are written and turned back on
		// afterwards, between beginEdit and endEdit.
		beginEdit();
		document.insertNode(this, false);
		NameBase nameBase = document.getNameTable();
		// extractLocalName and extractPrefix split at the same first colon, so "p:a" stores local
		// name "a" and prefix "p".
		String localname = extractLocalName(qualifiedName);
		int localcode = nameBase.getOrAddCode(localname);
		setLocalNameCode(localcode);
		// A null namespace or prefix still goes through getOrAddCode; getNamespaceURI and
		// getPrefix treat a resulting code of -1 as none.
		int uricode = nameBase.getOrAddCode(namespaceURI);
		setNamespaceCode(uricode);
		String prefix = extractPrefix(qualifiedName);
		int prefixcode = nameBase.getOrAddCode(prefix);
		setPrefixCode(prefixcode);
		// The second insertNode call comes only after the local name, namespace and prefix codes
		// are all set, so it sees the final codes.
		document.insertNode(this, true);
		endEdit();
	}
}
