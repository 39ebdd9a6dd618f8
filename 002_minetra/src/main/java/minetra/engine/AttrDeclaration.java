package minetra.engine;

/**
 * An attribute declaration of an element.
 */
public final class AttrDeclaration {

	/** Used by getType to return the type of this attribute. */
	private int type;

	/** Used by getUsage to return the usage setting of this attribute. */
	private short usage;

	/** Used by getDefaultValue to return the default value of this attribute. */
	private String defaultValue;

	/**
	 * Used by getEnumeration to return all enumerated values of this
	 * attribute.
	 */
	private String enumeration;

	/**
	 * Name of the declared attribute.
	 */
	private String attrName;

	/**
	 * Name of the element that owns the attribute.
	 */
	private String ownerElementName;

	/**
	 * Constructor for creating an attribute declaration.
	 */
	public AttrDeclaration(String attrName, String ownerElementName, int type,
			short usage, String defaultValue, String enumeration) {
		// No argument is checked. attrName and ownerElementName must not be null, because equals
		// and hashCode call methods on them.
		this.attrName = attrName;
		this.ownerElementName = ownerElementName;
		this.type = type;
		this.usage = usage;
		this.defaultValue = defaultValue;
		this.enumeration = enumeration;
	}

	/**
	 * Gets the type of this Attribute as a string.
	 */
	public String getTypeAsString() {
		return AttributeNode.typeNameOf(type);
	}

	/**
	 * Gets the type of this Attribute.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the usage of this Attribute.
	 */
	public short getUsage() {
		return usage;
	}

	/**
	 * Gets the default value of this Attribute.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Gets the enumerated values of this Attribute.
	 */
	public String getEnumeration() {
		return enumeration;
	}

	/**
	 * Gets the name of this Attribute as it is declared.
	 */
	public String getAttrName() {
		return attrName;
	}

	/**
	 * Equality method. To check whether this declaration represents the same
	 * declaration as the given Object.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AttrDeclaration)) {
			return false;
		}
		AttrDeclaration compObj = (AttrDeclaration) obj;
		// Identity depends only on the attribute name and the owning element name; type, usage,
		// default value and enumeration are ignored.
		return compObj.attrName.equals(attrName)
				&& compObj.ownerElementName.equals(ownerElementName);
	}

	/**
	 * Hashcode method.
	 */
	@Override
	public int hashCode() {
		// The sum is consistent with equals, but swapping the two names gives the same hash.
		return attrName.hashCode() + ownerElementName.hashCode();
	}

}
