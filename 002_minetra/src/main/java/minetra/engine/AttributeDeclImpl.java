/*
 * Represents one attribute declaration of an abstract schema as a view over a DOM element. Its
 * name, type, value, use, enumeration and owner element are read from and written to attributes or
 * children of that element. Type names and their short codes come from two static maps built from
 * the same pairs, so getDataType and setDataType translate in opposite directions. toCache copies
 * the declaration into an AttrDeclaration. The static validateAttributeValue accepts either form,
 * checks one instance attribute value against it, and returns an error message or null.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASDataType;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASObjectList;

public final class AttributeDeclImpl extends AbstractASObject implements
    ASAttributeDecl
{
    public AttributeDeclImpl(Node relatedNode,
        SchemaDocument asDoc, boolean internalSubsetOnly)
    {
        super((short) 2, relatedNode, asDoc, internalSubsetOnly);
    }

    public String getObjectName()
    {
        return getAttributeOrNull("name");
    }

    public void setObjectName(String objectName)
    {
        setAttribute("name", objectName);
    }

    public ASDataType getDataType()
    {
        // CDATA unless the type attribute names a known type
        short type = 1;
        final String dataType = getNormalizedType();
        if (dataType != null)
        {
            final Short typeObj = typeNameToCode.get(dataType);
            if (typeObj != null)
            {
                type = typeObj.shortValue();
            }
        }
        return new SimpleASDataType(type);
    }

    /**
     * Upper-cases the type attribute with the English locale and folds any value beginning with
     * NOTATION to plain NOTATION, so 'notation (a|b)' becomes 'NOTATION' and matches its map key.
     * Returns null when the attribute is absent.
     */
    private String getNormalizedType()
    {
        String dataType = getAttributeOrNull("type");
        if (dataType != null)
        {
            dataType = dataType.toUpperCase(Locale.ENGLISH);
            if (dataType.startsWith("NOTATION"))
            {
                dataType = "NOTATION";
            }
        }
        return dataType;
    }

    /**
     * Gives AttributeNode the same normalized name that getDataType uses, so both treat 'notation
     * (x)' as NOTATION.
     */
    private int getTypeCode()
    {
        final String type = getNormalizedType();
        return AttributeNode.typeCodeFor(type);
    }

    /**
     * Stores the name paired with the type's code in the static table. A code outside the nine
     * pairs, for example 0, raises ASException 5000 and leaves the type attribute unchanged.
     */
    public void setDataType(ASDataType dataType)
    {
        final String codeString = typeCodeToName.get(dataType.getDataType());
        if (codeString != null)
        {
            setAttribute("type", codeString);
        }
        else
        {
            throw new ASException((short) 5000, "You cannot set this data-type in this type of schema");
        }
    }

    public String getDataValue()
    {
        return getAttributeOrNull("value");
    }

    /**
     * Giving a value to an attribute whose use is optional (0) switches its use to default (1);
     * fixed and required keep their use.
     */
    public void setDataValue(String attributeValue)
    {
        setAttribute("value", attributeValue);
        if (getDefaultType() == 0)
        {
            setDefaultType((short) 1);
        }
    }

    /**
     * Joins the value attributes of the enumeration children under the first child with '|', so
     * children with values a and b yield 'a|b'. Returns null when the element has no children or
     * its first child has none.
     */
    public String getEnumAttr()
    {
        String enumAttr = null;
        final Element attributeDecl = (Element) getRelatedNode();
        if (attributeDecl.getFirstChild() != null)
        {
            for (Element enumeration =
                (Element) attributeDecl.getFirstChild().getFirstChild(); enumeration != null; enumeration =
                (Element) enumeration.getNextSibling())
            {
                final String option = enumeration.getAttribute("value");
                if (enumAttr == null)
                {
                    enumAttr = option;
                }
                else
                {
                    enumAttr += "|" + option;
                }
            }
        }
        return enumAttr;
    }

    /**
     * Replaces any declared type with an enumeration. The type attribute and the first child are
     * dropped, then a simpleType child with base ENUMERATION gets one enumeration child per
     * option, which is the shape getEnumAttr reads back.
     */
    public void setEnumAttr(String enumAttr)
    {
        final Element attributeDecl = (Element) getRelatedNode();
        attributeDecl.removeAttribute("type");
        if (attributeDecl.hasChildNodes())
        {
            attributeDecl.removeChild(attributeDecl.getFirstChild());
        }
        // StringTokenizer skips empty tokens, so 'a||b' gives two options, and counting the tokens
        // first sizes the array exactly.
        final StringTokenizer optionTokens = new StringTokenizer(enumAttr, "|");
        final String[] options = new String[optionTokens.countTokens()];
        int i = 0;
        String option;
        while (optionTokens.hasMoreTokens())
        {
            options[i] = optionTokens.nextToken();
            i++;
        }
        Element optionElt;
        final Element simpleType = createElement("simpleType");
        attributeDecl.appendChild(simpleType);
        createQualifiedAttribute(simpleType, "base", "ENUMERATION");
        for (i = 0; i < options.length; i++)
        {
            option = options[i];
            optionElt = createElement("enumeration");
            simpleType.appendChild(optionElt);
            createQualifiedAttribute(optionElt, "value", option);
        }
    }

    /**
     * Returns null when no owner element name is stored; otherwise returns a list that resolves
     * the name only when its items are requested.
     */
    public ASObjectList getOwnerElements()
    {
        final String eltName = getAttributeOrNull("ext:element");
        if (eltName != null)
            return new GetOwnerElementsASObjectList();
        else
            return null;
    }

    /**
     * Looks the stored name up again on every getItems call, so it follows later changes to
     * ext:element. Yields a one-element list, or null when the name is unset or no element
     * declaration is found.
     */
    private class GetOwnerElementsASObjectList extends AbstractASObjectList
    {
        public List<ElementDeclImpl> getItems()
        {
            final String eltName = getAttributeOrNull("ext:element");
            if (eltName != null)
            {
                final Element ownerElement = findElementDeclaration(eltName);
                if (ownerElement != null)
                {
                    final ElementDeclImpl elementDecl = new ElementDeclImpl(ownerElement,
                                                                      getSchemaDocument(), internalSubsetOnly);
                    return Collections.singletonList(elementDecl);
                }
            }
            return null;
        }
    }

    public String getOwnerElementName()
    {
        return getAttributeOrNull("ext:element");
    }

    /**
     * Only zero or one owner can be stored: an empty list removes the name, one item stores its
     * object name, and two or more raise ASException 5000 without changing anything.
     */
    public void setOwnerElements(ASObjectList ownerElements)
    {
        switch (ownerElements.getLength())
        {
            case 0:
                removeAttribute("ext:element");
                break;
            case 1:
                final String elementName = ownerElements.item(0).getObjectName();
                setAttribute("ext:element", elementName);
                break;
            default:
                throw new ASException((short) 5000, "This type of schema does not allow multiple owner elements for one attribute");
        }
    }

    /**
     * Maps the use attribute to a constraint code: fixed gives 2, default 1, required 3, and any
     * other value, including optional, gives 0.
     */
    public short getDefaultType()
    {
        final String use = getAttributeOrNull("use");
        if (use.equals("fixed"))
        {
            return 2;
        }
        else if (use.equals("default"))
        {
            return 1;
        }
        else if (use.equals("required"))
        {
            return 3;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Inverse of getDefaultType; a code other than 0 to 3 leaves use unchanged.
     */
    public void setDefaultType(final short constraintType)
    {
        switch (constraintType)
        {
            case 0:
                setAttribute("use", "optional");
                break;
            case 1:
                setAttribute("use", "default");
                break;
            case 2:
                setAttribute("use", "fixed");
                break;
            case 3:
                setAttribute("use", "required");
                break;
        }
    }

    /**
     * Reads every property once into an AttrDeclaration so that repeated validations need not walk
     * the DOM again.
     */
    public AttrDeclaration toCache()
    {
        final short usage = getDefaultType();
        final String defaultValue = getDataValue();
        final int type = getTypeCode();
        final String enumAttr = getEnumAttr();
        final String ownerElementName = getOwnerElementName();
        return new AttrDeclaration(getObjectName(), ownerElementName, type, usage, defaultValue, enumAttr);
    }

    /**
     * Accepts an AttrDeclaration as is or converts an AttributeDeclImpl with toCache; anything
     * else, null included, raises an internal MinetraException. Returns null for a valid value,
     * otherwise the first failing check's message, in the order presence, fixed value,
     * enumeration, type.
     */
    public static String validateAttributeValue(
        DocumentNode instanceDoc,
        Set<String> attributeIDs,
        Set<String> duplicateAttributeIDs,
        String textValue,
        Object attrDeclOrAttrDeclCache)
    {
        final AttrDeclaration cache;
        if (attrDeclOrAttrDeclCache instanceof AttrDeclaration)
            cache = (AttrDeclaration) attrDeclOrAttrDeclCache;
        else if (attrDeclOrAttrDeclCache instanceof AttributeDeclImpl)
            cache = ((AttributeDeclImpl) attrDeclOrAttrDeclCache).toCache();
        else
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected type for 'attrDeclOrAttrDeclCache': " + (attrDeclOrAttrDeclCache==null?"null":attrDeclOrAttrDeclCache.getClass().getName()));

        final short use = cache.getUsage();
        final String defaultValue = cache.getDefaultValue();
        String cacheEnum = cache.getEnumeration();
        String type = cache.getTypeAsString();

        // 2 = fixed, 3 = required
        if (textValue == null && (use == 2
                                  || use == 3))
        {
            // A missing value fails only for fixed or required use; for default or optional use it
            // is accepted with no further checks.
            return "attribute must be present";
        }
        else if (textValue == null)
        {
            return null;
        }
        else if (use == 2 && !textValue.equals(defaultValue))
        {
            // Fixed use needs an exact match: with default 'x', the value 'y' returns does not
            // match fixed value 'x'.
            return "does not match fixed value '" + defaultValue + "'";
        }

        // The enumeration is split on '|' and compared exactly, stopping at the first match; with
        // 'a|b', the value 'c' fails.
        if (cacheEnum != null)
        {
            boolean found = false;
            for (final StringTokenizer items =
                new StringTokenizer(cacheEnum, "|"); items.hasMoreTokens()
                && !found;)
            {
                if (items.nextToken().equals(textValue))
                {
                    found = true;
                }
            }

            if (!found)
            {
                return "does not match any value in enumeration '"
                    + cacheEnum + "'";
            }
        }

        // At most one branch matches a given type name. CDATA and names with no branch leave
        // correctForType null, so the value passes.
        String correctForType = null;
        if (type != null)
        {
            if (type.equals("ID"))
            {
                correctForType = checkIdValue(instanceDoc, attributeIDs,
                    duplicateAttributeIDs, textValue, false, false);
            }
            if (type.equals("IDREF"))
            {
                correctForType = checkIdValue(instanceDoc, attributeIDs,
                    duplicateAttributeIDs, textValue, true, false);
            }
            if (type.equals("IDREFS"))
            {
                correctForType = checkIdValue(instanceDoc, attributeIDs,
                    duplicateAttributeIDs, textValue, true, true);
            }
            if (type.equals("ENTITY"))
            {
                correctForType = checkEntityValue(instanceDoc.getDoctype(), textValue, false);
            }
            if (type.equals("ENTITIES"))
            {
                correctForType = checkEntityValue(instanceDoc.getDoctype(), textValue, true);
            }
            if (type.equals("NOTATION"))
            {
                correctForType = checkNotationValue(instanceDoc.getDoctype(), textValue);
            }
            if (type.equals("NMTOKEN"))
            {
                correctForType = checkNmToken(textValue, false);
            }
            if (type.equals("NMTOKENS"))
            {
                correctForType = checkNmToken(textValue, true);
            }
        }
        if (correctForType != null)
            return correctForType;

        return null;
    }

    /**
     * Splits the value on whitespace. With shouldExist set (IDREF, IDREFS) each token must be in
     * docIDs; otherwise (ID) the token must not be in duplicateDocIDs. An empty value fails unless
     * multiple is set, and a value of only whitespace passes because no token is read.
     */
    private static String checkIdValue(DocumentNode instanceDoc,
        Set<String> docIDs, Set<String> duplicateDocIDs, String textValue,
        boolean shouldExist, boolean multiple)
    {
        if (textValue.equals(""))
        {
            if (multiple)
            {
                return null;
            }
            return "ID must be specified";
        }
        final StringTokenizer ids = new StringTokenizer(textValue);
        while (ids.hasMoreTokens())
        {
            final String id = ids.nextToken();
            // For a single-valued type a second token fails at once, so 'a b' as IDREF returns
            // expected only one id before 'a' itself is looked up.
            if (ids.hasMoreTokens())
            {
                if (!multiple)
                {
                    return "expected only one id";
                }
            }
            if (shouldExist)
            {
                if (!docIDs.contains(id))
                {
                    return "id does not occur in document";
                }
            }
            else if (duplicateDocIDs.contains(id))
            {
                return "id occurs multiple times";
            }
        }
        return null;
    }

    /**
     * The doctype test comes first, so even an empty value fails when there is no doctype. Each
     * whitespace-separated name must be a declared entity, and a single-valued type rejects a
     * second name as for IDs.
     */
    private static String checkEntityValue(DocumentType instanceDocType,
        String textValue, boolean multiple)
    {
        if (instanceDocType == null)
        {
            return "there is no doctype";
        }
        if (textValue.equals(""))
        {
            if (multiple)
            {
                return null;
            }
            return "entity must be specified";
        }
        final NamedNodeMap entities = instanceDocType.getEntities();
        final StringTokenizer entNames = new StringTokenizer(textValue);
        while (entNames.hasMoreTokens())
        {
            final String entName = entNames.nextToken();
            if (entNames.hasMoreTokens())
            {
                if (!multiple)
                {
                    return "only one entity name expected";
                }
            }
            if (entities.getNamedItem(entName) == null)
            {
                return "entity not specified in DTD";
            }
        }
        return null;
    }

    /**
     * Unlike IDs and entities, an empty value fails even for NMTOKENS. Each whitespace-separated
     * token must pass XmlNameChecks.isValidNmtoken.
     */
    private static String checkNmToken(String textValue, boolean multiple)
    {
        if (textValue.equals(""))
        {
            return "nmtoken must be specified";
        }
        final StringTokenizer names = new StringTokenizer(textValue);
        while (names.hasMoreTokens())
        {
            final String name = names.nextToken();
            if (names.hasMoreTokens())
            {
                if (!multiple)
                {
                    return "expected only one name";
                }
            }
            if (!(XmlNameChecks.isValidNmtoken(name, true)))
            {
                return "characters do not match an NMToken";
            }
        }
        return null;
    }

    /**
     * Looks the whole value up as one notation name, without splitting on whitespace.
     */
    private static String checkNotationValue(DocumentType instanceDocType,
        String notationName)
    {
        if (instanceDocType == null)
        {
            return "there is no doctype";
        }
        final NamedNodeMap notations = instanceDocType.getNotations();
        if (notations.getNamedItem(notationName) == null)
        {
            return "notation not specified in DTD";
        }
        return null;
    }

    /**
     * Written only in the static block below.
     */
    private static final Map<String, Short> typeNameToCode;
    private static final Map<Short, String> typeCodeToName;
    static
    {
        typeCodeToName = new HashMap<Short, String>();
        typeNameToCode = new HashMap<String, Short>();
        // Codes and names are parallel arrays: entry i of one pairs with entry i of the other, so
        // CDATA is 1 and NOTATION is 10. Both maps get every pair, which makes them inverses.
        final short[] codes = {
            1, 11, 12,
            13, 14,
            15, 16,
            17, 10};
        final String[] names = {
            "CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN",
            "NMTOKENS", "NOTATION"};
        for (int i = 0; i < codes.length; i++)
        {
            final Short code = codes[i];
            final String name = names[i];
            typeCodeToName.put(code, name);
            typeNameToCode.put(name, code);
        }
    }
}
