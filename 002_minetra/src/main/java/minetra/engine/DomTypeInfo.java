/*
 * Adapts a schema node's type to the DOM TypeInfo interface. The type name and namespace come
 * straight from the node, and derivation checks are passed to the Xerces complex or simple type
 * declaration behind it.
 */
package minetra.engine;

import org.apache.xerces.impl.dv.xs.XSSimpleTypeDecl;
import org.apache.xerces.impl.xs.XSComplexTypeDecl;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.TypeInfo;

public class DomTypeInfo implements TypeInfo {
    private final MinetraSchemaNode node;
    
    public DomTypeInfo(MinetraSchemaNode node) {
        super();
        this.node = node;
    }
    
    @Override
    public String getTypeName() {
        return node.getTypeName();
    }

    @Override
    public String getTypeNamespace() {
        return node.getTypeNamespace();
    }

    @Override
    public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
        // The list derivation bit is added to the caller's mask before delegating, so the mask
        // passed on includes it even when the caller passes 0.
        derivationMethod |= TypeInfo.DERIVATION_LIST;
        
        XSTypeDefinition typeDefinition = this.node.getTypeDefinition();
        // Any category other than complex is cast to the simple type declaration, and a definition
        // of another class would throw ClassCastException.
        if (typeDefinition.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE)
            return ((XSComplexTypeDecl )typeDefinition).isDOMDerivedFrom(typeNamespaceArg, typeNameArg, (short) derivationMethod);
        else
            return ((XSSimpleTypeDecl)typeDefinition).isDOMDerivedFrom(typeNamespaceArg, typeNameArg, (short) derivationMethod);
    }
}
