package minetra.engine;

import org.w3c.dom.ProcessingInstruction;

/**
 * A stored processing instruction.
 */
public class PageSlot extends ProcessingInstructionNode implements ProcessingInstruction {

	public PageSlot(Page page, int slot) {
		super(page, slot);
	}
}
