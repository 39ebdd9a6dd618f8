package com.minetra.anttasks.types;

import org.apache.tools.ant.types.Reference;

/**
 * PathDatatype for documents inside a database descriptor.
 *
 */
public class Document extends PathDataType {

/**
 * Defines this object with referred-to-in-the-parent rawdata.
 */
    @Override
    public void setRefid(Reference r) {
        // Copies the path of the referred Document before recording the reference. A reference to
        // another type fails the cast.
        copyFrom((Document)r.getReferencedObject(getProject()));
        super.setRefid(r);
    }

    private void copyFrom(Document other) {
        setPath(other.getPath());
    }

}
