/*
 * Packs up to 32 boolean flags into one int, indexed from zero; setBit checks the index and then
 * ORs in or masks out a single shifted bit through the private helpers.
 */
package app.bitset;

public class BitArray {

    private int bits;

    public BitArray() {this(0);}

    public BitArray(int bits) {
        this.bits = bits;
    }

    public void setBit(int bitIdx, boolean value) {
        if (bitIdx < 0) {
            throw new IndexOutOfBoundsException("index < 0 : " + bitIdx);
        }

        if (value) {
            enableBit(bitIdx);
        } else {
            clearBit(bitIdx);
        }
    }

    public boolean isBitSet(int bitIdx) {
        if (bitIdx < 0) {
            throw new IndexOutOfBoundsException("index < 0 : " + bitIdx);
        }

        // For index 3 the mask 1 << 3 is 8, so with bits 0b1010 the AND gives 8 and the result is
        // true.
        return (bits & (1 << bitIdx)) != 0;
    }

    public int getBits() {
        return bits;
    }

    public void clearAll() {
        this.bits = 0;
    }

    private void enableBit(int bitIdx) {
        bits |= (1 << bitIdx);
    }

    private void clearBit(int bitIdx) {
        // Inverting the one-bit mask keeps every other bit, so clearing bit 1 of 0b1010 leaves
        // 0b1000.
        bits &= ~(1 << bitIdx);
    }
}
