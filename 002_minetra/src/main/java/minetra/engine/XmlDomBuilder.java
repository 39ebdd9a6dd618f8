/*
 * Builds a DOM tree from Xerces XNI document callbacks, appending each new node to the node on top
 * of a stack whose bottom entry is the document, pushed in startDocument and popped in
 * endDocument. Character data is buffered in a growable array and turned into a text or CDATA node
 * by flushText only when another event arrives, and pure whitespace may be dropped depending on
 * schema augmentations and configuration. An LSParserFilter from the configuration can reject an
 * element at its start tag, after which skippedElement and skipDepth suppress most content
 * callbacks until the matching end tag; it can also remove finished nodes afterwards.
 * Configuration flags are reread at every startDocument, and PSVI from augmentations is attached
 * to elements and attributes when enabled.
 */
package minetra.engine;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSParserFilter;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A class for converting an XNI stream to a DOM. Used when an XML document is parsed into DOM.
 *
 */
public class XmlDomBuilder implements XMLDocumentHandler {
    
    /**
     * Predefined entity names; references to these get no EntityReference node and their text is
     * merged into the surrounding text.
     */
    private static final Map<String,String> entityMap = createEntityMap();
 
    private final CatalogDOMImplementation domImplementation;
    private DocumentNode document;    
    /**
     * Open nodes, innermost on top; each entry also records whether the node's schema type allows
     * only element content.
     */
    private final Stack<StackElement> stack; 
    private XmlNodeHandler errorHandler;
    private DtdHandler dtdHandler;
    private final DomParserConfiguration config;    
    private XMLLocator locator;
    /**
     * Set once any startElement receives augmentations and never cleared afterwards;
     * shouldKeepText uses it to tell whether schema information is available for whitespace
     * decisions.
     */
    private boolean hasAugmentations;
    private String systemId;
    private String publicId;
    private String currentEntityName;
    /**
     * Element rejected by the filter at its start tag; while non-null, isSkipping reports true and
     * content callbacks return early.
     */
    private Element skippedElement;
    /**
     * Number of start tags nested inside the skipped element, so that endElement can recognize the
     * skipped element's own end tag when this reaches zero.
     */
    private int skipDepth;
    private boolean insideDtd;
    /**
     * Pending character data, valid up to textLength; it grows by doubling in appendText and is
     * emptied by flushText.
     */
    private char[] textBuffer = new char[16];
    private int textLength;
    /**
     * Stays true while text comes only from ignorableWhitespace; characters() clears it, and
     * flushText copies it into the text node's element-content-whitespace flag before resetting
     * it.
     */
    private boolean whitespaceOnly = true;
    private boolean inCdata;
    private boolean namespaceDeclarations;
    private boolean namespaces;
    private boolean psviEnabled;
    private boolean validating;
    private boolean validate;
    private boolean elementContentWhitespace;
    
    public XmlDomBuilder(CatalogDOMImplementation domImplementation, DomParserConfiguration config) {
        this.config = config;        
        this.stack = new Stack<StackElement>();
        this.domImplementation = domImplementation;
    }  
    
    private void loadConfigFlags() {
        namespaceDeclarations = config.getBoolean("namespace-declarations");
        namespaces = config.getBoolean("namespaces");
        psviEnabled = config.getBoolean("minetra-psvi");
        // True when either validation flag is set; shouldKeepText keeps all whitespace if this
        // holds but no augmentations have been seen.
        validating = config.getBoolean("validate") | config.getBoolean("validate-if-schema");
        validate = config.getBoolean("validate");
        elementContentWhitespace = config.getBoolean("element-content-whitespace");  
    }

    private static Map<String,String> createEntityMap() {
        Map<String,String> entities = new HashMap<String,String>();
        entities.put("amp", "&");
        entities.put("quot", "\"");
        entities.put("apos", "'");
        entities.put("lt", "<");              
        entities.put("gt", ">");  
        return entities;
    }
 
