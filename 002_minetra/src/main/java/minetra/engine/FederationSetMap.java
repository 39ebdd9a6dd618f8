package minetra.engine;

import com.minetra.federationset.schema.FederationListType;
import com.minetra.federationset.schema.FederationSetDocument;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.Mapping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FederationSetMap extends FederationSetFile
{
    public FederationSetMap(String filename)
    {
        super(filename);
    }

    @Override
    public Map<String, String> getBackingMap()
    {
        /* get all federation documents and store in a hashmap
         */
        FederationSetDocument m_fsdoc = readDocument();
        // readDocument is called on every read, so each call sees the current file contents.
        FederationSetType fs = m_fsdoc.getFederationSet();

        FederationListType list = fs.getFederationList();
        Map<String, String> map = new HashMap<String, String>();

        if (list != null)
        {
            Iterator<Mapping> iter = list.getFederationList().iterator();
            while (iter.hasNext())
            {
                Mapping st = iter.next();
                // A repeated name keeps the last file listed for it.
                map.put(st.getName(), st.getFile());
            }
        }
        return map;
    }

    @Override
    public String updateValue(FederationSetDocument m_fsdoc, String name, String filename)
    {
        FederationSetType fs = m_fsdoc.getFederationSet();
        FederationListType list = fs.getFederationList();

        // Creates the list element when the document has none so a new mapping can be added.
        if (list == null)
            list = fs.addNewFederationList();
        // Iterates the live list, so removing through the iterator deletes the mapping from the
        // document.
        Iterator<Mapping> iter = list.getFederationList().iterator();
        Mapping mapping;

        String old = null;

        // CHECK if we have the mapping already in the fedset.
        while (iter.hasNext())
        {
            // ok go over all mappings
            mapping = iter.next();

            if (mapping.getName().equals(name))
            {
                // found the old mapping
                old = mapping.getFile();
                // A null filename means delete the mapping; otherwise the file is replaced in
                // place.
                if (filename == null)
                    iter.remove();
                else
                    mapping.setFile(filename);
                // Returns the previous file so the caller can tell a replacement from an insert.
                return old;

            }
        }
        // if we got here, no mapping was found
        //make new mapping
        if (filename != null)
        {
            Mapping newmapping = list.addNewFederation();
            newmapping.setName(name);
            newmapping.setFile(filename);
        }
        return old;
    }
}
