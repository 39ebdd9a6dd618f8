/*
 * Builds in-memory indexes of the element and attribute declarations in a SchemaDocument on the
 * first lookup, then answers queries by element name or by element/attribute pair. Each public
 * getter calls initialize, which walks the document's declarations once. Element declarations with
 * a name go to loadElement; attribute declarations with an ext:element attribute go to
 * loadAttribute. Lookups that find nothing locally fall back to an optional parent cache, so a
 * child cache can add to a parent's definitions or shadow them.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DTDCache caches the element/attribute definitions from a DTD for easy
 * retrieval.
 */
public class DtdCache {
    /**
     * Set by initialize so later calls skip the pass over the declarations.
     */
    private boolean initialized;

	private final SchemaDocument dtdDoc;
 	/**
 	 * Attributes grouped by owner element name, in declaration order; backs getAttributes.
 	 */
 	private final Map<String/*elementName*/, List<AttrDeclaration>> attrsByElement = new HashMap<String, List<AttrDeclaration>>();
 	/**
 	 * The same attributes keyed by element and attribute name together; backs getAttribute.
 	 */
 	private final Map<EltAttrName, AttrDeclaration> attrsByPair = new HashMap<EltAttrName, AttrDeclaration>();
 	/**
 	 * Element caches keyed by object name; a later declaration with the same name replaces an
 	 * earlier one.
 	 */
 	private final Map<String,EltDeclCache> elementsByName = new HashMap<String, EltDeclCache>();

 	// parent, for overloading elements/attributes.
 	private final DtdCache parentCache;

 	public DtdCache(final SchemaDocument dtdDoc)
    {
 	    this(dtdDoc, null);
    }

 	public DtdCache(final SchemaDocument dtdDoc, final DtdCache parentCache)
    {
 		this.dtdDoc = dtdDoc;
 		this.parentCache = parentCache;
 	}

    /**
     * Initializes the DtdCache by loading everything we know.  Idempotent.
     */
    private void initialize()
    {
        if (!initialized)
        {
     		// Iterate over definitions, building up Eltdecls and AttrDecls.
            Iterator<ElementNode> declIterator = dtdDoc.getDeclarations(true);
            while (declIterator.hasNext())
            {
                final ElementNode declaration = declIterator.next();

                if (declaration.getTagName().equals("element") && declaration.hasAttribute("name"))
                {
                    loadElement(declaration);
                }

                if (declaration.getTagName().equals("attribute") && declaration.hasAttribute("ext:element"))
                {
                    loadAttribute(declaration);
                }
            }
        }
        initialized  = true;
    }

    /**
     * Handle element definition for the DtdCache.
     */
    private void loadElement(final ElementNode declaration)
    {
        final ElementDeclImpl decl = new ElementDeclImpl(declaration, dtdDoc, false);
        final EltDeclCache cache = decl.buildEltDeclCache();

        elementsByName.put(decl.getObjectName(), cache);
    }

    /**
     * Handle attribute definition for the DtdCache.
     */
    private void loadAttribute(final ElementNode declaration)
    {
        final AttributeDeclImpl decl = new AttributeDeclImpl(declaration, dtdDoc, false);
        final String attrName = decl.getObjectName();
        // Attributes whose owner element name is null are not indexed, since both attribute maps
        // are keyed by element name.
        String eltName = decl.getOwnerElementName();

        if (eltName != null)
        {
            final AttrDeclaration cache = decl.toCache();
            attrsByPair.put(new EltAttrName(eltName, attrName), cache);
            // The list is created for the first attribute of each element; later attributes append
            // to it.
            if (!attrsByElement.containsKey(eltName))
            {
                attrsByElement.put(eltName, new ArrayList<AttrDeclaration>());
            }
            final List<AttrDeclaration> attrList = attrsByElement.get(eltName);
            attrList.add(cache);
        }
    }

    /**
     * Merges this cache's attributes for eltName with the parent's local ones. Only the direct
     * parent is consulted, because getLocalAttributes on the parent does not recurse further.
     */
    public Iterator<AttrDeclaration> getAttributes(final String eltName)
    {
        initialize();
        final List<AttrDeclaration> localResult = getLocalAttributes(eltName);

        if (parentCache == null)
        {
            return localResult.iterator();
        }
        else
        {
            final List<AttrDeclaration> parentResult = parentCache.getLocalAttributes(eltName);
            // When only one side has entries, its list is returned directly and keeps declaration
            // order.
            if (parentResult.isEmpty())
            {
                return localResult.iterator();
            }
            else if (localResult.isEmpty())
            {
                return parentResult.iterator();
            }
            else
            {
                // With entries on both sides, the HashSet drops equal declarations, and iteration
                // order follows the set rather than the declarations.
                final HashSet<AttrDeclaration> mergedResult = new HashSet<AttrDeclaration>(parentResult);
                mergedResult.addAll(localResult);
                return mergedResult.iterator();
            }
        }
    }

    private List<AttrDeclaration> getLocalAttributes(final String eltName)
    {
        initialize();
        // An element with no attributes yields an empty list, not null.
        final List<AttrDeclaration> localResult = attrsByElement.get(eltName);

        if (localResult == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return localResult;
        }
    }

    /**
     * The local pair wins. Otherwise the parent's getAttribute is called, which falls back in
     * turn, so the whole parent chain is searched; the result is null if no cache has the pair.
     * Both names must be non-null because EltAttrName.hashCode dereferences them.
     */
    public AttrDeclaration getAttribute(final String eltName, final String attributeName)
    {
        initialize();
        AttrDeclaration result = attrsByPair.get(new EltAttrName(eltName, attributeName));
        if (result == null && parentCache != null)
        {
            result = parentCache.getAttribute(eltName, attributeName);
        }
        return result;
    }

    /**
     * Same local-first search up the parent chain as getAttribute; null when no cache declares the
     * element.
     */
    public EltDeclCache getElement(final String eltName)
    {
        initialize();
        EltDeclCache result = elementsByName.get(eltName);
        if (result == null && parentCache != null)
        {
            result = parentCache.getElement(eltName);
        }
        return result;
    }

    /**
     * Value class for composite key lookups.
     */
    private static final class EltAttrName {
        private final String eltName;
        private final String attrName;

        private EltAttrName(final String eltName, final String attrName) {
            this.eltName = eltName;
            this.attrName = attrName;
        }

        @Override
        public int hashCode() {
            // Built from both names so that keys equal under equals hash alike; neither name may
            // be null.
            return eltName.hashCode() ^ attrName.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            final EltAttrName other = (EltAttrName)obj;
            return eltName.equals(other.eltName) && attrName.equals(other.attrName);
        }
    }
}
