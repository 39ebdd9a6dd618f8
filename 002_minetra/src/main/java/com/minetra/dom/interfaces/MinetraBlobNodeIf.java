package com.minetra.dom.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A blob of binary data.
 * 
 * <p>Blobs are a variant of libraryChilds that can contain large binary or text data.
 */
public interface MinetraBlobNodeIf extends MinetraLibraryChildIf {
    /**
     * Read data from inputstream into this blob. 
     *  
     * @param in stream to read from
     * 
     * @throws IOException
     */

    void setContents(InputStream in) throws IOException;
    
    /**
     * Set this BlobNode's contents.
     * 
     * @return stream that can be used for writing 
     * 
     * @see #getContents()
     */
    OutputStream setContents();
    
    /**
     * Get BlobNode's contents.
     * 
     * <p>For reading the contents of large BlobNodes, consider using writeTo().
     * 
     * @return inputstream that can be used for reading the contents of this BlobNode.
     * 
     * @see #writeTo
     */
    InputStream getContents();
    
    /**
     * Get size in bytes of this blob.
     * @return the size in bytes
     */
    long getSize();
    
	/**
	 * Writes contents of this BlobNode to outputStream.
	 * 
	 * @param outputStream to write to.
	 * @throws IOException
	 */
    void writeTo(OutputStream outputStream) throws IOException;
}
