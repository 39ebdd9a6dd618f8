package com.minetra.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.Test;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSParser;

import com.minetra.dom.interfaces.MinetraCatalogIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import minetra.engine.BehindTheCheck;

/** A library's catalog of DTDs and schemas, and parsing validated against them. */
public class CatalogTest extends BehindTheCheck {

    static final String DTD = "<!ELEMENT list (item*)>\n<!ELEMENT item (#PCDATA)>\n<!ATTLIST item n CDATA #REQUIRED>\n";
    static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xs:annotation><xs:documentation>order lines</xs:documentation></xs:annotation>"
            + "<xs:element name=\"line\"><xs:complexType><xs:sequence><xs:element ref=\"qty\" maxOccurs=\"2\"/></xs:sequence>"
            + "<xs:attribute name=\"id\" type=\"xs:ID\" use=\"required\"/></xs:complexType></xs:element>"
            + "<xs:element name=\"qty\" type=\"xs:int\"/></xs:schema>";
    /**
     * The system id names no file the test writes, so validation can only find the DTD through the
     * public id in the catalog.
     */
    static final String LIST = "<!DOCTYPE list PUBLIC \"-//test//list\" \"nowhere.dtd\"><list><item%s>a</item></list>";
    /**
     * Instances are parsed from "in/", where no qty.xsd is written. The schema therefore has to
     * come from the catalog.
     */
    static final String LINE = "<line xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:noNamespaceSchemaLocation=\"qty.xsd\" id=\"l1\"><qty>%s</qty></line>";

    /**
     * Returns the LSException message. The test fails if the document parses, so the final return
     * is never reached.
     */
    String parseError(LSParser parser, String name, String xml) throws Exception {
        try {
            parser.parseURI(file(name, xml));
        } catch (LSException e) {
            return e.getMessage();
        }
        fail(name + " parsed");
        return null;
    }

    @Test
    public void dtdAndSchemaInTheCatalogValidateParsedDocuments() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraCatalogIf catalog = root.getCatalog();
        ASDOMBuilder builder = (ASDOMBuilder) catalog.createASDOMBuilder();
        // The DTD is registered under the public id used by LIST. The second argument names the
        // grammar language.
        catalog.setPublicId("-//test//list", builder.parseASURI(file("list.dtd", DTD), "http://www.w3.org/TR/REC-xml"));
        catalog.addASModel(builder.parseASURI(file("qty.xsd", XSD), "http://www.w3.org/2001/XMLSchema"));
        // Committed so the parser of the next transaction sees the catalog.
        session.commit();

        session.begin();
        root = session.getDatabase().getRoot();
        LSParser parser = root.createLSParser();
        parser.getDomConfig().setParameter("validate", Boolean.TRUE);
        MinetraDocumentIf list = (MinetraDocumentIf) parser.parseURI(file("in/list.xml", String.format(LIST, " n=\"1\"")));
        root.appendChild(list);
        list.setName("list.xml");
        MinetraDocumentIf line = (MinetraDocumentIf) parser.parseURI(file("in/line.xml", String.format(LINE, "5")));
        root.appendChild(line);
        line.setName("line.xml");
        // An item without the required n attribute.
        String missing = parseError(parser, "in/bad.xml", String.format(LIST, ""));
        assertTrue(missing, missing.contains("Attribute \"n\" is required"));
        // "five" is not an xs:int.
        String notInt = parseError(parser, "in/badline.xml", String.format(LINE, "five"));
        assertTrue(notInt, notInt.contains("'five' is not a valid value"));
        session.commit();

        session.begin();
        root = session.getDatabase().getRoot();
        assertEquals("-//test//list", ((MinetraDocumentIf) root.get("list.xml")).getDoctype().getPublicId());
        assertEquals("5", root.get("line.xml").getTextContent());
    }

    /** Values of the session's first transaction (the catalog's grammar pool) end with it. */
    @Test
    public void schemaIsAddedInTheTransactionAfterADocumentWasStored() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        store(root, "a.xml", "<a/>");
        // A document is stored and committed first, so the schema goes in only in a later
        // transaction of the same session.
        session.commit();

        session.begin();
        MinetraCatalogIf catalog = session.getDatabase().getRoot().getCatalog();
        ASDOMBuilder builder = (ASDOMBuilder) catalog.createASDOMBuilder();
        catalog.addASModel(builder.parseASURI(file("order.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
                + "targetNamespace=\"urn:order\"><xs:element name=\"order\"/></xs:schema>"), "http://www.w3.org/2001/XMLSchema"));
        session.commit();

        session.begin();
        Iterator<?> models = session.getDatabase().getRoot().getCatalog().getASModels();
        assertTrue(models.hasNext());
        // A model's namespace URI is its schema's target namespace.
        assertEquals("urn:order", ((ASModel) models.next()).getNamespaceURI());
    }

    @Test
    public void documentsUsingASchemaAreFoundBesideSchemasIncludingEachOther() throws Exception {
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraCatalogIf catalog = root.getCatalog();
        ASDOMBuilder builder = (ASDOMBuilder) catalog.createASDOMBuilder();
        String include = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:include schemaLocation=\"%s\"/></xs:schema>";
        // a.xsd and b.xsd include each other. b.xsd is written before a.xsd is parsed, so each
        // include finds its file.
        String b = file("b.xsd", String.format(include, "a.xsd"));
        catalog.addASModel(builder.parseASURI(file("a.xsd", String.format(include, "b.xsd")), "http://www.w3.org/2001/XMLSchema"));
        catalog.addASModel(builder.parseASURI(b, "http://www.w3.org/2001/XMLSchema"));
        ASModel qty = builder.parseASURI(file("qty.xsd", XSD), "http://www.w3.org/2001/XMLSchema");
        catalog.addASModel(qty);
        store(root, "line.xml", String.format(LINE, "5"));
        // Only line.xml was stored and it points at qty.xsd, so it must be the first document
        // returned.
        Iterator<? extends MinetraDocumentIf> docs = catalog.getDocumentsUsingASModel(qty);
        assertEquals("line.xml", docs.next().getName());
    }
}
