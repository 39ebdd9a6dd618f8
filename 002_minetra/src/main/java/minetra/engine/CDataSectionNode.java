/*
 * Represents a CDATA section as a DOM node backed by one entry of a page, reusing the
 * character-data storage of its parent class and fixing its DOM name and type. New sections come
 * from the static factories, which hand off to the shared content-node factory, and copies are
 * created through the target document so that they belong to it.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import org.w3c.dom.CDATASection;

/**
 * Implementation of a cdata section.<p>
 *
 */

public class CDataSectionNode extends CDataContentNode implements CDATASection
    {
    /***************************** Constructors **************************/

    public CDataSectionNode(Page left, int entryNo)
        {
        super(left, entryNo);
        }


    /***************************** Creation methods **********************/

    // create a CDataSectionNode
    public static CDataSectionNode create(DocumentNode owner, String data)
        {
        // The fixed code 6 passed to the shared factory selects the kind of content node created;
        // it must stay consistent with the factory's own codes.
        return CDataContentNode.create(owner, 6, data);
        }


    // create a CDataSectionNode
    public static CDataSectionNode createFromChars(DocumentNode owner, char[] data, int length)
        {
        // Only the first length characters are used, so a length larger than the array throws
        // instead of reading past it.
        return create(owner, new String(data, 0, length));
        }


    // shallow copy
    @Override
    public CDataSectionNode copyTo(DocumentNode owner)
        {
        // Only the text is carried over, and the owner document creates the node, so the copy
        // belongs to that document rather than to this one.
        return owner.createCDATASection(getNodeValue());
        }


    /***************************** Node methods **************************/

    @Override
    public String getNodeName()
        {
        return "#cdata-section";
        }


    @Override
    public short getNodeType()
        {
        return org.w3c.dom.Node.CDATA_SECTION_NODE;
        }


    @Override
    public String getStringValue()
        {
        return getData();
        }


    @Override
    public boolean isElementContentWhitespace()
        {
        return false;
        }


    @Override
    public void setElementContentWhitespace(boolean ecw)
        {
        // The flag is fixed at false for CDATA sections, so any attempt to set it is treated as an
        // internal error.
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Attempt to set isElementContentWhitespace on CDATA section");
        }
    }
