/*
 * Stack frame for serialization that records a slot page, a start and end position, and a mutable
 * free-space count, linked to the next SerializeStack frame.
 */
package minetra.engine;

public abstract class SerializerContinuation extends SerializeStack {
    public final Page slotPage;
    public final int start;
    public final int end;

    public int freeSpace;

    public SerializerContinuation(Page slotPage, int start, int end,
            int freeSpace, SerializeStack next) {
        super(next);
        this.slotPage = slotPage;
        this.start = start;
        this.end = end;
        this.freeSpace = freeSpace;
    }
}
