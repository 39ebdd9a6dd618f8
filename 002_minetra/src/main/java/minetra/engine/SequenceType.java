/*
 * Describes an XQuery/XPath sequence type as an item kind (a DOM node type or one of the extra
 * kinds listed below), an optional name test, a schema type given as a short code and/or an
 * expanded name, and a cardinality code. Fields are set only in the constructors, so methods that
 * change cardinality or schema type build a new instance through create. matchesSequenceType
 * compares two types statically: first cardinality, then kind and name, then schema type. matches
 * checks a runtime value by kind, then by the name matcher, and last by matchesSchemaType.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * This class represents a sequence type in XQuery/XPath 2.0
 */
public final class SequenceType {
	// Node kinds besides the DOM ones: 348 atomic value, 401 Java object, 502 any node, 507 any item.
	// Cardinalities: 0 exactly one, 1 zero or more, 2 one or more, 3 optional, 4 empty sequence.
	// Schema types: 0 undeclared, 350 any type.

	/** Any sequence of items (node/anytype) */
	public static final SequenceType ITEM_STAR = new SequenceType((short) 507, null, (short) 350,
			(short) 1);
	/**
	 * Strictly one item
	 */
	public static final SequenceType ITEM_ONE = new SequenceType((short) 507, null, (short) 350,
			(short) 0);
	/**
	 * Optional item
	 */
	public static final SequenceType ITEM_OPTIONAL = new SequenceType((short) 507, null, (short) 350,
			(short) 3);
	/**
	 * A single boolean value.
	 */
	public static final SequenceType BOOLEAN = new SequenceType((short) 348, null, (short) 301,
			(short) 0);

	/**
	 * Any node of any schema type, zero or more times.
	 */
	public static final SequenceType NODE_STAR = new SequenceType((short) 502, null, (short) 350,
			(short) 1);

	/**
	 * Built through ofNodeType, so its schema code is 0 (undeclared), while NODE_STAR uses 350;
	 * equals treats these two codes as equal.
	 */
	public static final SequenceType NODE_ONE = SequenceType.ofNodeType((short) 502, (short) 0);

	/**
	 * Exactly one atomic value.
	 */
	public static final SequenceType ATOMIC_ONE = SequenceType.ofAtomicType((short) 318);

	/**
	 * Create a sequencetype for an atomic type
	 */
	public static SequenceType ofAtomicType(short schemaType) {
		// Defaults the cardinality to 0, exactly one.
		return ofAtomicType(schemaType, (short) 0);
	}

	/**
	 * Create a sequencetype for an atomic type
	 */
	public static SequenceType ofAtomicType(short schemaType, short cardinality) {
		// The kind is fixed at 348 (atomic) and there is no name test, so only the schema code
		// restricts which values match.
		return new SequenceType((short) 348, null, schemaType, cardinality);
	}

	/**
	 * Create a sequencetype for a nodetype only
	 */
	public static SequenceType ofNodeType(short nodeType, short cardinality) {
		// Schema code 0 with no schema name, so matchesSchemaType accepts any value of the given
		// kind.
		return create(nodeType, null, (short) 0, null, cardinality);
	}
	
	/**
	 * 
	 * Create a sequencetype from its parts
	 */
	public static SequenceType create(short nodeKind, ExpandedQName qname, ExpandedQName schemaName, short cardinality) {
		// The assert is checked only when assertions are enabled; the constructor it calls
		// resolves schemaName to a code and may throw.
		assert(nodeKind != 0);
		return new SequenceType(nodeKind, qname, schemaName, cardinality);		
	}

	/**
	 * 
	 * Create a sequencetype from its parts
	 */
	public static SequenceType create(short nodeType, ExpandedQName qname, short schemaType, short cardinality) {
		// The code is stored as given, with no lookup and no schema name.
		return new SequenceType(nodeType, qname, schemaType, cardinality);
	}

