/*
 * Pins BitArray's bit operations: setBit changes one bit and leaves the rest, bit 31 reads back as
 * Integer.MIN_VALUE, and clearAll clears it. Negative indexes throw IndexOutOfBoundsException on
 * both write and read.
 */
package app.bitset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitArrayTest {

    @Test
    public void settingOrClearingOneBitKeepsTheOthers() {
        BitArray bits = new BitArray(0b1011);

        // Clearing bit 1 of 0b1011 gives 0b1001, with bits 0 and 3 still set.
        bits.setBit(1, false);
        assertEquals(0b1001, bits.getBits());
        assertFalse(bits.isBitSet(1));
        assertTrue(bits.isBitSet(0));
        assertTrue(bits.isBitSet(3));

        // Setting bit 2 of 0b1001 gives 0b1101.
        bits.setBit(2, true);
        assertEquals(0b1101, bits.getBits());
        assertTrue(bits.isBitSet(2));
    }

    @Test
    public void theTopBitIsUsable() {
        BitArray bits = new BitArray();
        bits.setBit(31, true);
        assertTrue(bits.isBitSet(31));
        assertEquals(Integer.MIN_VALUE, bits.getBits());

        bits.clearAll();
        assertFalse(bits.isBitSet(31));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void aNegativeIndexIsRejectedOnSet() {
        new BitArray().setBit(-1, true);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void aNegativeIndexIsRejectedOnRead() {
        new BitArray().isBitSet(-1);
    }
}
