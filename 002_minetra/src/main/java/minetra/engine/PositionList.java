/*
 * Collects int positions in a growable array whose first entry comes from the constructor.
 */
package minetra.engine;

public final class PositionList {

    private int freq = 1;
    private int positions[] = new int[1];

    public PositionList(final int position) {
        positions[0] = position;
    }

    public void addPosition(final int position) {
        // Capacity doubles when the array is full: starting from one slot, two added positions
        // grow it to 2 and then 4, with size 3.
        if (positions.length == freq) {
            final int newPositions[] = new int[freq * 2];
            System.arraycopy(positions, 0, newPositions, 0, freq);
            positions = newPositions;
        }
        positions[freq++] = position;
    }

    public int size() {
        return freq;
    }

    /**
     * Returns the backing array itself, which may be longer than size(); only the first size()
     * entries are filled.
     */
    public int[] getPositions() {
        return positions;
    }
}