	/**
	 * Create a sequencetype from its parts
	 */
	public static SequenceType create(short nodeType, ExpandedQName qname, short schemaType, ExpandedQName schemaName, short cardinality) {
		// Both schema code and name are stored as given, without checking that they agree.
		return new SequenceType(nodeType, qname, schemaType, schemaName, cardinality);
	}

	/**
	 * A DOM Node type constant, or one of 348, 401, 502 or 507.
	 */
	private final short nodeType;

	/**
	 * Null means no name constraint; for kind 401 its local part holds a Java class name, as
	 * matches shows.
	 */
	private final ExpandedQName qname;

	private final ExpandedQName schemaName;

	private final short schemaType;

	/**
	 * One of the cardinality codes 0 to 4 listed at the top of the class.
	 */
	private final short cardinality;

	/**
	 * Only used internally
	 */
	private ExpandedQName.Matcher qnameMatcher;
	
	/**
	 * Resolves the schema name to a code; a name outside the XML Schema namespace whose code is 0
	 * is kept as a name only, and matching it later depends on the value's TypeInfo.
	 */
	private SequenceType(short nodeType, ExpandedQName qname, ExpandedQName schemaName, short cardinality) {
		this.nodeType = nodeType;
		this.qname = qname;
		if (qname != null) {
			// The matcher is built once here, so matches can reuse it for every value it checks.
			qnameMatcher = qname.createMatcher();
		}
		if (schemaName != null) {
			this.schemaName = schemaName;
			this.schemaType = AbstractAtomicValue.lookupTypeCode(schemaName);
			// An unknown name in the XML Schema namespace is rejected with error XPST0051 rather
			// than stored with code 0.
			if (this.schemaType == 0 && "http://www.w3.org/2001/XMLSchema".equals(schemaName.getURI()))
				throw new MinetraXQueryTypeException(null, "XPST0051", "The XML Schema built-in type " + schemaName
						+ " is unknown.");
		} else {
			this.schemaName = null;
			this.schemaType = 0;
		}
		this.cardinality = cardinality;
	}
	private SequenceType(short nodeType, ExpandedQName qname, short schemaType, short cardinality) {
		this(nodeType, qname, schemaType, null, cardinality);
	}

	private SequenceType(short nodeType, ExpandedQName qname, short schemaType, ExpandedQName schemaName, short cardinality) {
		this.nodeType = nodeType;
		this.qname = qname;
		if (qname != null) {
			this.qnameMatcher = qname.createMatcher();
		}
		this.schemaType = schemaType;
		this.schemaName = schemaName;
		this.cardinality = cardinality;
	}
	
	public boolean isNumeric() {
		return isNumericType(this.schemaType);
	}
	/**
	 * True for the codes 302 to 317 and for 450.
	 */
	public static boolean isNumericType(short type) {
		switch (type) {
		case 302:
		case 303:
		case 304:
		case 305:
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
		case 450:
			return true;
		default:
			return false;
		}
	}
	public boolean isItemStar() {
		// Only item()* qualifies; item()+ with code 2 does not.
		return nodeType == 507 && cardinality == 1;
	}
	public boolean isAtomic() {
		return nodeType == 348;
	}
	public boolean isBoolean() {
		return isBooleanType(this.schemaType);
	}
	public static boolean isBooleanType(short type) {
		return type == 301;
	}
	public boolean allowsEmpty() {
		// Codes 1, 3 and 4 (zero or more, optional, empty) admit an empty sequence.
		return cardinality == 1 || cardinality == 3 || cardinality == 4;
	}
	/**
	 * With allow true, one or more (2) becomes zero or more (1) and exactly one (0) becomes
	 * optional (3); with allow false, 1 becomes 2 and 3 becomes 0; empty (4) is never changed.
	 */
	public SequenceType withPossiblyEmpty(boolean allow) {
		short newCard = this.cardinality;
		if (allow) {
			if (this.cardinality == 2) {
				newCard = 1;
			} else if (this.cardinality == 0) {
				newCard = 3;
			} 
		} else if (this.cardinality == 1) {
			newCard = 2;
		} else if (this.cardinality == 3) {
			newCard = 0;
		}
		return create(nodeType, qname, schemaType, schemaName, newCard);
	}
	
