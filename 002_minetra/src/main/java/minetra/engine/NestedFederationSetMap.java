/*
 * Presents the nested federation set list of a federation set document as a map from name to file.
 * Reads go through the inherited readDocument, and updateValue edits a given document in place.
 */
package minetra.engine;

import com.minetra.federationset.schema.FederationSetDocument;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.Mapping;
import com.minetra.federationset.schema.NestedFederationSetListType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class NestedFederationSetMap extends FederationSetFile {

	public NestedFederationSetMap(String filename) {
		super(filename);
	}

	/**
	 * Builds a new HashMap on each call. When names repeat, the later entry overwrites the earlier
	 * one, and an absent list gives an empty map.
	 */
	@Override
	public Map<String, String> getBackingMap() {
		FederationSetDocument document = readDocument();
		FederationSetType fs = document.getFederationSet();
		NestedFederationSetListType list = fs.getNestedFederationSetList();
		Map<String, String> map = new HashMap<String, String>();
		if (list != null) {
			for (Mapping mapping : list.getNestedFederationSetList()) {
				map.put(mapping.getName(), mapping.getFile());
			}
		}

		return map;
	}

	/**
	 * Only the first mapping with a matching name is changed. A null value removes it and a
	 * non-null value replaces its file, and either way the old file is returned. With no match, a
	 * non-null value adds a new mapping and null is returned.
	 */
	@Override
	public String updateValue(FederationSetDocument document, String key, String value) {
		FederationSetType fs = document.getFederationSet();
		NestedFederationSetListType list = fs.getNestedFederationSetList();
		if (list == null)
			list = fs.addNewNestedFederationSetList();

		Iterator<Mapping> mappingIterator = list.getNestedFederationSetList().iterator();
		while (mappingIterator.hasNext()) {
			Mapping mapping = mappingIterator.next();

			if (mapping.getName().equals(key)) {
				String oldValue = mapping.getFile();

				if (value == null) {
					// Removing through the iterator keeps the loop from hitting a concurrent
					// modification error.
					mappingIterator.remove();
				} else {
					mapping.setFile(value);
				}

				return oldValue;
			}
		}

		if (value != null) {
			Mapping newmapping = list.addNewNestedFederationSet();

			newmapping.setName(key);
			newmapping.setFile(value);
		}

		return null;

	}
}
