package com.minetra.anttasks.types;

import org.apache.tools.ant.types.Reference;

/**
 * PathDatatype for libraries inside a database descriptor.
 *
 */
public class Library extends PathDataType {

    /**
     * Defines this object with referred-to-in-the-parent rawdata.
     */
    @Override
    public void setRefid(Reference r) {
        // Copies the path of the referred Library before recording the reference. A reference to
        // another type fails the cast.
        copyFrom((Library) r.getReferencedObject(getProject()));
        super.setRefid(r);
    }

    private void copyFrom(Library other) {
        setPath(other.getPath());
    }

}
