package minetra.engine;

import org.w3c.dom.ProcessingInstruction;

/**
 * A stored processing instruction.
 */
public class StoredProcessingInstruction extends ProcessingInstructionNode implements ProcessingInstruction {

	public StoredProcessingInstruction(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * DOM maps the node name to the target, while data, node value and text content all read the
	 * same stored value.
	 */
	public String getNodeName() {
		return getTarget();
	}

	public short getNodeType() {
		return PROCESSING_INSTRUCTION_NODE;
	}

	public String getData() {
		return getValue();
	}

	public void setData(String data) {
		setValue(data);
	}

	@Override
	public String getNodeValue() {
		return getValue();
	}

	@Override
	public void setNodeValue(String value) {
		setValue(value);
	}

	@Override
	public String getTextContent() {
		return getValue();
	}

	@Override
	public String getStringValue() {
		return getValue();
	}
}