    public void startDocument(XMLLocator loc, String encoding, NamespaceContext namespaceContext, Augmentations augs) {    
        // Flags are read here rather than in the constructor, so configuration changes take effect
        // for the next document parsed.
        loadConfigFlags();
        try {      
            // A document supplied through setDocument is reused; only a newly created document
            // gets the PSVI parameter set.
            if (document == null) {
                document = domImplementation.createDocument(null, null, null);
                if (psviEnabled && namespaces) {
                    DocumentConfiguration domConfig = document.getDomConfig();
                    domConfig.setParameter("minetra-psvi", true);
                }
            }
            locator = loc; 
            // The document becomes the bottom stack entry, which endDocument pops last.
            pushNode(document);
            document.setInputEncoding(encoding);
            document.setDocumentURI(loc.getExpandedSystemId());
        } catch (Exception a) {
            throwError(a.getMessage(), locator, a);
        }
    }
   
    public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) {
        document.setXmlVersion(version);
        document.setXmlEncoding(encoding);
        // Only the exact value "yes" marks the document standalone; null or any other value gives
        // false.
        document.setXmlStandalone("yes".equals(standalone));
    }
 
    public void doctypeDecl(String rootElement, String doctypePublicId, String doctypeSystemId, Augmentations augs) {
        
       /**
        * If the 'disallow-doctype' property is set, a fatal error is reported
        * to the user's error handler.
        */                    
       if (config.getBoolean("disallow-doctype")) {
           // The return value of handleError is not consulted, so processing continues and the
           // document type node is still added below.
           DOMErrorHandler userHandler = (DOMErrorHandler)config.getParameter("error-handler");
           if (userHandler != null) {
               DomError error = new DomError(
                   DOMError.SEVERITY_FATAL_ERROR, 
                "Doctype encountered while 'disallow-doctype' set", 
                null, null, 
                null, 
                new DomLocator(getCurrentNode(false)));
               error.setType("doctype-not-allowed");
               userHandler.handleError(error);                    
           }
       }        
           
       publicId = doctypePublicId;
       systemId = doctypeSystemId;
       // Reads the raw top of the stack, which is the document only when no element or entity
       // reference is open.
       PersistentNode parent = getCurrentNode(false);
       if (!(parent instanceof DocumentNode)) {
            throwError("Document type not a child of document", locator, null);
       }
       DocumentNode doc = (DocumentNode)parent;
       DocumentTypeImpl docType = doc.createDocumentType(rootElement, doctypePublicId, doctypeSystemId);
       doc.appendChild(docType, false);
       // isSkipping resets this flag, so the next content callback that checks skip state ends it.
       setInsideDtd(true);
    }

    public void comment(XMLString text, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        if (config.getBoolean("comments")) {
            String txt = new String(text.ch, text.offset, text.length);
            try {
                // Pending text is flushed first so that it precedes the comment among the parent's
                // children.
                flushText();
                // Uses the nearest stack entry that is in the tree, so content of an element the
                // filter skipped attaches to that element's nearest attached ancestor.
                PersistentNode parent = getCurrentNode(true);
                CommentNode comment = document.createComment(txt);
                parent.appendChild(comment, false);                
                applyNodeFilter(comment);
            } catch (Exception a) {
                throwError(a.getMessage(), locator, a);
            }
        }
    }
    
    public void processingInstruction(String target, XMLString data, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            flushText();
            PersistentNode parent = getCurrentNode(true);
            StoredProcessingInstruction instruction = document.createProcessingInstruction(target, data.toString());
            parent.appendChild(instruction, false);
            applyNodeFilter(instruction);
        } catch (Exception a) {
            throwError(a.getMessage(), locator, a);
        }        
    }

    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) {                
        if (augs != null) {
            hasAugmentations = true;
        }
        // Nested start tags inside a rejected element are only counted; no node is built for them.
        if (isSkipping()) {
            skipDepth++;
            return;
        }
        try {
            flushText();
            PersistentNode parent = getCurrentNode(true);
            
            /**
             * Without augmentations no PSVI is available while validating,
             * so PSVI storage is switched off for the document.
             */
            if (psviEnabled && augs == null && validate) {
                psviEnabled = false;
                DocumentConfiguration domConfig = document.getDomConfig();
                domConfig.setParameter("minetra-psvi", false);
            }
           
            ElementNode elem = createElement(element.uri, element.rawname);               
            addAttributes(attributes, elem);
            
            short acceptCode = NodeFilter.FILTER_ACCEPT;
            LSParserFilter nodeFilter = config.getFilter();              
            // The filter is not asked about the root element, because its parent is the document.
            if (nodeFilter != null &&  !(parent instanceof Document)) {
                acceptCode = nodeFilter.startElement(elem);
            }
            // FILTER_ACCEPT appends the element, except the root, which endElement appends once
            // complete. FILTER_SKIP still pushes it without appending, so its children are
            // promoted to the nearest in-tree ancestor. FILTER_REJECT starts skipping.
            if (acceptCode == NodeFilter.FILTER_ACCEPT) {
                if (!(parent instanceof Document)) {
                    parent.appendChild(elem, false);
                }                
                notifyNode(elem, false);
            }            
            if (acceptCode != NodeFilter.FILTER_REJECT) {
                // Marks elements whose schema type is complex with element-only content, so
                // shouldKeepText can drop whitespace-only text directly inside them.
                boolean elementContentOnly = false;  
                if (augs != null) {
                    ElementPSVI elemPSVI  = (ElementPSVI)augs.getItem("ELEMENT_PSVI");
                    if (elemPSVI != null) {
                        XSTypeDefinition type = elemPSVI.getTypeDefinition();
                        if (type instanceof XSComplexTypeDefinition) {
                            XSComplexTypeDefinition ctype = (XSComplexTypeDefinition)type;
                            if (ctype.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT) {
                                elementContentOnly = true;
                            }        
                        }
                    }
                }
                stack.push(new StackElement(elem, elementContentOnly));            
            } else {
                skippedElement = elem;
            }            
        } catch (Exception a) {
            throwError(a.getMessage(), locator, a);
        }        
    }

    public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) {
        // A rejected empty element sets skippedElement here, and endElement then sees skipDepth 0
        // and clears it at once.
        startElement(element, attributes, augs);
        endElement(element, augs);
    }

    private boolean isParameterEntity(String name) {
        return name.startsWith("%");
    }

    public void startGeneralEntity(String name, XMLResourceIdentifier identifier, String encoding, Augmentations augs) {        
        // The entity name and the DTD handler notification come before the skip check, so textDecl
        // and the DTD handler see entities even inside a skipped element.
        currentEntityName = name;
        if ((encoding != null && dtdHandler != null)) {
            dtdHandler.startEntity(name, encoding);
        }
        if (isSkipping()) {
            return;
        }
        // Parameter entities (leading '%') and the predefined entities produce no node; other
        // general entities get an EntityReference node that is pushed so the entity's content
        // becomes its children.
        if (!isParameterEntity(name) && config.getBoolean("entities")) {
            try {                
                if (!entityMap.containsKey(name)) {
                    flushText();
                    EntityReferenceNode entityRef = document.createEntityReference(name, false);
                    PersistentNode parent = getCurrentNode(true);
                    parent.appendChild(entityRef, false);
                    pushNode(entityRef);
                }
            } catch (Exception a) {
                throwError(a.getMessage(), locator, a);
            }            
        }         
    }

    public void textDecl(String version, String encoding, Augmentations augs) {
        String name = currentEntityName;
        if ((version != null || encoding != null) && dtdHandler != null) {
            dtdHandler.textDeclaration(name, version, encoding);            
        }
    }

    public void endGeneralEntity(String name, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        EntityReferenceNode result = null;
        // These checks mirror startGeneralEntity, so a pop happens only for entities that pushed a
        // node.
        if (!isParameterEntity(name) && config.getBoolean("entities")) {
            try {                  
                if (!entityMap.containsKey(name)) {
                    PersistentNode current = getCurrentNode(false);
                    // The top of the stack must be the reference pushed by startGeneralEntity;
                    // otherwise the begin and end events do not pair up.
                    if (current.getNodeType() != Node.ENTITY_REFERENCE_NODE) {
                        throwError("mismatch begin end ParsedEntity", locator, null);
                    } else {                        
                        flushText();
                        result = (EntityReferenceNode)popNode();    
                        // The reference is made read-only only after its content is complete, and
                        // applyNodeFilter does not remove rejected nodes from read-only parents.
                        result.setReadOnly(true); 
                        applyNodeFilter(result);
                    } 
                }            
            } catch (Exception a) {
                throwError(a.getMessage(), locator, a);
            }            
        }  
        // The DTD handler is told only about entities that produced a reference node.
        if (result != null && dtdHandler != null) {
            dtdHandler.endEntity(result);
        }     
    }

    public void characters(XMLString text, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            appendText(text.ch, text.offset, text.length);
            // Any text from characters() counts as non-whitespace content, even if it is only
            // blanks.
            whitespaceOnly = false;
        } catch (Exception a) {
            throwError(a.getMessage(), locator, a);
        } 
    }

    public void ignorableWhitespace(XMLString text, Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            // Ignorable whitespace is buffered only when element-content-whitespace is on, and it
            // leaves whitespaceOnly untouched.
            if (elementContentWhitespace) {
                appendText(text.ch, text.offset, text.length);
            }
        } catch (Exception a) {
            throwError(a.getMessage(), locator, a);
        } 
    }

    public void endElement(QName element, Augmentations augs) {
        PersistentNode node = null;
        if (isSkipping()) {
            // skipDepth zero means this is the skipped element's own end tag. For a rejected
            // <a><b/></a>: start b gives 1, end b gives 0, and end a clears skippedElement.
            if (skipDepth == 0) {
                skippedElement = null;
                return;
            }
            skipDepth--;
            return;
        }
        try {                       
            // Errors for the element are delivered before its trailing text is flushed and before
            // it is popped.
            notifyCurrentParent();            
            flushText();   
            node = popNode();                    
            if (node instanceof Element) {                
                // After the pop, a document on top means the popped element is the root, which
                // startElement left unattached; it is appended only now, with the second argument
                // true.
                if (getCurrentNode(false) instanceof Document) {
                    getCurrentNode(false).appendChild(node, true);
                }
                applyNodeFilter(node);
            } else if (!(node instanceof Text)) {
                throwError("mismatch begin end Element " + node, locator, null);                  
            }
        } catch (Exception a) {          
            throwError(a.getMessage(), locator, a);
        }
        if (augs != null) {
            // PSVI arrives with the end tag and is attached only while PSVI storage is enabled.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                ElementPSVI elemPSVI  = (ElementPSVI)augs.getItem("ELEMENT_PSVI");
                if (elemPSVI != null) {                      
                    if (psviEnabled) {
                        ((ElementNode)node).setPSVI(elemPSVI);
                    }
                    if (elemPSVI.getSchemaInformation() != null) {
                    }
                }
            }
        }
    }

    public void startCDATA(Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            // With cdata-sections off, CDATA content is merged into the surrounding text; with it
            // on, earlier text is flushed so the next flush produces a CDATA section.
            if (config.getBoolean("cdata-sections")) {
                flushText();
                inCdata = true;
            }
        } catch (Exception a) {
            throwError(a.getMessage(), locator, a);
        }
    }

    public void endCDATA(Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            if (inCdata) {
                flushText();
                inCdata = false;
            } else
                if (config.getBoolean("cdata-sections")) {
                    throwError("mismatch begin end CDATA", locator, null);
                }
        } catch (Exception a) {
            throwError(a.getMessage(), locator, a);
        }
    }

    public void endDocument(Augmentations augs) {
        try {
            // Trailing text is flushed and then the document entry pushed by startDocument is
            // popped.
            flushText();
            popNode();
        } catch (Exception a) {
            throwError(a.getMessage(), locator, a);
        }     
        DomConfig.finishDocument(document, false);        
    }

    public void setDocumentSource(XMLDocumentSource source) {
    }

    public XMLDocumentSource getDocumentSource() {
        return null;
    }
    
    public void setErrorHandler(XmlNodeHandler errorHandler) {
        this.errorHandler = errorHandler;
    }
    
    public void setDtdHandler(DtdHandler dtdHandler) {
        this.dtdHandler = dtdHandler;
    }
    
    public void setDocument(DocumentNode document) {
        this.document = document;
    }

    public DocumentNode getDocument() {
        return this.document;
    }
    
    public String getSystemId() {
        return systemId;
    }
    
    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }
    
    public String getEffectivePublicId() {
        // The stored public identifier is hidden when catalog lookups are turned off in the
        // configuration.
        if (config.getBoolean("minetra-ignore-catalog")) {
            return null;
        } else {
            return publicId;        
        }
    }

    public void setInsideDtd(boolean insideDtd) {
        this.insideDtd = insideDtd;
    }
    
    public boolean isInsideDtd() {
        return insideDtd;
    }
    
    /**
     * Called after each append to the text buffer, with no node and postponed set to true.
     */
    private void notifyTextBoundary() {
        if (errorHandler != null) {
            errorHandler.deliverErrors(null, true);
        }
    }

    private void notifyNode(Node node, boolean postponed) {
        if (errorHandler != null) {
            errorHandler.deliverErrors(node, postponed);
        }
    }
    private void notifyCurrentParent() {
        if (errorHandler != null && !stack.empty()) {
            errorHandler.deliverErrors(getCurrentNode(false), false);
        }
    }

    private boolean isSkipping() {
        // Besides reporting skip state, this clears insideDtd, so every callback that checks
        // skipping also ends the DTD state.
        insideDtd = false;
        return skippedElement != null;
    }

    private ElementNode createElement(String namespaceURI, String qName) {
        ElementNode element;        
        if (namespaces) {
            // With namespaces on, an empty namespace URI becomes null before the element is
            // created.
            namespaceURI = nullIfEmpty(namespaceURI);
            element = document.createElementNS(namespaceURI, qName);
        } else {
            element = document.createElement(qName);
        }
        return element;
    }
    
    private void addAttributes(XMLAttributes attributes, ElementNode element) {
        for (int i = 0; i < attributes.getLength(); i++) {
            String attributeName = attributes.getQName(i);
            boolean specified = attributes.isSpecified(i);
            String attValue = attributes.getValue(i);
            Attr attribute = null;
            AttributePSVI attrPSVI = null;
            if (attributes.getAugmentations(i) != null) {
                attrPSVI = (AttributePSVI)attributes.getAugmentations(i).getItem("ATTRIBUTE_PSVI");
            }
            
            int attrType;
            // With PSVI type information the type code comes from the schema type name, and types
            // outside the XML Schema namespace are mapped to their primitive type name first;
            // otherwise the parser's DTD type string is used.
            if (attrPSVI != null && attrPSVI.getTypeDefinition() != null) {
                XSTypeDefinition typeDef = attrPSVI.getTypeDefinition();   
                String typeName = attrPSVI.getTypeDefinition().getName();
                
                // For non-builtin user-derived types, use the base built-in type
                if (!"http://www.w3.org/2001/XMLSchema".equals(typeDef.getNamespace())) {
                    typeName = MinetraSchemaNode.getPrimitiveTypeName(typeDef);
                }
                
                attrType = AttributeNode.typeCodeFor(typeName);
                
                // Type code 15 is stored as CDATA (0)
                if (attrType == 15) {
                    attrType = 0;
                }
            } else {
                /** 
                 * If neither a document schema or document type is specified in an XML 
                 * document, all element attributes will be treated as intrinsically untyped,  
                 * and the [type definition {name}] property of every such attribute in the 
                 * PSVI will be "CDATA". 
                 */
                attrType = AttributeNode.typeCodeFor(attributes.getType(i));
            }
            if (namespaces) {
                String parserURI = attributes.getURI(i); 
                
                /**
                 * For attributes such as <c xmlns='foo' />, the uri should be 
                 * 'http://www.w3.org/2000/xmlns/. 
                 */   
                String attrURI = (!attributeName.equals("xmlns") && 
                    !attributeName.startsWith("xmlns:")) || (parserURI != null && !parserURI.equals("")) ? 
                    parserURI : "http://www.w3.org/2000/xmlns/";
                                                        
                attribute = createAttribute(nullIfEmpty(attrURI), attributeName, attValue, specified, attrType, true);
                // Namespace declaration attributes are still created but are attached only when
                // namespace-declarations is on.
                if (namespaceDeclarations || !isNamespaceDeclaration(attribute)) {
                    element.setAttributeNodeNS(attribute);
                }        
            } else {
                // Without namespace processing, attributes carry no URI and are set by qualified
                // name only.
                attribute = createAttribute(null, attributeName, attValue, specified, attrType, false);
                element.setAttributeNode(attribute);
            }            
            if (attrPSVI != null) {
                // Invalid attributes are reported to the error handler; the node name is passed
                // only when the attribute has no local name.
                if (attrPSVI.getValidity() == AttributePSVI.VALIDITY_INVALID && errorHandler != null) {
                    errorHandler.addInfo(new NodeName((attribute.getLocalName() != null) ? null : attribute.getNodeName(), attribute.getLocalName(), attribute.getNamespaceURI(), true));
                }
                if (psviEnabled) {
                    ((AttributeNode)attribute).setPSVI(attrPSVI);
                }
            }
        }
    }

    public static boolean isNamespaceDeclaration(Attr attribute) {
        // An attribute counts as a declaration if it is in the XMLNS namespace or has the prefix
        // xmlns.
        return "http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI()) || "xmlns".equals(attribute.getPrefix());
    }

    private void applyNodeFilter(PersistentNode node) {
        LSParserFilter nodeFilter = config.getFilter();              
        if (nodeFilter != null) {
            boolean performFilter = true;
            // The root element is never passed to acceptNode, and neither is any node whose type
            // is excluded by the filter's whatToShow mask.
            if (node.getParent() instanceof Document && node instanceof Element) {
                performFilter = false;
            }
            if (!NodeTraversal.isNodeTypeShown(node, nodeFilter.getWhatToShow())) {
                performFilter = false;
            }
            if (performFilter) {                                     
                short acceptCode = nodeFilter.acceptNode(node);                
                // A rejected node is removed from its parent unless it has no parent or the parent
                // is read-only; FILTER_SKIP is not handled here, so skipped nodes stay.
                if (acceptCode == NodeFilter.FILTER_REJECT) {
                    PersistentNode parentNode = node.getParent();
                    if (parentNode != null && !parentNode.getReadOnly()) {
                        parentNode.removeNode(node);
                    }
                }            
            }            
        }
    }
    
    private boolean shouldKeepText() {
         // All text is kept when validation lacks augmentations or element-content whitespace is
         // wanted; otherwise only space, tab, CR and LF count as whitespace, and any other
         // character keeps the text.
         if ((validating && !hasAugmentations) || elementContentWhitespace) {                                
             // Always include whitespace when schema augmentations are not available
             return true;             
         }
         
         // Check whether the text blocks consist of whitespace characters
         for (int i = 0;i < textLength;i++) {
             switch (textBuffer[i]) {
                 case 0x20:
                 case 0x09:
                 case 0x0D:
                 case 0x0A: continue;
                 default: return true;
             }                
         }        

         // Additional conditions for whitespace in text content to be included
         StackElement stackElement = getStackEntry(true);
         
         // Ignore element content whitespace for complex types which does not have #PCDATA in the content model
         PersistentNode parent = stackElement.node;
         if (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
             return true;
         }
         Node lastChild = parent.getLastChild();
         if (lastChild != null && lastChild.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
             return true;
         }
         if (hasAugmentations && parent.getNodeType() == Node.ELEMENT_NODE && !stackElement.elementContentOnly) {
             return true;
         }                  
         return false;
     }

    private void flushText() {
        TextNode newTextNode;
        // Inside CDATA the buffer always becomes a CDATA section, even when empty, so an empty
        // CDATA block still yields a node.
        if (inCdata) {
            newTextNode = document.createCDATASection(new String(textBuffer, 0, textLength));
        } else {            
            // Dropped text still resets the buffer and the whitespace flag, so it cannot leak into
            // the next text node.
            if (textLength == 0 || !shouldKeepText()) {
                textLength = 0;                
                whitespaceOnly = true;
                return;
            }
            newTextNode = TextNode.createText(document, textBuffer, textLength);
            newTextNode.setElementContentWhitespace(whitespaceOnly);
        }
        textLength = 0;
        whitespaceOnly = true;
        // The text is attached to the nearest in-tree node, matching where sibling nodes from the
        // same parse go.
        PersistentNode parent = getCurrentNode(true);
        parent.appendChild(newTextNode, false);

        // Text notifications are postponed, unlike the immediate notification of elements in
        // startElement.
        notifyNode(newTextNode, true);
        applyNodeFilter(newTextNode);
    }

     private void appendText(char[] buf, int offset, int length) {
        final int newlen = textLength + length;
        if (newlen > textBuffer.length) {
            // Capacity at least doubles. Example: capacity 16 with 10 chars pending and 20 new
            // gives newlen 30, so the new capacity is max(32, 30) = 32.
            int newsize = Math.max(textBuffer.length*2, newlen);
            char[] newText = new char[newsize];
            System.arraycopy(textBuffer, 0, newText, 0, textLength);
            textBuffer = newText;
        }
        System.arraycopy(buf, offset, textBuffer, textLength, length);
        textLength = newlen;

        notifyTextBoundary();
     }

    /**
     * Always throws; callers rely on this to stop processing, and the locator's line and column
     * are appended when a locator is available.
     */
    private void throwError(String error, XMLLocator errorLocator, Exception exception) {
        if (error == null) {
            error = "No error message available";
        }
        if (errorLocator != null) {
            throw new XniWrapperException(error + ", line: " + errorLocator.getLineNumber() + 
                ", column number: " + errorLocator.getColumnNumber(), exception);
        } else {
            throw new XniWrapperException(error, exception);
        }
    }

    private AttributeNode createAttribute(String uri, String name, String value, boolean specified, int type, boolean qualified) {
        AttributeNode attribute = AttributeNode.create(document, qualified, uri, name, value);
        attribute.setSpecified(specified);
        attribute.setAttrType(type);
        return attribute;
    }

    private String nullIfEmpty(String nsURI) {
        if (nsURI != null && nsURI.equals("")) {
            nsURI = null;
        }
        return nsURI;
    }
    
    private StackElement getStackEntry(boolean onlyInTree) {
        if (onlyInTree) {
            // Searches from the top for the nearest entry that is in the tree: a node with a
            // parent, the document, or the unattached root element lying directly above the
            // document. Elements the filter skipped are passed over, so their children go to an
            // attached ancestor.
            for (int pos = stack.size() - 1; pos >= 0; pos--) {
                StackElement elem = stack.elementAt(pos);
                PersistentNode node = elem.node;
                if (node.getParent() != null || node.getNodeType() == Node.DOCUMENT_NODE) {
                    return elem;
                } else
                    if (node.getParent() == null && 
                            pos > 0 && 
                            stack.elementAt(pos - 1).node instanceof Document) {
                        return elem;
                    }
            }
            // Reached only when no stack entry qualifies, for example when the stack is empty.
            throw new EmptyStackException();
        }
        // Without the in-tree restriction the raw top of the stack is returned, including skipped
        // elements and entity references.
        return stack.peek();
    }
   
    /** Returns the current node being parsed.
     * 
     * @param onlyInTree true if only in-tree nodes should be considered.
     */
    private PersistentNode getCurrentNode(boolean onlyInTree) {
        return getStackEntry(onlyInTree).node;
    }

    private void pushNode(PersistentNode node) {
        stack.push(new StackElement(node, false));
    }
    
    private PersistentNode popNode() {
        return stack.pop().node;
    }

    /**
     * Pairs a stacked node with its element-only-content flag; entries made by pushNode always
     * carry false.
     */
    private final static class StackElement {
        public final PersistentNode node;
        public final boolean elementContentOnly;
        public StackElement(PersistentNode n, boolean elementContentOnly) {
            node = n;
            this.elementContentOnly = elementContentOnly;
        }
    }
}