	public boolean allowsMany() {
		return cardinality == 2 || cardinality == 1;
	}
	/**
	 * With allow true, 0 becomes 2 and 3 becomes 1; with allow false, 2 becomes 0 and 1 becomes 3;
	 * a new instance is returned even when the code stays the same.
	 */
	public SequenceType withPossiblyMultiple(boolean allow) {
		short newCard = this.cardinality;
		if (allow) {
			if (this.cardinality == 0) {
				newCard = 2;
			} else if (this.cardinality == 3) {
				newCard = 1;
			} 
		} else if (this.cardinality == 2) {
			newCard = 0;
		} else if (this.cardinality == 1) {
			newCard = 3;
		}
		return create(nodeType, qname, schemaType, schemaName, newCard);
	}
	public SequenceType coerceTo(short otherType) {
		// Returns this when a numeric type meets a non-numeric target, or a boolean meets a
		// boolean target; otherwise it keeps kind, name and cardinality but drops the schema name
		// and sets the code to 350.
		if ((this.isNumeric() && ! isNumericType(otherType)) || (this.isBoolean() && isBooleanType(otherType)))
			return this;
		ExpandedQName schemaName = null;
		short newSchemaType = 350; 
		return create(nodeType, qname, newSchemaType, schemaName, cardinality);
	}
	/**
	 * Example: this one or more (2) with other optional (3) gives 1; this optional with other 2
	 * gives 1; this exactly one takes other's code; this 1 or 4 with a different code falls
	 * through the switch and comes back unchanged as a new instance.
	 */
	public SequenceType intersectCardinality(short other) {
		if (this.cardinality == other)
			return this;
		short newCard = this.cardinality;
		switch (this.cardinality) {
		case 0:
			newCard = other;
			break;
		case 2:
			switch (other) {
			case 0:
			case 2:
				return this;
			case 1:
			case 3:
				newCard = 1;
				break;
			}
			break;
		case 3:
			switch (other) {
			case 1:
			case 2:
				newCard = 1;
				break;
			default:
				return this;
			}
			break;
		}
		return create(nodeType, qname, schemaType, schemaName, newCard);
	}
	public short getCardinality() {
		return cardinality;
	}
	public short getNodeType() {
		return nodeType;
	}
	public short getSchemaType() {
		return schemaType;
	}
	/**
	 * Check whether this sequencetype matches the "other" sequencetype. 
	 * This function is used to check if one sequencetype is assignable to 
	 * another.  
	 * @param other The sequencetype to match with
	 * @return true if this matches the "other" sequencetype
	 */
	public boolean matchesSequenceType(SequenceType other) {
		// The empty sequence matches only the empty sequence, in either direction.
		if ((other.cardinality == 4) ^ (this.cardinality == 4))
			return false;
		boolean cardMatches = false;
		// Example: this exactly one (0) fits any other code, this optional (3) fits other zero or
		// more (1), but this 3 does not fit other 0.
		if (this.cardinality == other.cardinality) {
			cardMatches = true;
		} else if (this.cardinality == 0) {
			cardMatches = true;
		} else if (other.cardinality == 1) {
			cardMatches = true;
		}
		if (! cardMatches)
			return false;
		switch(other.nodeType) {
		case Node.ELEMENT_NODE:
		case Node.ATTRIBUTE_NODE:
		case Node.PROCESSING_INSTRUCTION_NODE:
		case Node.DOCUMENT_NODE:
			// Named node kinds: check for matching QNames.
			if (this.qname != null) {
				// The name comparison is delegated to ExpandedQName.matches.
				if (! this.qname.matches(other.qname))
					return false;
			} else {
				// A type without a name fits a named other only when the other's name is a
				// wildcard.
				if (other.qname != null && this.qname == null && !other.qname.isWildcard())
					return false;
			}
			// fall through
		case Node.TEXT_NODE:
		case Node.COMMENT_NODE:
			// Named kinds fall through to here, so after the name check the node kinds must also
			// be equal.
			if (this.nodeType != other.nodeType)
				return ! true;
			break;
		case 401:
			// A Java object type fits only another Java object type with an equal name.
			return this.nodeType == 401 && this.qname.equals(other.qname);
		case 348:
			if (! isAtomic())
				return false;
			break;
		case 502:
			// Any node accepts every kind of this except atomic values.
			if (nodeType == 348)
				return ! true;
			break;
		case 507:
			break;
		default:
			// Kinds not handled above, such as DOCUMENT_FRAGMENT_NODE, are treated as an internal
			// error.
			throw new MinetraXQueryInternalException("Unexpected node type in sequence " + other.nodeType);
		}
		// A schema code on the other side is compared by subtype; failing that a schema name is
		// compared by equality; with neither, the check passes.
		if (other.schemaType != 0) {
			return AbstractAtomicValue.isSubtypeOf(schemaType,other.schemaType);
		} else if (other.schemaName != null) {
			return other.schemaName.equals(this.schemaName); 
		}
		return true;
	}
	/**
	 * 
	 * @param val The value to match with this sequencetype
	 * @return true if val matches the sequencetype
	 */
	public boolean matches(XQueryValue val) {
		switch(nodeType) {
		case 401:
			if (val.getNodeType() != 401)
				return ! true;
			JavaValueNode jval = (JavaValueNode) val;
			try {
				// The value matches if its wrapped Java object is an instance of the named class;
				// a class that cannot be loaded gives false.
				Class<?> name = Class.forName(this.qname.getLocalPart());
				return name.isAssignableFrom(jval.getValue().getClass());
			}
			catch (ClassNotFoundException e) {
				return ! true;
			}
		case 348:
			// Atomic types reject any node before the schema check.
			return ! val.isNode() && matchesSchemaType(val);
		case 507:
			return true;
		default: {
			// Kind 502 accepts any node; every other kind requires the value's node type to equal
			// this kind exactly.
			if (nodeType == 502) {
				if (! val.isNode()) 
					return ! true;
			} else if (nodeType != val.getNodeType()) {
				return ! true;
			}
			if (qnameMatcher != null) {
				switch (val.getNodeType()) {
				case Node.ELEMENT_NODE:
					if (! qnameMatcher.matchesElement(val.asPersistentNode()))
						return ! true;
					break;
				case Node.ATTRIBUTE_NODE:
					if (! qnameMatcher.matchesAttribute(val.asPersistentNode()))
						return ! true;
					break;
				case Node.PROCESSING_INSTRUCTION_NODE:
					// Processing instructions compare the local part with the node name directly
					// instead of using the matcher.
					if (! qname.getLocalPart().equals(val.asPersistentNode().getNodeName()))
						return ! true;
					break;
				case Node.DOCUMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE: {
					// exactly one element node
					Node node = val.asPersistentNode().getFirstChild();
					Node elt = null;
					while (node != null) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if (elt != null) {
								return ! true;
							}
							elt = node;
						}
						node = node.getNextSibling();	
					}
					if (elt == null)
						return ! true;
					if (! qnameMatcher.matchesElement(elt))
							return ! true;
				}
				break;
				default:
					/* any other case */
					break;
				}
			}
		}

		}
		// Only the node kinds handled by the default branch reach the schema check here, since the
		// other cases return earlier.
		return matchesSchemaType(val);
	}
	
	private boolean matchesSchemaType(XQueryValue val) {
		// Having no schema constraint, or having code 350, accepts every value.
		if ((schemaType == 0 && schemaName == null) || schemaType == 350)
			return true;
		if (schemaType != 0) {
			// check the kind of the value
			if (! val.isKind(schemaType)) 
				return ! true;
			TypeInfo info = val.getSchemaTypeInfo();
			// The extra check runs only when the value has type info, a schema name is set, and
			// the code is not 330, 326 or 328.
			if (info != null && schemaName != null) {
				if (schemaType != 330 && schemaType != 326 && schemaType != 328) {
					if (val.isNode() && (val.getNodeType() == Node.ELEMENT_NODE || val.getNodeType() == Node.ATTRIBUTE_NODE)) {
						MinetraSchemaNode el = (MinetraSchemaNode) val.asPersistentNode();
						return ! el.isListValued();
						// Only the list case is checked, not type derivation
					}
				}
			}
			return true;
		}
		// With code 0 but a schema name set, a value without TypeInfo cannot be checked and is
		// rejected.
		TypeInfo info = val.getSchemaTypeInfo();
		if (info != null) {
			return isDerivedFromSchemaType(info, schemaName);
		}
		return ! true;
	}
	
	private static boolean isDerivedFromSchemaType(TypeInfo info, ExpandedQName schemaName) {
		String schemaUri = schemaName.getURI();
		String schemaLocalName = schemaName.getLocalPart();
		boolean equal = false;
		// A null URI counts as equal only to a null type namespace.
		if (schemaUri == null) {
			if (info.getTypeNamespace() == null) {
				equal = true;
			}
		} else {
			equal = schemaUri.equals(info.getTypeNamespace());
		}
		equal &= (schemaLocalName.equals(info.getTypeName()));
		// When the namespace and local name do not both match, it falls back to the DOM derivation
		// test, allowing restriction or extension.
		return equal || info.isDerivedFrom(schemaUri, schemaLocalName, TypeInfo.DERIVATION_RESTRICTION | TypeInfo.DERIVATION_EXTENSION)  ;
	}
	@Override
	public String toString() {
		// Empty-sequence ignores the kind, name and schema parts.
		if (cardinality == 4)
			return "empty-sequence()";
		StringBuilder res = new StringBuilder();
		switch (nodeType) {
		case Node.ELEMENT_NODE:
			res.append("element(");
			break;
		case Node.ATTRIBUTE_NODE:
			res.append("attribute(");
			break;
		case Node.COMMENT_NODE:
			res.append("comment(");
			break;
		case 502:
			res.append("node(");
			break;
		case Node.DOCUMENT_NODE:
			res.append("document-node(");
			break;
		case Node.TEXT_NODE:
			res.append("text(");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			res.append("processing-instruction(");
			break;
		case 401:
			res.append("java(");
			break;
		case 507:
			res.append("item(");
			break;
		case 348:
			// Atomic types print as the bare type name with no parentheses.
			if (schemaName != null) {
				res.append(schemaName);
			} else {
				res.append(AbstractAtomicValue.lookupTypeName(schemaType));
			}
			break;
		}
		// Example: an element kind with no name, code 0 and cardinality 3 prints as "element(*)?",
		// while item with no name prints as "item()".
		if (nodeType != 348) {
			if (qname != null) {
				res.append(qname);
			} else if (nodeType != 507 && nodeType != 502) {
				res.append('*');
			}
			if (schemaType != 0) {
				res.append(',');
				if (schemaName != null) {
					res.append(schemaName);
				} else {
					res.append(AbstractAtomicValue.lookupTypeName(schemaType));
				}
			}
			res.append(')');
		}
		// Code 0 adds no suffix; code 4 has already returned.
		switch (cardinality) {
		case 2:
			res.append('+');
			break;
		case 1:
			res.append('*');
			break;
		case 3:
			res.append('?');
			break;
		}
		return res.toString();
	}
	/**
	 * Test whether this sequence type equals another object
	 * @param other Object to compare with.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof SequenceType) {
			SequenceType os = (SequenceType) other;
			boolean res = os.nodeType == nodeType && os.cardinality == cardinality;
			// Schema codes 0 and 350 are treated as equal to each other.
			res &= (os.schemaType == schemaType) || (schemaType == 0 && os.schemaType == 350)
					|| (schemaType == 350 && os.schemaType == 0) ;
			// The reference test covers the case where both names are null.
			res &= (os.qname == qname) || (os.qname != null && os.qname.equals(qname));
			res &= (os.schemaName == schemaName) || (os.schemaName != null && os.schemaName.equals(schemaName));
			return res;
		}
		return false;
	}
}
