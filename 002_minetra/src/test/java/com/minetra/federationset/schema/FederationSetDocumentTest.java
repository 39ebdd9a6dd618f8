package com.minetra.federationset.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The federation set file, written and read through the XMLBeans classes and the compiled type
 * system of src/main/xsd/federation-set.xsd.
 */
public class FederationSetDocumentTest {

    @Test
    public void federationSetWrittenIsReadBack() throws Exception {
        FederationSetDocument document = FederationSetDocument.Factory.newInstance();
        FederationSetType set = document.addNewFederationSet();
        Mapping federation = set.addNewFederationList().addNewFederation();
        federation.setName("sales");
        federation.setFile("sales/federation.bootstrap");
        Mapping nested = set.addNewNestedFederationSetList().addNewNestedFederationSet();
        nested.setName("archive");
        nested.setFile("archive.fs");

        // Written out to text and parsed back, then validated against the compiled schema types.
        FederationSetDocument read = FederationSetDocument.Factory.parse(document.xmlText());
        assertTrue(read.validate());
        FederationSetType s = read.getFederationSet();
        assertEquals(1, s.getFederationList().sizeOfFederationArray());
        assertEquals("sales", s.getFederationList().getFederationArray(0).getName());
        assertEquals("sales/federation.bootstrap", s.getFederationList().getFederationArray(0).getFile());
        // The list getter and the array getter read the same nested entries.
        assertEquals("archive", s.getNestedFederationSetList().getNestedFederationSetList().get(0).getName());
        assertEquals("archive.fs", s.getNestedFederationSetList().getNestedFederationSetArray(0).getFile());
    }
}
