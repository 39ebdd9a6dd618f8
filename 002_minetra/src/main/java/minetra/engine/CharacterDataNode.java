package minetra.engine;
import org.w3c.dom.DOMException;

import org.w3c.dom.CharacterData;

/**
 * Base of the stored character data nodes: text, CDATA sections and comments.
 */
public abstract class CharacterDataNode extends PersistentNode implements CharacterData {

	public CharacterDataNode(Page page, int slot) {
		super(page, slot);
	}

	// Record hooks: the character content in the slot.

	public abstract String getContent();

	public abstract void setContent(String value);

	/** Frees the out-of-line storage of a long content before the node goes. */
	public abstract void releaseLargeContent();

	// CharacterData

	public String getData() {
		return getContent();
	}

	/**
	 * Every mutator below ends here, so the read-only check also covers append, insert, delete and
	 * replace.
	 */
	public void setData(String data) {
		if (getReadOnly()) {
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, getNodeName() + " is read-only");
		}
		setContent(data);
	}

	@Override
	public String getNodeValue() {
		return getData();
	}

	@Override
	public void setNodeValue(String value) {
		setData(value);
	}

	@Override
	public String getTextContent() {
		return getData();
	}

	@Override
	public void setTextContent(String text) {
		setData(text);
	}

	@Override
	public String getStringValue() {
		return getData();
	}

	public int getLength() {
		// This counts UTF-16 code units of the content, which is what all the offsets and counts
		// in this class use.
		return getData().length();
	}

	private void checkRange(int offset, int count) {
		// An offset equal to the length is allowed, so inserting at the end works. A count running
		// past the end is clipped by the callers instead of rejected.
		if (offset < 0 || count < 0 || offset > getLength()) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "offset " + offset + ", count " + count + " outside 0.." + getLength());
		}
	}

	public String substringData(int offset, int count) {
		checkRange(offset, count);
		String data = getData();
		// For example, data "hello" with offset 3 and count 10 gives "lo".
		return data.substring(offset, Math.min(data.length(), offset + count));
	}

	public void appendData(String arg) {
		setData(getData() + arg);
	}

	public void insertData(int offset, String arg) {
		// Count 0 here means only the offset is checked. For example, "abc" at offset 3 gets arg
		// appended.
		checkRange(offset, 0);
		String data = getData();
		setData(data.substring(0, offset) + arg + data.substring(offset));
	}

	public void deleteData(int offset, int count) {
		// Clipping and the read-only check both come from replaceData and setData.
		replaceData(offset, count, "");
	}

	public void replaceData(int offset, int count, String arg) {
		checkRange(offset, count);
		String data = getData();
		setData(data.substring(0, offset) + arg + data.substring(Math.min(data.length(), offset + count)));
	}
}
